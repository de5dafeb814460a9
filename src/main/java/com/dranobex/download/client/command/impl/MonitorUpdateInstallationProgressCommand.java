/*
 * Tracks the progress of a running self-extracting or manifest-based installer by tailing its
 * setup log and saving task progress onto the update's installation status. canExecute must run
 * first: it waits for the installer to be reported as running, then finds the setup log and the
 * TaskData XML and reads the ordered task list from it. It also sets or restores the task counter.
 * doExecute then re-reads the log until it finds a result line. Each task line that moves forward
 * in the list reloads the update, saves the new progress and publishes a refresh event. On
 * failure, progress is reset if the stored update is still installing.
 */
package com.dranobex.download.client.command.impl;

import com.dranobex.download.client.command.Command;
import com.dranobex.download.client.pushevent.DataRefreshedEvent;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.DownloadErrorConstants;
import com.dranobex.download.client.update.adapter.out.DavieManifestRepository;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.InstallationStatus;
import com.dranobex.download.client.update.domain.Installer;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.file.attribute.FileTimes;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

@Component
public class MonitorUpdateInstallationProgressCommand extends Command<Boolean, Boolean> {
	private static final Logger logger = LoggerFactory.getLogger(MonitorUpdateInstallationProgressCommand.class);

	private static final int LOCK_FILE_POLL_AMOUNT = 60;
	/**
	 * Selects the child elements of Tasks under the TaskList whose Id is Install; evaluating with
	 * NODE returns only the first one, and parseTaskData walks on through its siblings.
	 */
	private static final String TASK_DATA_XPATH_EXPRESSION = "/Setup/TaskLists/TaskList[@Id=\"Install\"]/Tasks/*";
	/**
	 * Greedy capture between the first quote and the last quote-colon, so a line "Task 'Copy':
	 * done" yields Copy.
	 */
	private static final String TASK_ID_REGEX = "'(.*)':";
	/**
	 * Captures the digits after " = " plus one following character, so "exit code = 3." yields 3.
	 */
	private static final String INSTALL_RESULT_REGEX = " = ([0-9]+).";
	private static final String LOG_FILE_REGEX = "Setup-[0-9]{4}-[0-9]{2}-[0-9]{2}\\.log";
	/**
	 * The doubled backslash in the Java string is one escaped backslash in the regex, so it
	 * matches a single literal backslash between the Installer folder name and TaskData.xml.
	 */
	private static final String TASK_DATA_REGEX = "'/taskfile:(Installer-[A-Za-z0-9.]+\\\\TaskData\\.xml)";

	private static final Pattern TASK_ID_PATTERN = Pattern.compile(TASK_ID_REGEX, Pattern.CASE_INSENSITIVE);
	private static final Pattern TASK_DATA_PATTERN = Pattern.compile(TASK_DATA_REGEX, Pattern.CASE_INSENSITIVE);
	private static final Pattern INSTALL_RESULT_PATTERN = Pattern.compile(INSTALL_RESULT_REGEX, Pattern.CASE_INSENSITIVE);

	/**
	 * Matchers hold state, so these two are reused for every log line through reset rather than
	 * built per line.
	 */
	private final Matcher taskIdMatcher = TASK_ID_PATTERN.matcher("");
	private final Matcher installResultMatcher = INSTALL_RESULT_PATTERN.matcher("");

	/**
	 * Both delays are milliseconds passed to Thread.sleep; with 60 polls at 1000 ms, the wait for
	 * a running installer lasts at least about 60 seconds.
	 */
	private int tailDelay = 50;
	private int lockFileCheckDelay = 1000;
	private int totalNrOfTasks = 0;
	private boolean resume = false;
	/**
	 * One-based position of the last task reported; -1 on a fresh start, so even counter 0 (a task
	 * id missing from the list, since indexOf gives -1) counts once.
	 */
	private int previousTaskCounter;
	/**
	 * Task Id to DisplayName in document order; taskDataList holds the same keys so a task's list
	 * index gives its position.
	 */
	private Map<String, String> taskDataMapping;
	private List<String> taskDataList;
	private Path setupLogPath;
	private Path taskDataXmlPath;

	private Update update;
	private Installer installer;
	private InstallationStatus installationStatus;

	private UpdateRepository updateRepository;
	private ConfigurationService configurationService;
	private ApplicationEventPublisher eventPublisher;
	private MonitorUpdateInstallationProgressListener listener;
	private CheckForRunningInstallationCommand checkForRunningInstallationCommand;
	private DavieManifestRepository davieManifestRepository;

