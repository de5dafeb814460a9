/*
 * Installation progress for one product's update: task total, counter, current task, exceptions
 * text.
 */
package com.dranobex.download.client.update.adapter.dto;

public record InstallationStatusDto(
    String productCode,
    String updateId,
    int totalNrOfTasks,
    int taskCounter,
    String currentTask,
    String exceptions
) { }
