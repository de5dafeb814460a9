/*
 * Event holding one Installation, set once in the constructor and read through its getter; null is
 * not rejected.
 */
package com.dranobex.download.client.event;

import com.dranobex.download.client.model.Installation;

public class CheckForInstallationResultEvent {

	private Installation installation;

	public CheckForInstallationResultEvent(Installation installation) {
		this.installation = installation;
	}

	public Installation getInstallation() {
		return installation;
	}
}