	public MonitorUpdateInstallationProgressCommand(UpdateRepository updateRepository, ConfigurationService configurationService,
                ApplicationEventPublisher eventPublisher, CheckForRunningInstallationCommand checkForRunningInstallationCommand,
                DavieManifestRepository davieManifestRepository) {
		this.updateRepository = updateRepository;
		this.configurationService = configurationService;
		this.eventPublisher = eventPublisher;
		this.checkForRunningInstallationCommand = checkForRunningInstallationCommand;
		this.davieManifestRepository = davieManifestRepository;
	}

	/**
	 * Returns false rather than throwing; any non-interrupt failure also resets stored progress.
	 */
	@Override
	protected boolean canExecute(Boolean input) {
		boolean canExecute = false;

		try {
			if (update == null) {
				throw new NullPointerException(DownloadErrorConstants.ERROR_INVALID_UPDATE);
			}

            if (installer == null) {
                throw new NullPointerException("Installer cannot be null");
            }
            
            // The running check is reached only for qualifying installers, because &&
            // short-circuits.
            boolean canMonitor = (installer.isSfxArchive() || installer.isDavieManifest()) && isSfxInstallerRunning();

            if (!canMonitor) {
                throw new RuntimeException("Installer needs to be a self-extracting archive in order for setup progress to be tracked");
            }

			// A resumed run reuses the log path recorded on the status; otherwise the logging
			// folder is watched for a new log.
			if (resume && StringUtils.isNotBlank(installationStatus.getSetupLogFilePath())) {
				setupLogPath = Paths.get(installationStatus.getSetupLogFilePath());
			} else {
				setupLogPath = getSetupLogPath();
			}

			if (setupLogPath == null) {
                throw new FileNotFoundException(String.format("Could not find SetupLogPath for Update %s", update));
            }

			logger.debug("setupLogPath: {}", setupLogPath);
			installationStatus.setSetupLogFilePath(setupLogPath.toString());

			// The TaskData path is taken, in order, from the status, from the manifest repository,
			// or from the setup log's first line.
			if (StringUtils.isNotBlank(installationStatus.getTaskDataXmlPath())) {
				taskDataXmlPath = Paths.get(installationStatus.getTaskDataXmlPath());
			} else if (installer.isManifest()) {
				taskDataXmlPath = davieManifestRepository.getTaskDataPathForUpdate(update);
			} else {
				taskDataXmlPath = getTaskDataXmlPathFromSetupLog(setupLogPath);
			}

			if (taskDataXmlPath == null) {
                throw new FileNotFoundException(String.format("Could not find TaskData XML for update %s", update));
            }

			logger.debug("taskDataXmlPath: {}", taskDataXmlPath);
			installationStatus.setTaskDataXmlPath(taskDataXmlPath.toString());

			taskDataMapping = parseTaskData(taskDataXmlPath);
			taskDataList = new ArrayList<>(taskDataMapping.keySet());
			totalNrOfTasks = taskDataList.size();

			logger.debug("totalNrOfTasks: {}", totalNrOfTasks);
		
			// Resuming keeps the stored counter so tasks already reported are not reported again;
			// a fresh start stores the total and the -1 counter and saves.
			if (resume) {
				previousTaskCounter = installationStatus.getTaskCounter();	
			} else {
				previousTaskCounter = -1;
				installationStatus.setTotalNrOfTasks(totalNrOfTasks);
				installationStatus.updateInstallationProgress("", previousTaskCounter);						
				updateRepository.save(update);
			}

			logger.debug("previousTaskCounter: {}", previousTaskCounter);

			// The result comes from the status's own progress check, made after the counter has
			// been set above.
			canExecute = installationStatus.hasInstallationProgress();
		} catch (InterruptedException e) {
			logger.error("MonitorUpdateInstallationProgressCommand thread interrupted");
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			logger.error("Error occured while trying to start monitoring installer task for update" + update, ex);
			resetProgress();
		}

		return canExecute;
	}

	@Override
	protected Boolean doExecute(Boolean input) {
		boolean executed = false;

		try {
			// Blocks until the result line is read; returns true only if monitoring ended without
			// an exception.
			startSetupLogMonitoring(setupLogPath);
			executed = true;
		} catch (InterruptedException ex) {
			logger.error("Monitoring installer task for update " + update + " was interrupted", ex);
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			logger.error("Error occured while monitoring installer task for update " + update, ex);
			resetProgress();
		}

		return executed;
	}

