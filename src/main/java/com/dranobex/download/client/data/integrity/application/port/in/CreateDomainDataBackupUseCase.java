/*
 * Input port for creating a domain data backup, returning a boolean outcome.
 */
package com.dranobex.download.client.data.integrity.application.port.in;

public interface CreateDomainDataBackupUseCase {
	public boolean create();
}
