/*
 * Input port with a single load method for diagnostic content.
 */
package com.dranobex.download.client.data.integrity.application.port.in;

public interface LoadDiagnosticContentUseCase {
	public void load();
}
