/*
 * Defines the application's recurring background jobs and the triggers that decide when each job
 * runs. The constructor builds a list of TriggerTask pairs, each made of a job method and a
 * DynamicFixRateTrigger keyed by a setting name, and getScheduledTasks hands that list to whoever
 * registers it with a scheduler. Each job first puts the instance id into the logging MDC, then
 * does its work only while the shared canRunScheduledTasks flag is on. allowToRunScheduledTasks
 * turns that flag on and stop turns it off. The triggers work out every next run from the settings
 * map last loaded by refreshSettings, falling back to Environment properties, so a refresh changes
 * the timing without registering the tasks again.
 */
package com.dranobex.download.client;

import com.dranobex.download.client.command.impl.CheckForFailedInstallationCommand;
import com.dranobex.download.client.command.impl.CheckForMissedInstallationResultCommand;
import com.dranobex.download.client.data.integrity.application.port.in.CreateDomainDataBackupUseCase;
import com.dranobex.download.client.handler.TaskHandler;
import com.dranobex.download.client.product.application.task.FindNotificationsForAllProductsTask;
import com.dranobex.download.client.product.domain.NotificationType;
import com.dranobex.download.client.profile.data.application.port.in.SendDeviceProfileDataUseCase;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.settings.application.port.out.GetSettingsFromBackofficePort;
import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.IdentificationSupport;
import com.dranobex.download.client.task.CheckForKeyStoreChangesTask;
import com.dranobex.download.client.task.CheckPendingInstallationTask;
import com.dranobex.download.client.update.application.port.in.CheckPendingDownloadsUseCase;
import com.dranobex.download.client.update.application.port.in.DisableExpiredUpdatesUseCase;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.config.TriggerTask;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.PeriodicTrigger;
import org.springframework.stereotype.Component;

/**
 * Jobs start out disabled: the flag stays false until allowToRunScheduledTasks is called, so runs
 * fired earlier return without doing anything.
 */
@Component
public class ScheduledTasks {
    // Attributes
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Built once in the constructor and returned as is, so callers get this same mutable
     * ArrayList.
     */
    private final List<TriggerTask> scheduledTasks;
    /**
     * Read once per instance and put into the MDC by every job, so log lines from the scheduler
     * threads carry the same task id.
     */
    private String instanceId = IdentificationSupport.getId();
    /**
     * Replaced as a whole by each refreshSettings call rather than changed in place; the triggers
     * read whichever map is current when they compute a next run.
     */
    private Map<String, Object> settings;

    /**
     * Read and written only through synchronized methods, so a change made by stop or
     * allowToRunScheduledTasks is seen by the scheduler threads.
     */
    private boolean canRunScheduledTasks;
    private TaskHandler taskHandler;
    private ApplicationContext context;
    private SendDeviceProfileDataUseCase sendDeviceProfileDataUseCase;
    private CreateDomainDataBackupUseCase createDomainDataBackupUseCase;
    private GetSettingsFromBackofficePort getSettingsFromBackofficePort;
    private CheckPendingDownloadsUseCase checkPendingDownloadsUseCase;
    private DisableExpiredUpdatesUseCase disableExpiredUpdatesUseCase;
    private Environment environment;
    private ConfigurationService configurationService;

    // Constructor
    @Autowired
    public ScheduledTasks(TaskHandler taskHandler,
                          ApplicationContext context,
                          CreateDomainDataBackupUseCase createDomainDataBackupUseCase,
                          SendDeviceProfileDataUseCase sendDeviceProfileDataUseCase,
                          GetSettingsFromBackofficePort getSettingsFromBackofficePort,
                          CheckPendingDownloadsUseCase checkPendingDownloadsUseCase,
                          DisableExpiredUpdatesUseCase disableExpiredUpdatesUseCase,
                          Environment environment,
                          ConfigurationService configurationService) {
        this.taskHandler = taskHandler;
        this.context = context;
        this.createDomainDataBackupUseCase = createDomainDataBackupUseCase;
        this.sendDeviceProfileDataUseCase = sendDeviceProfileDataUseCase;
        this.getSettingsFromBackofficePort = getSettingsFromBackofficePort;
        this.checkPendingDownloadsUseCase = checkPendingDownloadsUseCase;
        this.disableExpiredUpdatesUseCase = disableExpiredUpdatesUseCase;
        this.environment = environment;
        this.configurationService = configurationService;
        // The empty map lets the triggers run before the first settings refresh; getSettingValue
        // then finds no key and uses the Environment property.
        this.settings = Collections.emptyMap();
        // Runs last, but the triggers it creates are inner-class instances that read settings and
        // environment only when nextExecution is called, not here.
        this.scheduledTasks = initScheduledTasks();
    }

