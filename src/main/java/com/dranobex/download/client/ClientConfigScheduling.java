/*
 * Turns on Spring's scheduling only when ClientConfigSchedulingConditional matches, and gives the
 * registrar the shared task scheduler and the trigger tasks from ScheduledTasks.
 */
package com.dranobex.download.client;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableScheduling
@Conditional(ClientConfigSchedulingConditional.class)
public class ClientConfigScheduling implements SchedulingConfigurer {

    @Autowired
    private TaskScheduler taskScheduler;
    @Autowired
    private ScheduledTasks scheduledTasks;
    
    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // Settings are refreshed before the list is read, so the triggers registered here reflect
        // the current settings; this method runs once, when scheduling is set up.
        scheduledTasks.refreshSettings();
        
        taskRegistrar.setTaskScheduler(taskScheduler);
        taskRegistrar.setTriggerTasksList(scheduledTasks.getScheduledTasks());
    } 
}