	private void startSetupLogMonitoring(Path setupLogPath) throws Exception {
		if (listener != null) {
			listener.started();
		}

		boolean installationFinished = false;
		FileTime previousFileTime = FileTimes.EPOCH;

		// The stream is opened once and a byte-order mark is dropped. The reader keeps its
		// position, so each pass reads only lines added since the last one.
		try (BOMInputStream inputStream = BOMInputStream.builder().setInclude(false)
				.setInputStream(Files.newInputStream(setupLogPath, StandardOpenOption.READ)).get();
			 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
			 
			while (!installationFinished) {
				// The file is read again unless its modification time went back. Lines appended
				// within the same tick of a coarse file system clock are read on the next pass.
				FileTime fileTime = Files.getLastModifiedTime(setupLogPath);
				if (fileTime.toMillis() >= previousFileTime.toMillis()) {
					String line = null;

					while ((line = reader.readLine()) != null) {
						// The flag ends up holding the value returned for the last line read in
						// this pass.
						installationFinished = parseLogLine(line);
					}

					previousFileTime = fileTime;
				}

				Thread.sleep(tailDelay);
			}
		}

		// Reached only when the loop ends normally; an exception skips finished().
		if (listener != null) {
			listener.finished();				
		}
	}

	private boolean parseLogLine(String line) {
		boolean installationFinished = false;

		try {
			taskIdMatcher.reset(line);

			// The task-id pattern is tried first, so a line matching both patterns counts as a
			// task line.
			if (taskIdMatcher.find()) {
				String taskId = taskIdMatcher.group(1);
				String task = taskDataMapping.get(taskId);
				// Progress only moves forward: with tasks A, B, C and previous 2, a line for A
				// gives 1 and is ignored, while C gives 3 and is reported.
				int currentTaskCounter = taskDataList.indexOf(taskId) + 1;

				if (currentTaskCounter > previousTaskCounter) {
					updateProgress(task, currentTaskCounter);
					previousTaskCounter = currentTaskCounter;
				}
			} else {
				installResultMatcher.reset(line);

				if (installResultMatcher.find()) {
					// The result line ends the monitoring even when saving it fails below.
					installationFinished = true;

					refreshUpdate();
					installationStatus.setResultCode(installResultMatcher.group(1));
					updateRepository.save(update);
				}
			}

			if (listener != null) {
				listener.processedLine(line);				
			}
		} catch (Exception ex) {
			logger.error("Error occured while trying to update setup progress for Update " + update, ex);
		}

		return installationFinished;
	}

	private void updateProgress(String task, int counter) {
		// Reloads the stored update first, so the save goes over the latest stored state instead
		// of the copy held since setUpdate.
		refreshUpdate();

		// The first reported task moves the update from INITIALIZING to INSTALLING.
		if (update.getStatus() == Status.INITIALIZING) {
			update.setStatus(Status.INSTALLING);
		}

		installationStatus.updateInstallationProgress(task, counter);
		updateRepository.save(update);
		eventPublisher.publishEvent(new DataRefreshedEvent());

		if (listener != null) {
			listener.updatedProgress(task, counter);
		}
	}

	private void resetProgress() {
		if (update != null) {
			refreshUpdate();
			// Checked again because refreshUpdate sets update to null when the stored update is
			// gone.
			if (update != null && update.isInstalling()) {
				installationStatus.resetInstallationProgress();
				update.setStatus(Status.INSTALLING);
				updateRepository.save(update);
				eventPublisher.publishEvent(new DataRefreshedEvent());
			}
		}
	}

	private void refreshUpdate() {
		// The reloaded update replaces the field; installationStatus is re-pointed into it only
		// when the lookup finds one.
		update = updateRepository.findUpdateById(update.getProductCode(), update.getId());

		if (update != null) {
			installationStatus = update.getInstallationStatus();
		}
	}

