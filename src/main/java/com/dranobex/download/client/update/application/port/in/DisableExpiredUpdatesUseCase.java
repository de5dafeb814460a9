/*
 * Incoming port whose single call disables updates its implementation judges expired.
 */
package com.dranobex.download.client.update.application.port.in;

public interface DisableExpiredUpdatesUseCase {
  void disableExpiredUpdates();
}
