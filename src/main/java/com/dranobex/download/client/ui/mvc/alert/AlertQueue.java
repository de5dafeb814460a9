/*
 * An insertion-ordered, duplicate-free queue of alert messages on a LinkedHashSet, so uniqueness
 * follows AlertMessage equality; add and tryRemoveFirst are synchronized. It remembers the last
 * message removed and refuses to re-add an equal message while that one is still displaying. Both
 * mutators log any exception instead of throwing.
 */
package com.dranobex.download.client.ui.mvc.alert;

import com.dranobex.download.client.support.IdentificationSupport;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.dto.AlertMessageType;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertQueue
{
    private static final Logger logger = LoggerFactory.getLogger(AlertQueue.class);

    private Set<AlertMessage> queue;
    private AlertMessage lastAlertMessage;
    private String queueName;

    public AlertQueue( String queueName )
    {
        // Blank names get a timestamp-based name so log lines can still tell queues apart.
        this.queueName = StringUtils.isBlank(queueName) ? "Queue-" + System.currentTimeMillis() : queueName;
        queue = new LinkedHashSet<>();
        String id = IdentificationSupport.getId();
        // Seeding with a placeholder built from a fresh id means add never needs a null check on
        // lastAlertMessage.
        lastAlertMessage = new AlertMessage(AlertMessageType.ERROR, id, id, new String[]{ id });
    }

    /**
     * Place message at the end of queue
     */
    public synchronized void add( AlertMessage alertMessage )
    {
        try
        {
            if( alertMessage == null )
            {
                logger.error( "Alert message is null" );
                return;
            }

            boolean isTheSameAsLastDisplayingMessage;
            // Example: message A was removed and is still displaying; adding an equal A is
            // rejected though the queue no longer holds it, and once A stops displaying it can be
            // queued again.
            isTheSameAsLastDisplayingMessage = lastAlertMessage.equals( alertMessage ) && lastAlertMessage.isDisplaying();
            boolean shouldAddToQueue =
                !queue.contains( alertMessage ) &&
                !isTheSameAsLastDisplayingMessage;

            if( shouldAddToQueue )
            {
                queue.add( alertMessage );

                if( logger.isDebugEnabled() )
                {
                    logger.debug( "Queued message: {}, queue {} size: {}", alertMessage, queueName, queue.size() );
                }
            }
            else if( logger.isDebugEnabled() )
            {
                logger.debug( "Alert message already in the queue: {}, update: {}", alertMessage.getAlertMessageType(), alertMessage.getUpdate() );
            }
        }
        catch( Exception e )
        {
            logger.error( "Exception on queueAlertMessage", e );
        }
    }

    /**
     * Returns and removes first message in queue
     */
    public synchronized AlertMessage tryRemoveFirst()
    {
        AlertMessage alertMessage = null;

        try
        {
            if( !queue.isEmpty() )
            {
                // A LinkedHashSet iterates in insertion order, so this is the oldest message and
                // removal is FIFO.
                alertMessage = queue.iterator().next();
                if( queue.remove( alertMessage ) )
                {
                    if( logger.isDebugEnabled() )
                    {
                        logger.debug( "Removed from queued: {}, queue {} size: {}", alertMessage, queueName, queue.size() );
                    }
                }
                else
                {
                    logger.error( "Failed to remove alert message from priority queue" );
                }
                // Recorded even if remove reported failure, so add's displaying-duplicate check
                // still sees it.
                lastAlertMessage = alertMessage;
            }
            else
            {
                logger.debug( "Alert queue is empty" );
            }
        }
        catch( Exception e )
        {
            logger.error( "Exception on takeAlertMessage", e );
        }

        return alertMessage;
    }

    public int size()
    {
        return queue.size();
    }
}
