/*
 * Disables expired ECU software metadata updates. It loads the active updates, keeps those of
 * installer type ECU_SOFTWARE_METADATA, then selects the ones past their expiration date whose
 * local files could be removed. It marks those disabled and persists them together in one save
 * call. If nothing qualifies, nothing is saved.
 */
package com.dranobex.download.client.update.application.task;

import com.dranobex.download.client.support.FileUtils;
import com.dranobex.download.client.task.Task;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.InstallerType;
import com.dranobex.download.client.update.domain.Update;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype", proxyMode = ScopedProxyMode.NO)
public class DisableExpiredUpdatesTask extends Task {

    private static final Logger logger = LoggerFactory.getLogger(DisableExpiredUpdatesTask.class);

    private UpdateRepository updateRepository;

    private FileUtils fileUtils;

    public DisableExpiredUpdatesTask(UpdateRepository updateRepository, FileUtils fileUtils) {
        this.updateRepository = updateRepository;
        this.fileUtils = fileUtils;
    }

    @Override
    protected void execute() {
        // The current time is taken in the UTC zone and compared with isAfter. An update whose
        // expiration date equals the current time exactly is therefore not yet treated as expired.
        LocalDateTime now = LocalDateTime.now(ZoneId.of("UTC"));
        Collection<Update> ecuSoftwareUpdates = updateRepository.findActive().stream().filter(u -> u.getInstaller().getInstallerType() == InstallerType.ECU_SOFTWARE_METADATA).toList();
        // The && short-circuits, so file removal runs only for expired updates. If
        // removeUpdateFiles returns false, that update stays active and is checked again on a
        // later run.
        Collection<Update> toBeDisabled = ecuSoftwareUpdates.stream().filter(u -> now.isAfter(u.getExpirationDate()) && fileUtils.removeUpdateFiles(u)).toList();
        if (toBeDisabled != null && !toBeDisabled.isEmpty()) {
            logger.info("Disabling expired updates: {}", toBeDisabled);
            toBeDisabled.forEach(u -> u.disable());
            updateRepository.save(toBeDisabled);
        }
    }
}
