package com.dranobex.download.client.common.application.port.out;

/**
 * Port for checking whether the backoffice can be reached.
 */
public interface PingBackofficePort {

  /**
   * Pings the backoffice.
   * 
   * @return Whether the backoffice is reachable
   */
  boolean isReachable();
}
