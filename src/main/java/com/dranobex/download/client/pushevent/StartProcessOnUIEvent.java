package com.dranobex.download.client.pushevent;

import com.dranobex.download.client.update.adapter.dto.UpdateDto;

/**
 * This event doesn't create visible alert message as it's only used to trigger
 * pdc to run command line commands on the UI.
 */
public class StartProcessOnUIEvent extends AbstractWebsocketEvent {

	private String command;
	private String arguments;
	private UpdateDto update;

	/**
	 * Leaves command, arguments and update all null.
	 */
	public StartProcessOnUIEvent() {

	}

	/**
	 * Command and arguments are kept as separate strings, not joined into one command line.
	 */
	public StartProcessOnUIEvent(String cmd, String arg, UpdateDto update) {
		this.command = cmd;
		this.arguments = arg;
		this.update = update;
	}

	public String getCommand() {
		return this.command;
	}

	public String getArguments() {
		return this.arguments;
	}

	public UpdateDto getUpdate() {
		return this.update;
	}
}
