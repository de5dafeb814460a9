/*
 * Incoming port that postpones one update by a caller-given number of hours.
 */
package com.dranobex.download.client.update.application.port.in;

import com.dranobex.download.client.update.domain.Update;

public interface PostponeUpdateUseCase {
  void postpone(Update update, long hours);
}
