/*
 * Postpones an update's installation by a number of hours, counts the postponement, stores the
 * update and announces the change with an UpdateChangedEvent. The passed Update is changed in
 * place before it is saved.
 */
package com.dranobex.download.client.update.application.service;

import com.dranobex.download.client.event.UpdateChangedEvent;
import com.dranobex.download.client.update.application.port.in.PostponeUpdateUseCase;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Update;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class PostponeUpdateService implements PostponeUpdateUseCase {

    private static final Logger logger = LoggerFactory.getLogger(PostponeUpdateService.class);
    private UpdateRepository updateRepository;
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    public PostponeUpdateService(UpdateRepository updateRepository, ApplicationEventPublisher eventPublisher) {
        this.updateRepository = updateRepository;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void postpone(Update update, long hours) {
        // The new date is counted from now, not from the old scheduled date. Postponing by 4 hours
        // at 10:00 gives 14:00 whatever was scheduled before, and 0 hours gives the current time.
        update.setScheduledInstallationDate(LocalDateTime.now().plusHours(hours));
        update.getInstallationStatus().setPostponeCounter(update.getInstallationStatus().getPostponeCounter() + 1);
        logger.info(
                "User postpone installation of product code: " + update.getProductCode() +
                        ", title: " + update.getTitle() +
                        ", postpone count: " + update.getInstallationStatus().getPostponeCounter() +
                        ", postpone for " + hours + " hour(s)."
        );
        // Saving comes before publishing, so listeners that read the repository on
        // UpdateChangedEvent find the new date and count.
        updateRepository.save(update);
        eventPublisher.publishEvent(new UpdateChangedEvent(update));
    }
}
