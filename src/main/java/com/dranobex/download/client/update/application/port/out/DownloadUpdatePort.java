/*
 * Outgoing port through which the application hands an update to a downloader.
 */
package com.dranobex.download.client.update.application.port.out;

import com.dranobex.download.client.update.domain.Update;

public interface DownloadUpdatePort {
  void download(Update update);
}
