/*
 * Incoming port that downloads one given domain update.
 */
package com.dranobex.download.client.update.application.port.in;

import com.dranobex.download.client.update.domain.Update;

public interface DownloadUpdateUseCase {
  void download(Update update);
}
