/*
 * Holds the default and priority alert queues plus two flags, showing an alert and installing an
 * update, firing a property change for each mutation. Default messages are released one at a time:
 * tryGetAlertMessage hands one out only when neither flag is set and then sets the showing flag,
 * which setNotShowingAlert clears. Priority messages are released regardless of the flags.
 */
package com.dranobex.download.client.ui.mvc.alert;

import com.dranobex.download.client.ui.AbstractModel;
import com.dranobex.download.client.ui.dto.AlertMessage;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.stereotype.Component;

@Component
public class AlertModel extends AbstractModel
{
    public static final String PROPERTY_ALERT_QUEUE = "alertQueue";
    public static final String PROPERTY_PRIORITY_ALERT_QUEUE = "priorityAlertQueue";
    public static final String PROPERTY_IS_SHOWING_ALERT = "isShowingAlert";
    public static final String PROPERTY_IS_INSTALLING_UPDATE = "isInstallingUpdate";

    private AlertQueue defaultAlertQueue;
    private AlertQueue priorityAlertQueue;

    private AtomicBoolean showingAlert;
    private AtomicBoolean installingUpdate;

    public AlertModel( AlertQueue defaultAlertQueue, AlertQueue priorityAlertQueue )
    {
        this.defaultAlertQueue = defaultAlertQueue;
        this.priorityAlertQueue = priorityAlertQueue;

        showingAlert = new AtomicBoolean(false);
        installingUpdate = new AtomicBoolean(false);
    }

    @Override
    public void reset()
    {
    }

    public void queueAlertMessage( AlertMessage alertMessage )
    {
        // Old and new sizes are equal when the queue rejected a duplicate or a null.
        int oldQueueSize = defaultAlertQueue.size();
        defaultAlertQueue.add( alertMessage );
        firePropertyChange( PROPERTY_ALERT_QUEUE, oldQueueSize, defaultAlertQueue.size() );
    }

    public void queuePriorityAlertMessage( AlertMessage alertMessage )
    {
        int oldQueueSize = priorityAlertQueue.size();
        priorityAlertQueue.add( alertMessage );
        firePropertyChange( PROPERTY_PRIORITY_ALERT_QUEUE, oldQueueSize, priorityAlertQueue.size() );
    }

    /**
     * Synchronized so check, dequeue and marking as showing happen as one step; two concurrent
     * pollers cannot both get a message while showingAlert is false.
     */
    public synchronized AlertMessage tryGetAlertMessage()
    {
        AlertMessage alertMessage = null;

        // Once installing a update, show no other messages
        if( !installingUpdate.get() && !showingAlert.get() )
        {
            alertMessage = defaultAlertQueue.tryRemoveFirst();
        }

        if( alertMessage != null )
        {
            setShowingAlert();
        }
        return alertMessage;
    }

    public AlertMessage tryGetPriorityAlertMessage()
    {
        // Ignores both flags, so priority messages can appear while installing or while another
        // alert shows.
        return priorityAlertQueue.tryRemoveFirst();
    }

    /**
     * Returns false if the flag was already true; the event then carries true for both old and new
     * values.
     */
    public boolean setShowingAlert()
    {
        boolean oldValue = showingAlert.get();
        boolean hasSetValue = showingAlert.compareAndSet( false, true );
        firePropertyChange( PROPERTY_IS_SHOWING_ALERT, oldValue, showingAlert.get() );
        return hasSetValue;
    }

    public void setNotShowingAlert()
    {
        boolean oldValue = showingAlert.get();
        showingAlert.set( false );
        firePropertyChange( PROPERTY_IS_SHOWING_ALERT, oldValue, showingAlert.get() );
    }

    public void setInstallingUpdate( boolean installingUpdate )
    {
        boolean oldInstallingUpdate = this.installingUpdate.get();
        this.installingUpdate.set( installingUpdate );
        firePropertyChange( PROPERTY_IS_INSTALLING_UPDATE, oldInstallingUpdate, this.installingUpdate.get() );
    }
}
