/*
 * Runs the startup sequence that makes the domain data usable, one step after another on the
 * caller's thread. It first runs the product domain data integrity check. It then asks the update
 * repository to set initializing updates to installing, pause downloads and reset the
 * first-due-date-expired message flag for all updates. Next it loads the diagnostic content and
 * creates a database backup. Finally it queues any recovery alert that the entity manager factory
 * bean has recorded.
 */
package com.dranobex.download.client.data.integrity.application.service;

import com.dranobex.download.client.application.port.in.QueueAlertMessageUseCase;
import com.dranobex.download.client.data.integrity.application.bean.DranobexEntityManagerFactoryBean;
import com.dranobex.download.client.data.integrity.application.port.in.CreateDomainDataBackupUseCase;
import com.dranobex.download.client.data.integrity.application.port.in.LoadDiagnosticContentUseCase;
import com.dranobex.download.client.data.integrity.application.port.in.LoadDomainDataUseCase;
import com.dranobex.download.client.product.application.port.out.CheckProductDomainDataIntegrityPort;
import com.dranobex.download.client.ui.dto.AlertMessageType;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LoadDomainDataService implements LoadDomainDataUseCase {

    private static final Logger logger = LoggerFactory.getLogger(LoadDomainDataService.class);

    private UpdateRepository updateRepository;
    private CreateDomainDataBackupUseCase createDomainDataBackupUseCase;
    private LoadDiagnosticContentUseCase loadDiagnosticContentUseCase;
    private QueueAlertMessageUseCase queueAlertMessageUseCase;
    private CheckProductDomainDataIntegrityPort checkProductDomainDataIntegrityDranobexAdapter;
    private DranobexEntityManagerFactoryBean dranobexEntityManagerFactoryBean;


    @Autowired
    public LoadDomainDataService(UpdateRepository updateRepository,
                                 CreateDomainDataBackupUseCase createDomainDataBackupUseCase,
                                 LoadDiagnosticContentUseCase loadDiagnosticContentUseCase,
                                 QueueAlertMessageUseCase queueAlertMessageUseCase,
                                 CheckProductDomainDataIntegrityPort checkProductDomainDataIntegrityDranobexAdapter,
                                 DranobexEntityManagerFactoryBean dranobexEntityManagerFactoryBean) {

        this.updateRepository = updateRepository;
        this.createDomainDataBackupUseCase = createDomainDataBackupUseCase;
        this.loadDiagnosticContentUseCase = loadDiagnosticContentUseCase;
        this.queueAlertMessageUseCase = queueAlertMessageUseCase;
        this.checkProductDomainDataIntegrityDranobexAdapter = checkProductDomainDataIntegrityDranobexAdapter;
        this.dranobexEntityManagerFactoryBean = dranobexEntityManagerFactoryBean;
    }

    /**
     * The backup is created only after the integrity check, the repository calls and the content
     * load have run. The boolean from create() is not used here; the backup implementation shows
     * its own alert when every attempt fails.
     */
    @Override
    public void loadDomainData() {

        this.checkProductDomainDataIntegrityDranobexAdapter.check();

        updateRepository.setInitializingUpdatesToInstalling();
        updateRepository.pauseDownloads();
        updateRepository.resetWasFirstDueDateExpiredMessageDisplayedFlagForAllUpdates();

        loadDiagnosticContentUseCase.load();

        createDomainDataBackupUseCase.create();

        showDomainDataRecoveryMessageIfNecessary();

        logger.info("Domain loaded");
    }

    /**
     * A null type from the factory bean means there is no recovery message to show. A non-null
     * type is queued through QueueAlertMessageUseCase instead of being shown directly.
     */
    private void showDomainDataRecoveryMessageIfNecessary() {

        AlertMessageType alertMessageType =
                dranobexEntityManagerFactoryBean.getAlertMessageToBeShown();

        if (alertMessageType != null) {
            queueAlertMessageUseCase.queue(alertMessageType);
        }
    }

}
