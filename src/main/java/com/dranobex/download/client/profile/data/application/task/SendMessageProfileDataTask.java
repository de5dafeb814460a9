/*
 * Sends profile data for one stored message and, on success, stamps the message with the time of
 * that server sync. A caller sets the message on a fresh prototype instance. executeWithRetry then
 * reloads it by product code and id, hands the reloaded copy to the product profile port and saves
 * the sync date through the repository. Failures inside the send path, including a message that is
 * no longer found, come back as false.
 */
package com.dranobex.download.client.profile.data.application.task;

import com.dranobex.download.client.common.application.port.in.CheckInternetConnectionUseCase;
import com.dranobex.download.client.handler.InternetConnectionMonitorHandler;
import com.dranobex.download.client.handler.TaskHandler;
import com.dranobex.download.client.message.application.port.out.MessageRepository;
import com.dranobex.download.client.message.domain.Message;
import com.dranobex.download.client.profile.data.application.port.out.SendProductProfileDataPort;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.task.TaskWithRetryAndConnectionCheck;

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
public class SendMessageProfileDataTask extends TaskWithRetryAndConnectionCheck {

    private static final Logger logger = LoggerFactory.getLogger(SendMessageProfileDataTask.class);

    /**
     * Starts as the caller's copy and is replaced by the reloaded one during executeWithRetry, so
     * the sync step and equals/hashCode work on the stored state.
     */
    private Message message;
    private MessageRepository messageRepository;
    private SendProductProfileDataPort sendProductProfileDataDranobexAdapter;

    @Autowired
    public SendMessageProfileDataTask(final InternetConnectionMonitorHandler internetConnectionMonitorService,
                                      final CheckInternetConnectionUseCase checkInternetConnectionService,
                                      final ConfigurationService configurationService,
                                      final TaskHandler taskHandler,
                                      final MessageRepository messageRepository,
                                      final SendProductProfileDataPort sendProductProfileDataDranobexAdapter) {
        super(internetConnectionMonitorService, checkInternetConnectionService, configurationService, taskHandler);
        this.messageRepository = messageRepository;
        this.sendProductProfileDataDranobexAdapter = sendProductProfileDataDranobexAdapter;
    }

    @Override
    protected boolean executeWithRetry() {
        Assert.notNull(message, "Message cannot be null");

        boolean success = false;

        try {
            // Reloading makes the send use the repository's current state, not the copy given to
            // setMessage. If the lookup returns null, the field becomes null and the next assert
            // throws inside the try. The error log then prints an empty id.
            message = messageRepository.findMessageById(message.getProductCode(), message.getId());
            Assert.notNull(message, "Message cannot be null");

            success = sendProductProfileDataDranobexAdapter.sendMessageProfileData(message);
        } catch (Exception e) {
            logger.error("Exception occured while trying to send profile data for message " + (message != null ? message.getId() : ""),
                         e);
        }

        if (success) {
            // Runs outside the try, so an exception while saving the sync date propagates even
            // though the send succeeded.
            setServerSyncDate();
        }

        return success;
    }

    private void setServerSyncDate() {
        // The whole reloaded message is saved, not only this field; LocalDateTime.now() uses the
        // system default time zone.
        message.setProfileDataServerSyncDate(LocalDateTime.now());
        messageRepository.save(message);
    }

    public void setMessage(final Message message) {
        this.message = message;
    }

    @Override
    public int hashCode() {
        // Hash-based collections treat tasks for equal messages as the same task. Without a
        // message, the superclass behaviour applies.
        return message != null ? message.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SendMessageProfileDataTask other && message != null ? message.equals(other.message) : super.equals(
                obj);
    }
}
