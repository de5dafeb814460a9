/*
 * Incoming port that runs one check of pending downloads, taking no arguments.
 */
package com.dranobex.download.client.update.application.port.in;

public interface CheckPendingDownloadsUseCase {
  void check();
}
