/*
 * Flattens an Update, together with its installer, installation status and download status, into
 * the UpdateDto returned to callers, copying values one to one with no lookups.
 */
package com.dranobex.download.client.update.adapter.dto;

import com.dranobex.download.client.update.domain.DownloadStatus;
import com.dranobex.download.client.update.domain.InstallationStatus;
import com.dranobex.download.client.update.domain.Installer;
import com.dranobex.download.client.update.domain.Update;

import org.springframework.stereotype.Component;

@Component
public class UpdateDtoTransformer {

    public UpdateDto transform(Update update) {
        Installer installer = update.getInstaller();
        InstallationStatus installationStatus = update.getInstallationStatus();
        DownloadStatus downloadStatus = update.getDownloadStatus();

        // The argument order must match the UpdateDto constructor's parameters exactly. The
        // installer, installation status and download status are dereferenced directly, so an
        // Update missing any of them fails here with a NullPointerException.
        return new UpdateDto(
                update.getProductDisplayName(),
                update.getProductCode(),
                update.getId(),
                update.getTitle(),
                update.getDescription(),
                installer.getInstructions(),
                installer.getInformationUrl(),
                update.getStatus(),
                update.getReleaseDate(),
                update.getInstallationDeadlineDate(),
                update.getInstallationDate(),
                installationStatus.getCurrentTask(),
                installationStatus.getTaskCounter(),
                installationStatus.getTotalNrOfTasks(),
                installer.isSilentInstallation(),
                downloadStatus.getPercentDownloaded());
    }

}
