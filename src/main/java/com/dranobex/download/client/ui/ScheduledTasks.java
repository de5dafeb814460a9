package com.dranobex.download.client.ui;

import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.IdentificationSupport;
import com.dranobex.download.client.ui.mvc.main.MainController;
import com.dranobex.download.client.ui.service.ApplicationService;

import javax.swing.SwingUtilities;

import org.slf4j.MDC;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Contains tasks to be scheduled for execution on the ui process.
 */
@Component
public class ScheduledTasks {

	private final String instanceId;
	private ApplicationService applicationService;
	private MainController mainController;
	
    public ScheduledTasks(ApplicationService applicationService, MainController mainController) {
    	this.applicationService = applicationService;
    	this.mainController = mainController;
    	// Read once at construction and reused for every run of the task.
    	this.instanceId = IdentificationSupport.getId();
	}
    
    /**
     * Look for mobile data connection (using the {@link #applicationService}, then toggles the mobile icon on the Main Screen
     */
    @Scheduled(fixedRateString = "${com.dranobex.download.client.scheduled.check.for.mobile.connection.cron}")
    private void toggleMobileIcon() {
    	// The property is used as a fixed rate, so its value must be a period in milliseconds. The
    	// MDC entry tags log lines from the scheduler thread and stays set on it across runs.
    	MDC.put(ApplicationConstants.TASK_ID, this.instanceId);
    	if(this.mainController.isShowingScreen()) {
	    	// The check runs on the scheduler thread; only the icon update is posted to the event
	    	// thread.
	    	final boolean isMobile = this.applicationService.isMobileDataActive();
	    	SwingUtilities.invokeLater (() -> this.mainController.setMobileDataActive(isMobile));
    	}
    }
}
