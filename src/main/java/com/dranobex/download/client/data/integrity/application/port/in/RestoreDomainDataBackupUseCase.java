package com.dranobex.download.client.data.integrity.application.port.in;

/**
 * A true result is what makes DranobexEntityManagerFactoryBean report BACKUP_RESTORED.
 */
public interface RestoreDomainDataBackupUseCase {
	public boolean restore();
}
