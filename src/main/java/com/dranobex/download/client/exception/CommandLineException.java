/*
 * Checked exception carrying a message, optionally with an underlying Exception as its cause.
 */
package com.dranobex.download.client.exception;

public class CommandLineException extends Exception {
	private static final long serialVersionUID = -184692760644069326L;

	public CommandLineException(String message) {
		super(message);
	}

	public CommandLineException(String message, Exception cause) {
		super(message, cause);
	}
}