	private Path getSetupLogPath() throws Exception {
		Path setupLogsPath = Paths.get(configurationService.getInstallerLoggingFolder());
		// Closed on return, so no watch handle or its thread is left behind.
		try (WatchService watchService = FileSystems.getDefault().newWatchService()) {

			// Both created and modified entries are watched, so a log that already exists is found
			// once the installer writes to it.
			setupLogsPath.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);

			Path setupLogPath = null;
			WatchKey watchKey = null;
			int timeout = configurationService.getSetupLogFilePoolTimeoutInSec();

			// Each poll waits up to the configured number of seconds; a poll that times out
			// returns null and ends the loop with no path.
			while ((watchKey = watchService.poll(timeout, TimeUnit.SECONDS)) != null) {
				for (WatchEvent<?> event : watchKey.pollEvents()) {
					String fileName = event.context().toString();

					if (fileName.matches(LOG_FILE_REGEX)) {
						setupLogPath = Paths.get(setupLogsPath.toString(), fileName);
						break;
					}
				}

				// The key must be reset to keep receiving events for the folder.
				watchKey.reset();

				if (setupLogPath != null) {
					break;
				}
			}

			return setupLogPath;
		}
	}

	private Path getTaskDataXmlPathFromSetupLog(Path setupLogPath) throws Exception {
		Path taskDataXmlPath = null;
		String taskDataXmlLine = null;
		int counter = 0;
		// Only failed opens or reads count toward the five retries, with 100 ms between them.
		int maxRetries = 5;

		while (taskDataXmlLine == null && counter < maxRetries) {
			try (BufferedReader is = Files.newBufferedReader(setupLogPath)) {
				taskDataXmlLine = is.readLine();
			} catch (Exception e) {
				counter++;
				Thread.sleep(100);
			}
		}

		if (taskDataXmlLine != null) {
			Matcher taskDataRegexMatcher = TASK_DATA_PATTERN.matcher(taskDataXmlLine);

			if (taskDataRegexMatcher.find()) {
				// The captured relative path is resolved against the installer files folder.
				taskDataXmlPath = Paths.get(configurationService.getInstallerFilesFolder()).resolve(taskDataRegexMatcher.group(1));
			}
		}

		return taskDataXmlPath;
	}

	private Map<String, String> parseTaskData(Path taskDataXmlFile) throws Exception {
		Map<String, String> taskDataMap = new LinkedHashMap<>();
		DocumentBuilderFactory builder = DocumentBuilderFactory.newInstance();

		// Documents with a DOCTYPE declaration are rejected by the parser.
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		Document document = builder.newDocumentBuilder().parse(taskDataXmlFile.toFile());
		XPath xpath = XPathFactory.newInstance().newXPath();

		for (Node widgetNode = (Node) xpath.evaluate(TASK_DATA_XPATH_EXPRESSION, document, XPathConstants.NODE);
				widgetNode.getNextSibling() != null; widgetNode = widgetNode.getNextSibling()) {
			if (widgetNode.hasChildNodes()) {
				// Id and DisplayName are read from the attributes of each task node's child at
				// index 1.
				NamedNodeMap attr = widgetNode.getChildNodes().item(1).getAttributes();
				taskDataMap.put(attr.getNamedItem("Id").getNodeValue(),
								attr.getNamedItem("DisplayName").getNodeValue());
			}
		}

		return taskDataMap;
	}

	/*
		Polls until the installer is reported as running, giving up after
		LOCK_FILE_POLL_AMOUNT unsuccessful checks.
	 */
	private boolean isSfxInstallerRunning() throws InterruptedException {
		boolean isRunning = false;
		int counter = 0;

		do {
			// The sleep comes before each check, so even an installer that is already running
			// costs one delay.
			Thread.sleep(lockFileCheckDelay);
			isRunning = checkForRunningInstallationCommand.execute(update);

			if (!isRunning) {
				counter++;
			}
		} while (!isRunning && counter < LOCK_FILE_POLL_AMOUNT);

		return isRunning;
	}

	/**
	 * Must be called before execute; installer and status are cached from it, and a null update
	 * leaves the previous ones in place.
	 */
	public void setUpdate(Update update) {
		this.update = update;

		if (update != null) {
			this.installer = update.getInstaller();
			this.installationStatus = update.getInstallationStatus();
		}
	}

	public void setResume(boolean resume) {
		this.resume = resume;
	}

	/**
	 * Null until canExecute has parsed the TaskData.
	 */
	protected Map<String, String> getTaskData() {
		return taskDataMapping;
	}

	protected void setTailDelay(int tailDelay) {
		this.tailDelay = tailDelay;
	}

	protected void setLockFileCheckDelay(int lockFileCheckDelay) {
		this.lockFileCheckDelay = lockFileCheckDelay;
	}

	public MonitorUpdateInstallationProgressListener getListener() {
		return listener;
	}

	public void setListener(MonitorUpdateInstallationProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Callbacks run on the monitoring thread: started, then for each line updatedProgress (when
	 * the counter rises) before processedLine, and finished on a normal end.
	 */
	public interface MonitorUpdateInstallationProgressListener {
		void started();
		void updatedProgress(String task, int counter);
		void processedLine(String line);
		void finished();
	}
}
