package com.dranobex.download.client.common.application.port.in;

/**
 * Narrower than CheckInternetConnectionUseCase: reports only the mobile data link.
 */
public interface CheckMobileConnectionUseCase {
	/** Gets the connection status for this host's mobile data connection.*/
	boolean isConnectedViaMobile();
}