    public synchronized void allowToRunScheduledTasks() {
        this.canRunScheduledTasks = true;
        log.info("Started scheduled tasks");
    }

    private synchronized boolean canRunScheduledTasks() {
        return this.canRunScheduledTasks;
    }

    /**
     * Setting the flag does not stop jobs already running, and the triggers keep firing; each
     * later run simply returns at its flag check.
     */
    public synchronized void stop() {
        MDC.put(ApplicationConstants.TASK_ID, this.instanceId);
        this.canRunScheduledTasks = false;
        log.info("Stopped scheduled tasks");
    }

    /**
     * Creation of the triggers for the different scheduled tasks.
     * Any new scheduled task should be added to this list.
     * Management Example:
     * if (canRunScheduledTasks()) {
     * myNewSchedulesTask();
     * }
     *
     * @return a list of triggers
     */
    private List<TriggerTask> initScheduledTasks() {
        // Every trigger accepts either a cron expression or an ISO-8601 duration in its setting,
        // so the ".rate" or ".cron" ending of a key does not limit the format. Only profile upload
        // is given a range setting for a random delay.
        return new ArrayList<>(List.of(
                new TriggerTask(() -> scheduledSettingsRefresh(), new DynamicFixRateTrigger("com.dranobex.download.client.scheduled.settings.refresh.rate", "scheduledSettingsRefresh")),
                new TriggerTask(() -> scheduledRefreshData(NotificationType.UPDATE), new DynamicFixRateTrigger("com.dranobex.download.client.scheduled.refresh.notifications.updates.rate", "scheduledUpdateDataRefresh")),
                new TriggerTask(() -> scheduledRefreshData(NotificationType.MESSAGE), new DynamicFixRateTrigger("com.dranobex.download.client.scheduled.refresh.notifications.messages.rate", "scheduledMessageDataRefresh")),
                new TriggerTask(() -> scheduledCheckPendingDownloads(), new DynamicFixRateTrigger("com.dranobex.download.client.scheduled.check.pending.downloads.rate", "scheduledCheckPendingDownloads")),
                new TriggerTask(() -> scheduledPackageInstallation(), new DynamicFixRateTrigger("com.dranobex.download.client.scheduled.package.installation.cron", "scheduledPackageInstallation")),
                new TriggerTask(() -> scheduledCheckForFailedInstallations(), new DynamicFixRateTrigger("com.dranobex.download.client.scheduled.check.for.failed.installation.cron", "scheduledCheckForFailedInstallations")),
                new TriggerTask(() -> scheduledCheckForMissedInstallationResultCommand(), new DynamicFixRateTrigger("com.dranobex.download.client.scheduled.check.missing.installation.result.cron", "scheduledCheckForMissedInstallationResultCommand")),
                new TriggerTask(() -> scheduledProfileUpload(), new DynamicFixRateTrigger("com.dranobex.download.client.scheduled.profile.upload.cron", "com.dranobex.download.client.scheduled.profile.upload.cron.range", "scheduledProfileUpload")),
                new TriggerTask(() -> scheduledWatchForChangesOnKeyStore(), new DynamicFixRateTrigger("com.dranobex.download.client.scheduled.keystore.file.watch.cron", "scheduledWatchForChangesOnKeyStore")),
                new TriggerTask(() -> scheduledDomainDataBackup(), new DynamicFixRateTrigger("com.dranobex.download.client.scheduled.domain.data.backup.rate", "scheduledDomainDataBackup")),
                new TriggerTask(() -> scheduledDisableExpiredUpdates(), new DynamicFixRateTrigger("com.dranobex.download.client.scheduled.disable.expired.updates.cron", "scheduledDisableExpiredUpdates"))
        ));
    }

    public List<TriggerTask> getScheduledTasks() {
        return scheduledTasks;
    }

