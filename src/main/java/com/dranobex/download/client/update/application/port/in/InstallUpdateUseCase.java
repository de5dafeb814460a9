/*
 * Incoming port that installs one given domain update.
 */
package com.dranobex.download.client.update.application.port.in;

import com.dranobex.download.client.update.domain.Update;

public interface InstallUpdateUseCase {
  void install(Update update);
}
