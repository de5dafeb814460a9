/*
 * Starts the client service. main routes JVM logging and console output to Log4j, then start()
 * stops if another instance is running, gets the Spring context, creates folders, starts the
 * embedded server, hands the task handler and download service to the executor and loads domain
 * data. It then runs start-up checks on an executor thread and lets scheduled tasks run. Beans are
 * kept in static fields so onShutdownEvent, which Spring calls on the managed instance, can reach
 * what the static start() fetched. The shutdown path stops the workers, the scheduler, the context
 * and the server, then exits the JVM.
 */
package com.dranobex.download.client;

import com.dranobex.download.client.command.impl.CheckForFailedInstallationCommand;
import com.dranobex.download.client.command.impl.CheckForMissedInstallationResultCommand;
import com.dranobex.download.client.command.impl.CheckForRunningInstallationCommand;
import com.dranobex.download.client.command.impl.MonitorUpdateInstallationProgressCommand;
import com.dranobex.download.client.common.application.handler.SingleInstanceHandler;
import com.dranobex.download.client.data.integrity.application.port.in.LoadDomainDataUseCase;
import com.dranobex.download.client.data.integrity.application.service.CreateApplicationFoldersService;
import com.dranobex.download.client.download.adapter.in.DownloadService;
import com.dranobex.download.client.handler.TaskHandler;
import com.dranobex.download.client.product.application.task.FindNotificationsForAllProductsTask;
import com.dranobex.download.client.product.domain.NotificationType;
import com.dranobex.download.client.profile.data.application.port.in.SendDeviceProfileDataUseCase;
import com.dranobex.download.client.pushevent.OpenUIEvent;
import com.dranobex.download.client.pushevent.ShutdownEvent;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.FileUtils;
import com.dranobex.download.client.support.HardwareId;
import com.dranobex.download.client.support.IdentificationSupport;
import com.dranobex.download.client.support.SpringContext;
import com.dranobex.download.client.task.MonitorUpdateInstallationProgressTask;
import com.dranobex.download.client.ui.model.Screen;
import com.dranobex.download.client.update.domain.Update;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class ClientStartup {

    private static final Logger logger = LoggerFactory.getLogger(ClientStartup.class);
    
    /**
     * Filled once by start() from the context and read by onShutdownEvent and runInitialTasks;
     * they are null until start() reaches those lookups.
     */
    private static TaskHandler taskHandler;
    private static ScheduledTasks scheduledTasks;
    private static ThreadPoolTaskExecutor taskExecutor;
    private static ThreadPoolTaskScheduler taskScheduler;
    private static EmbeddedServer server;
    private static HardwareId hardwareId;
    private static ConfigurationService configurationService;
    private static DownloadService downloadService;

    /**
     * System properties are set before the first log call so that JUL and the console streams go
     * through Log4j. A failure in start() is only logged, and main then returns without calling
     * System.exit.
     */
    public static void main(String[] args) {
        setSystemProperties();
        
        try {
            // The MDC value is thread-local and tags the log lines written on the main thread
            // only; runInitialTasks sets its own.
            MDC.put(ApplicationConstants.TASK_ID, IdentificationSupport.getId());
            logger.info("==============================================================================");
            start();
        } catch (Exception e) {
            logger.error("Error to start DRANOBEX Download Client", e);
        }
    }

    private static void start() {
        // A second launch exits with status 0 here, before any bean or server is started.
        if (SingleInstanceHandler.isServiceRunning()) {
            logger.info("DRANOBEX Download Client service process already running");
            System.exit(0);
        }

        logger.debug("Starting PDC Service");
        logJavaVersion();
        
        // main runs outside Spring, so each bean below is looked up from this context instead of
        // being injected.
        ConfigurableApplicationContext context = SpringContext.getInstance().getContext();
        createApplicationFoldersIfNecessary(context);
        
        taskHandler = context.getBean(TaskHandler.class);
        taskScheduler = context.getBean(ThreadPoolTaskScheduler.class);
        scheduledTasks = context.getBean(ScheduledTasks.class);
        taskExecutor = context.getBean(ThreadPoolTaskExecutor.class);
        hardwareId = context.getBean(HardwareId.class);
        configurationService = context.getBean(ConfigurationService.class);
        downloadService = context.getBean(DownloadService.class);
        // substring(30) logs the hardware id only from its 31st character on; an id shorter than
        // 30 characters throws StringIndexOutOfBoundsException and aborts start.
        logger.info("DRANOBEX Download Client starting at HOST:" + getHostID() + ", HW ID: " + hardwareId.getHardwareIdString().substring(30));
        logger.debug(configurationService.toString());
        
        var fileUtils = context.getBean(FileUtils.class);
        // Creates the backup, installation-results, settings and temp folders from the
        // configuration if they are missing.
        createFoldersIfNecessary(configurationService, fileUtils);
        
        server = context.getBean(EmbeddedServer.class);
        server.configureAndStart();
 
        // Both run on executor threads, and onShutdownEvent stops them through their stop()
        // methods.
        taskExecutor.execute(taskHandler);
        taskExecutor.execute(downloadService);
        
        LoadDomainDataUseCase loadDomainDataUseCase = context.getBean(LoadDomainDataUseCase.class);
        // Domain data is loaded on the main thread, before the started message is logged.
        loadDomainDataUseCase.loadDomainData();
        
        logger.info("DRANOBEX Download Client (Version {}) started", configurationService.getApplicationVersion());
        logger.info("------------------------------------------------------------------------------");

       // The start-up checks run on an executor thread, so start() does not wait for them.
       taskExecutor.execute(() -> runInitialTasks(context));

        // Scheduled tasks are allowed right after the checks are submitted, not after they finish,
        // so the two can run at the same time.
        scheduledTasks.allowToRunScheduledTasks();
    }
    
    /**
     * Relies on start() having filled the static fields. Workers are stopped first, then
     * shutdownNow interrupts running scheduled tasks and drops queued ones before the scheduler is
     * stopped. Closing the context destroys beans, including the executor's shutdown. The embedded
     * server is then stopped and the JVM exits.
     */
    @EventListener
    @Order(1)
    public void onShutdownEvent(ShutdownEvent event) {
        logger.info("Stopping PDC Service");

        taskHandler.stop();
        downloadService.stop();
        scheduledTasks.stop();
        taskScheduler.getScheduledExecutor().shutdownNow();
        taskScheduler.stop();
        
        SpringContext.getInstance().getContext().close();
        server.stopServer();
        System.exit(0);
    }

    /**
     * The MDC is set again because this runs on an executor thread and MDC values are per thread.
     */
    private static void runInitialTasks(ConfigurableApplicationContext context) {
        MDC.put(ApplicationConstants.TASK_ID, IdentificationSupport.getId());

        CheckForMissedInstallationResultCommand checkForMissedInstallationResultCommand = context.getBean(CheckForMissedInstallationResultCommand.class);
        checkForMissedInstallationResultCommand.execute(null);

        CheckForFailedInstallationCommand checkForFailedInstallationCommand = context.getBean(CheckForFailedInstallationCommand.class);
        checkForFailedInstallationCommand.execute(null);
        
        CheckForRunningInstallationCommand checkForRunningInstallationCommand = context.getBean(CheckForRunningInstallationCommand.class);
        // The Boolean result is unboxed in the if, so a null result would throw
        // NullPointerException.
        Boolean isInstallationRunning = checkForRunningInstallationCommand.execute(null);
        if (isInstallationRunning) {
            Update installingUpdate = checkForRunningInstallationCommand.getInstallingUpdate();
            // Monitoring resumes only when the installing update uses an SFX-archive installer and
            // its status has installation progress; an update with a plain installer is not
            // monitored here.
            boolean resumeInstallationMonitoring =
                installingUpdate != null && installingUpdate.getInstaller().isSfxArchive() && 
                    installingUpdate.getInstallationStatus().hasInstallationProgress();
            if (resumeInstallationMonitoring) {
                var monitorCommand = context.getBean(MonitorUpdateInstallationProgressCommand.class);
                monitorCommand.setResume(true);
                monitorCommand.setUpdate(installingUpdate);
                taskHandler.runAsync(new MonitorUpdateInstallationProgressTask(monitorCommand));
            }
            
            // For a silent installation the UI is asked to open on the updates screen, whether or
            // not monitoring was resumed.
            if (installingUpdate != null && installingUpdate.getInstaller().isSilentInstallation()) {
                context.publishEvent(new OpenUIEvent(Screen.UPDATES, true));
            }
        }
        
        SendDeviceProfileDataUseCase sendDeviceProfileDataUseCase = context.getBean(SendDeviceProfileDataUseCase.class);
        sendDeviceProfileDataUseCase.sendDeviceProfileData();

        FindNotificationsForAllProductsTask findNotificationsTask = 
            context.getBean(FindNotificationsForAllProductsTask.class);
        // Queues a notification search across all notification types, with user feedback turned
        // off.
        findNotificationsTask.setNotificationType(NotificationType.ALL);
        findNotificationsTask.setShouldGiveUserFeedback(false);
        taskHandler.queueTask(findNotificationsTask);
    }    
    
    /**
     * Returns ApplicationConstants.UNKNOWN when the local host name cannot be resolved, so the
     * start-up log line is still written.
     */
    private static String getHostID() {
        String hostname = ApplicationConstants.UNKNOWN;
        try {
            InetAddress addr = InetAddress.getLocalHost();
            hostname = addr.getHostName();
        } catch (UnknownHostException e) {
            logger.error("Error to getHostID: " + e.getMessage(), e);
        }
        
        return hostname;
    }
    
    private static void createFoldersIfNecessary(ConfigurationService configurationService, FileUtils fileUtils) {
        // The backup folder is already a Path, while the other three settings are strings
        // converted with Paths.get.
        Path backupFolder = configurationService.getBackupFolder();
        createFolderIfNecessary(backupFolder, fileUtils);
        
        Path installResultsFolder = Paths.get(configurationService.getInstallationResultsFolder());
        createFolderIfNecessary(installResultsFolder, fileUtils);
        
        Path settingsFolder = Paths.get(configurationService.getSettingsFolder());
        createFolderIfNecessary(settingsFolder, fileUtils);
        
        Path tempFolder = Paths.get(configurationService.getTempFolder());
        createFolderIfNecessary(tempFolder, fileUtils);
    }
    
    private static void createFolderIfNecessary(Path folderPath, FileUtils fileUtils) {
        // Any existing entry counts, so an existing regular file with the folder's name is left
        // alone and no directory is created.
        if (!folderPath.toFile().exists()) {
            fileUtils.createDirectoriesAndGrantPermissions(folderPath);
        }
    }
    
    private static void createApplicationFoldersIfNecessary(ConfigurableApplicationContext context) {
        CreateApplicationFoldersService createApplicationFoldersService = context.getBean(CreateApplicationFoldersService.class);
        createApplicationFoldersService.createFolders();
    }
    
    private static void setSystemProperties() {
        // Must be set before java.util.logging's LogManager is first used, or JUL keeps its
        // default manager.
        System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
        
        // Standard output is written to the Log4j logger system.out at INFO, and standard error to
        // system.err at ERROR.
        System.setOut(IoBuilder.forLogger(LogManager.getLogger("system.out"))
            .setLevel(Level.INFO)
            .buildPrintStream());
                
        System.setErr(IoBuilder.forLogger(LogManager.getLogger("system.err"))
            .setLevel(Level.ERROR)
            .buildPrintStream());     
        
        // Values are in milliseconds: 30 seconds to connect and 60 seconds to read, for the JDK's
        // own URL connections.
        System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
        System.setProperty("sun.net.client.defaultReadTimeout", "60000");
        
        // Builds a semicolon-separated Windows path from the Java home, %windir%\system32 and
        // %windir%; when windir is unset, System.getenv returns null and the text "null" ends up
        // in those entries.
        var sb = new StringBuilder();
        sb.append(System.getProperty("java.home")).append(";");
        sb.append(System.getenv("windir")).append("\\system32").append(";");
        sb.append(System.getenv("windir")).append(";");
        System.setProperty("java.library.path", sb.toString());
    }
    
    private static void logJavaVersion() {
        String javaVersion = System.getProperty("java.version");
        String bitMode = System.getProperty("sun.arch.data.model");
        logger.debug("Java version: " + javaVersion + ", Bit mode: " + bitMode);
    }
}
