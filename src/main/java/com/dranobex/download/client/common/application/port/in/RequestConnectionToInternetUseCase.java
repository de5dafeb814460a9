package com.dranobex.download.client.common.application.port.in;

import java.time.LocalDateTime;

public interface RequestConnectionToInternetUseCase {

	/**
	 * Asks the user to connect the computer to the internet when necessary.
	 */
	void askUserToConnectComputerToInternetIfNecessary();

	/**
	 * Stores a LocalDateTime, which carries no time zone or offset.
	 */
	void setLastTimeCheckedForNotifications(LocalDateTime localDateTime);
}
