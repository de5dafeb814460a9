package com.dranobex.download.client.common.application.port.in;

/**
 * Callers need not check the connection first; "IfNecessary" leaves that decision to
 * implementations.
 */
public interface RequestDownloadOverMobileUseCase {

	/** Notify the user to confirm download over mobile connection when necessary. */
	void askUserToDownloadOverMobileIfNecessary();
}