    /**
     * Has no flag check, so it can be called directly even while the jobs are stopped. If
     * getSettings throws, the assignment never happens and the old map stays in place for the
     * triggers.
     */
    public void refreshSettings() {
        settings = getSettingsFromBackofficePort.getSettings();
        configurationService.setServerSettings(settings);
    }

    public void scheduledSettingsRefresh() {
        // The MDC entry is set before the flag check, on whichever scheduler thread runs this job,
        // so even skipped runs log with the instance id.
        MDC.put(ApplicationConstants.TASK_ID, this.instanceId);
        if (canRunScheduledTasks()) {
            refreshSettings();
        }
    }

    public void scheduledRefreshData(NotificationType notificationType) {
        MDC.put(ApplicationConstants.TASK_ID, this.instanceId);
        if (canRunScheduledTasks()) {
            // The task is taken from the context on every run, then set to give no user feedback
            // and to the given type before it is queued. This job goes through queueTask, while
            // the installation and keystore jobs use runAsync.
            FindNotificationsForAllProductsTask findNotificationsTask = context.getBean(FindNotificationsForAllProductsTask.class);
            findNotificationsTask.setShouldGiveUserFeedback(false);
            findNotificationsTask.setNotificationType(notificationType);
            taskHandler.queueTask(findNotificationsTask);
        }
    }

    public void scheduledCheckPendingDownloads() {
        MDC.put(ApplicationConstants.TASK_ID, this.instanceId);
        if (canRunScheduledTasks()) {
            // Runs synchronously on the scheduler thread, so a slow check delays this task's next
            // run.
            checkPendingDownloadsUseCase.check();
        }
    }

    public void scheduledPackageInstallation() {
        MDC.put(ApplicationConstants.TASK_ID, this.instanceId);
        if (canRunScheduledTasks()) {
            CheckPendingInstallationTask packageInstallationTask = context.getBean(CheckPendingInstallationTask.class);
            taskHandler.runAsync(packageInstallationTask);
        }
    }

    public void scheduledCheckForFailedInstallations() {
        MDC.put(ApplicationConstants.TASK_ID, this.instanceId);
        if (canRunScheduledTasks()) {
            CheckForFailedInstallationCommand checkForFailedInstallationCommand = context.getBean(CheckForFailedInstallationCommand.class);
            // Executed directly with a null argument on the scheduler thread, not through
            // taskHandler.
            checkForFailedInstallationCommand.execute(null);
        }
    }

    public void scheduledCheckForMissedInstallationResultCommand() {
        MDC.put(ApplicationConstants.TASK_ID, this.instanceId);
        if (canRunScheduledTasks()) {
            CheckForMissedInstallationResultCommand command = context.getBean(CheckForMissedInstallationResultCommand.class);
            // Executed the same way: directly on the scheduler thread, with a null argument.
            command.execute(null);
        }
    }


    public void scheduledProfileUpload() {
        MDC.put(ApplicationConstants.TASK_ID, this.instanceId);
        if (canRunScheduledTasks()) {
            // The only job whose trigger has a range setting, so its cron time can be pushed back
            // by a random number of seconds.
            sendDeviceProfileDataUseCase.sendDeviceProfileData();
        }
    }

    public void scheduledWatchForChangesOnKeyStore() {
        MDC.put(ApplicationConstants.TASK_ID, this.instanceId);
        if (canRunScheduledTasks()) {
            CheckForKeyStoreChangesTask checkForKeyStoreChangesTask = context.getBean(CheckForKeyStoreChangesTask.class);
            taskHandler.runAsync(checkForKeyStoreChangesTask);
        }
    }

    public void scheduledDomainDataBackup() {
        MDC.put(ApplicationConstants.TASK_ID, this.instanceId);
        if (canRunScheduledTasks()) {
            createDomainDataBackupUseCase.create();
        }
    }

    public void scheduledDisableExpiredUpdates() {
        MDC.put(ApplicationConstants.TASK_ID, this.instanceId);
        if (canRunScheduledTasks()) {
            disableExpiredUpdatesUseCase.disableExpiredUpdates();
        }
    }

