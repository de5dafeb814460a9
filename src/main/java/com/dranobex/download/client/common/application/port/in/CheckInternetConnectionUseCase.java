package com.dranobex.download.client.common.application.port.in;

/**
 * True for any network type; mobile is only one of them.
 */
public interface CheckInternetConnectionUseCase {
	
	/** Checks if this host has access to any 
	 * internet connection (mobile, wifi, ethernet, etc)*/
	boolean hasInternetConnection();
}
