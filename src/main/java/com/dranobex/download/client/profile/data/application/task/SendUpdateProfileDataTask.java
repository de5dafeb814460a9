/*
 * Sends profile data for one stored update and records the sync time when the send succeeds. Each
 * prototype instance carries one update, set through setUpdate. executeWithRetry reloads that
 * update by product code and id so the port receives the repository's current copy, then writes
 * only the sync date back. Any failure in the send path, including a reload that finds nothing, is
 * logged and returned as false.
 */
package com.dranobex.download.client.profile.data.application.task;

import com.dranobex.download.client.common.application.port.in.CheckInternetConnectionUseCase;
import com.dranobex.download.client.handler.InternetConnectionMonitorHandler;
import com.dranobex.download.client.handler.TaskHandler;
import com.dranobex.download.client.profile.data.application.port.out.SendProductProfileDataPort;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.DownloadErrorConstants;
import com.dranobex.download.client.task.TaskWithRetryAndConnectionCheck;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Update;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.NO)
public class SendUpdateProfileDataTask extends TaskWithRetryAndConnectionCheck {

    private static final Logger logger = LoggerFactory.getLogger(SendUpdateProfileDataTask.class);

    /**
     * Replaced by the reloaded update during executeWithRetry. equals and hashCode read this
     * field, so a task's identity follows the update it carries.
     */
    private Update update;
    private UpdateRepository updateRepository;
    private SendProductProfileDataPort sendProductProfileDataDranobexAdapter;

    @Autowired
    public SendUpdateProfileDataTask(final InternetConnectionMonitorHandler internetConnectionMonitorService,
                                     final CheckInternetConnectionUseCase checkInternetConnectionService,
                                     final UpdateRepository updateRepository,
                                     final ConfigurationService configurationService,
                                     final TaskHandler taskHandler,
                                     final SendProductProfileDataPort sendProductProfileDataDranobexAdapter) {
        super(internetConnectionMonitorService, checkInternetConnectionService, configurationService, taskHandler);
        this.updateRepository = updateRepository;
        this.sendProductProfileDataDranobexAdapter = sendProductProfileDataDranobexAdapter;
    }

    @Override
    protected boolean executeWithRetry() {
        // This check sits outside the try, so an unset update throws IllegalArgumentException with
        // the shared invalid-update message instead of returning false.
        Assert.notNull(update, DownloadErrorConstants.ERROR_INVALID_UPDATE);

        boolean success = false;

        try {
            // A missing record makes update null here. The assert below then throws inside the
            // try, the catch logs an empty id, and success stays false, so no sync date is
            // written.
            update = updateRepository.findUpdateById(update.getProductCode(), update.getId());
            Assert.notNull(update, DownloadErrorConstants.ERROR_INVALID_UPDATE);

            success = sendProductProfileDataDranobexAdapter.sendUpdateProfileData(update);
        } catch (Exception e) {
            logger.error("Exception occured while trying to send profile data for update " + (update != null ? update.getId() : ""), e);
        }

        if (success) {
            // Called outside the try, so an exception from writing the sync date escapes this
            // method after a successful send.
            setServerSyncDate();
        }

        return success;
    }

    private void setServerSyncDate() {
        // Only the sync date is written, so a status that another task saved after the reload
        // above is not overwritten with this copy's.
        updateRepository.setProfileDataServerSyncDate(update, LocalDateTime.now());
    }

    public void setUpdate(final Update update) {
        this.update = update;
    }

    @Override
    public int hashCode() {
        // Equal updates give equal hash codes, matching equals below. With no update, both methods
        // defer to the superclass.
        return update != null ? update.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SendUpdateProfileDataTask other && update != null ? update.equals(other.update) : super.equals(obj);
    }
}
