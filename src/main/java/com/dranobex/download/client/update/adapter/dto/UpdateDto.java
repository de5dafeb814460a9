package com.dranobex.download.client.update.adapter.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dranobex.download.client.update.domain.Status;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;

/**
 * Flat view of an update for the UI, combining product, texts, status, dates and download and
 * installation progress. The derived checks are marked JsonIgnore so they are not written out as
 * JSON properties.
 */
public record UpdateDto(
    String productName,
    String productCode,
    String id,
    String title,
    String description,
    String instructions,
    String informationUrl,
    Status status,
    LocalDateTime releaseDate,
    LocalDateTime installationDeadlineDate,
    LocalDateTime installationDate,
    String currentTask,
    int taskCounter,
    int totalNrOfTasks,
    boolean isSilentInstallation,
    int percentDownloaded
) {

  @JsonIgnore
  public boolean hasInstallationProgress() {
    // Needs a non-blank current task and both counters above zero; task "Copying" at 2 of 5
    // passes, while 0 of 5 does not.
    return StringUtils.isNotBlank(currentTask) &&
        taskCounter > 0 && totalNrOfTasks > 0;
  }

  @JsonIgnore
  public boolean isEnabled() {
    return status != Status.INACTIVE;
  }

  @JsonIgnore
  public boolean isPendingInstallation() {
    // Membership in status sets defined on Status, so which statuses count as pending or
    // installing is decided there.
    return Status.PENDING_INSTALL_STATUSES.contains(status);
  }

  @JsonIgnore
  public boolean isInstalling() {
    return Status.INSTALLING_STATUSES.contains(status);
  }

  @JsonIgnore
  public boolean isInstalled() {
    return status == Status.INSTALLED;
  }

  @JsonIgnore
  public boolean isInstallationDeadlinePassed() {
    return LocalDateTime.now().isAfter(installationDeadlineDate);
  }
}