    /**
     * A non-static inner class, so it reads the outer class's current settings, environment and
     * log on every call. Because each next time is computed fresh, a changed setting takes effect
     * from the next scheduling. When no valid value is found it returns null, which under Spring's
     * Trigger contract means the task is not scheduled again.
     */
    class DynamicFixRateTrigger implements Trigger {
        /**
         * One Random instance is shared by all triggers and used only for the range offset.
         */
        private static final Random RANDOM = new Random();
        private String scheduleSettingName;
        private String scheduleRangeSettingName;
        private String taskName;

        public DynamicFixRateTrigger(String scheduleSettingName, String taskName) {
            this(scheduleSettingName, null, taskName);
        }

        public DynamicFixRateTrigger(String scheduleSettingName, String scheduleRangeSettingName, String taskName) {
            this.scheduleSettingName = scheduleSettingName;
            this.scheduleRangeSettingName = scheduleRangeSettingName;
            this.taskName = taskName;
        }

        /**
         * Example: a cron of "0 0 3 * * *" with a range of "PT30M" gives the next 03:00, plus a
         * random 0 to 1799 seconds. A value like "PT15M" instead uses a PeriodicTrigger, which
         * without setFixedRate counts the period from the previous completion and runs the first
         * time right away.
         */
        @Override
        public Instant nextExecution(TriggerContext triggerContext) {
            // Get settings (from backoffice or config file)
            String scheduleSettingValue = getSettingValue(scheduleSettingName);

            Instant nextExecution = null;
            // Cron is tested first, so a value that is a valid cron never reaches the duration
            // parse and its error log.
            if (isValidCronExpression(scheduleSettingValue)) {
                nextExecution = new CronTrigger(scheduleSettingValue).nextExecution(triggerContext);

                if (StringUtils.isNotBlank(scheduleRangeSettingName)) {
                    // and add a random offset within the range to the result
                    String scheduleRangeSettingValue = getSettingValue(scheduleRangeSettingName);
                    if (StringUtils.isNotBlank(scheduleRangeSettingValue) && isValidDuration(scheduleRangeSettingValue)) {
                        Duration scheduleRange = Duration.parse(scheduleRangeSettingValue);
                        // getSeconds drops fractional seconds, and nextLong returns a value from 0
                        // up to one less than its bound, so the offset never reaches the full
                        // range.
                        nextExecution = nextExecution.plusSeconds(RANDOM.nextLong(scheduleRange.getSeconds()));
                    }
                }
            } else if (isValidDuration(scheduleSettingValue)) {
                PeriodicTrigger periodicTrigger = new PeriodicTrigger(Duration.parse(scheduleSettingValue));
                nextExecution = periodicTrigger.nextExecution(triggerContext);
            }
            if (nextExecution == null) {
                log.debug("Invalid setting was given for {}: {}", taskName, scheduleSettingValue);
            } else {
                log.debug("Next execution of {} scheduled at {}", taskName, nextExecution.atZone(ZoneId.systemDefault()));
            }

            return nextExecution;
        }

        private String getSettingValue(String settingName) {
            // Non-string values from the server settings are turned into strings with toString
            // before they are checked.
            String scheduleSetting = settings.containsKey(settingName) ? settings.get(settingName).toString() : "";

            // A server value that is neither a cron nor a duration is dropped in favour of the
            // Environment property; the duration check logs an error when that happens. An empty
            // value skips the check because of the short-circuit.
            if (scheduleSetting.isEmpty() || !isValidSettingValue(scheduleSetting)) {
                // Environment.getProperty returns null when the key is not defined.
                scheduleSetting = environment.getProperty(settingName);
            }
            return scheduleSetting;
        }

        private boolean isValidSettingValue(String value) {
            return isValidCronExpression(value) || isValidDuration(value);
        }

        private boolean isValidCronExpression(String value) {
            return CronExpression.isValidExpression(value);
        }

        /**
         * Accepts ISO-8601 durations such as "PT10M" or "P1D". Every failed parse is logged at
         * error level, and this check runs each time a next execution is computed.
         */
        private boolean isValidDuration(String value) {
            boolean isValid = false;
            try {
                Duration.parse(value);
                isValid = true;
            } catch (DateTimeParseException e) {
                log.error("Could not parse setting " + value, e);
            }
            return isValid;
        }

        public String getScheduleSettingName() {
            return scheduleSettingName;
        }

        public String getScheduleRangeSettingName() {
            return scheduleRangeSettingName;
        }

        public String getTaskName() {
            return taskName;
        }
    }
}
