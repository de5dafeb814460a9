/*
 * Decides whether an installation is already in progress before another update is installed.
 * doExecute returns true when another active update is in installing state, or when either
 * configured installer lock file exists but cannot be read. The checks short-circuit in that
 * order. A matching update is kept in installingUpdate so getInstallingUpdate can return it after
 * the run. Any exception makes the result false.
 */
package com.dranobex.download.client.command.impl;

import com.dranobex.download.client.command.Command;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Update;

import java.io.File;
import java.nio.file.Files;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Check for any running installation, either of another update or signalled by an installer lock file.
 *
 */
@Component
@Scope(value= ConfigurableBeanFactory.SCOPE_PROTOTYPE, proxyMode= ScopedProxyMode.NO)
public class CheckForRunningInstallationCommand extends Command<Update, Boolean> {

    private static final Logger logger = LoggerFactory.getLogger(CheckForRunningInstallationCommand.class);

    /**
     * Both lock file paths are read once from configuration, when the instance is constructed.
     */
    private String sfxInstallerLockFile;

    private String itdInstallerLockFile;

    private UpdateRepository updateRepository;

    /**
     * This is assigned only when a match is found and is never reset here, so on a run without a
     * match it keeps whatever an earlier run on the same instance stored.
     */
    private Update installingUpdate;

    @Autowired
    public CheckForRunningInstallationCommand(ConfigurationService configurationService,
            UpdateRepository updateRepository) {
        this.sfxInstallerLockFile = configurationService.getSfxInstallerLockFile();
        this.itdInstallerLockFile = configurationService.getItdInstallerLockFile();
        this.updateRepository = updateRepository;
    }

    @Override
    protected boolean canExecute(Update argument) {
        return true;
    }

    @Override
    protected Boolean doExecute(Update updateTryingToInstall) {
        boolean hasRunningInstallation = false;
        try {
            hasRunningInstallation = hasAnyUpdateBeingInstalled(updateTryingToInstall) ||
                    hasInstallerLockFile(sfxInstallerLockFile) || hasInstallerLockFile(itdInstallerLockFile);

            logger.debug("Has a running installation: {}", hasRunningInstallation);
        } catch (Exception e) {
            logger.error("Error to check for running installation", e);
        }

        // If an exception occurs, the assignment never completes, so the command reports no
        // running installation.
        return hasRunningInstallation;
    }

    /**
     * Check if the given lock file exists and is in use by the installer.
     *
     * @param lockFilePath the lock file path to check
     *
     * @return True if the file exists and is in use by the installer.
     */
    private boolean hasInstallerLockFile(String lockFilePath) {
        boolean hasInstallerLockFile = false;

        File lockFile = new File(lockFilePath);

        // A missing lock file means no lock.
        if(lockFile.exists()) {
            logger.debug("Installer lock file found: {}", lockFilePath);

            try {
                // The whole file is read only as a probe. Any read failure, not only a sharing
                // conflict, counts as the installer holding the lock, while a readable file counts
                // as no lock.
                Files.readAllLines(lockFile.toPath());

                logger.warn("Installer lock file exists and could be read");
            } catch (Exception e) {
                logger.info("Installer file locked by installer");
                hasInstallerLockFile = true;
            }
        }

        return hasInstallerLockFile;
    }

    private boolean hasAnyUpdateBeingInstalled(final Update updateTryingToInstall) {
        // The stream is lazy and uses findFirst, so filtering stops at the first installing update
        // in the collection's order, and that is the one stored.
        Optional<Update> installingUpdate = updateRepository.findActive().stream()
                .filter( (Update update) -> filterInstallingUpdate(update, updateTryingToInstall) )
                .findFirst();

        return installingUpdate.isPresent();
    }

    private boolean filterInstallingUpdate(Update update, final Update updateTryingToInstall) {
        boolean hasAnyUpdateBeingInstalled = false;

        // The update being installed is excluded through equals, so it does not block itself. With
        // a null argument, equals(null) is false and every installing update counts.
        if (update.isInstalling() && !update.equals(updateTryingToInstall)) {
            hasAnyUpdateBeingInstalled = true;
            installingUpdate = update;
        }

        return hasAnyUpdateBeingInstalled;
    }

    public Update getInstallingUpdate() {
        return installingUpdate;
    }
}
