/*
 * Input port with a single method that loads domain data.
 */
package com.dranobex.download.client.data.integrity.application.port.in;

public interface LoadDomainDataUseCase {
	public void loadDomainData();
}
