/*
 * Runs a bounded producer-consumer download pipeline. Callers put FileDownloadTask beans, each
 * built from a FileDownload and a listener, into a fixed-capacity blocking queue. The run loop, on
 * its own thread, takes a semaphore permit, polls a task, records it as in progress and passes it
 * to TaskHandler to run asynchronously. Completion and failure events give the permit back, drop
 * the task from both collections and notify the task's listener. The shared running flag controls
 * all of this: run must set it before anything can be queued, and stop clears it, drains the
 * permits and cancels every queued and running task.
 */
package com.dranobex.download.client.download.adapter.in;

import com.dranobex.download.client.common.application.port.in.RequestDownloadOverMobileUseCase;
import com.dranobex.download.client.download.domain.FileDownload;
import com.dranobex.download.client.download.domain.FileDownloadStatus;
import com.dranobex.download.client.download.port.in.CancelDownloadUseCase;
import com.dranobex.download.client.download.port.in.DownloadFileListener;
import com.dranobex.download.client.download.port.in.GetDownloadQueueStatusUseCase;
import com.dranobex.download.client.download.port.in.QueueDownloadUseCase;
import com.dranobex.download.client.event.FileDownloadCompletedEvent;
import com.dranobex.download.client.event.FileDownloadFailedEvent;
import com.dranobex.download.client.event.FileDownloadProgressEvent;
import com.dranobex.download.client.handler.TaskHandler;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.IdentificationSupport;
import com.dranobex.download.client.task.FileDownloadTask;
import com.dranobex.download.client.update.adapter.dto.DownloadQueueStatusDto;
import com.dranobex.download.client.update.exception.DownloadException;
import com.dranobex.download.client.update.exception.DownloadOverMobileNotAllowedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Responsible to chain of responsibilities to queue and download file downloads
 */
@Component
public class DownloadService implements QueueDownloadUseCase, CancelDownloadUseCase, GetDownloadQueueStatusUseCase, Runnable {

	private static final Logger logger = LoggerFactory.getLogger(DownloadService.class);
	private TaskHandler taskHandler;
	private ApplicationContext applicationContext;
	private RequestDownloadOverMobileUseCase requestDownloadOverMobileUseCase;
	/**
	 * Capacity comes from getMaxQueuedDownloads; when the queue is full, queueDownload retries
	 * every second for as long as the service runs.
	 */
	private BlockingQueue<FileDownloadTask> downloadQueue;
	/**
	 * Wrapped in a synchronized list because the consumer thread adds to it while event handlers,
	 * cancelDownload and stop iterate or remove from it on other threads.
	 */
	private List<FileDownloadTask> downloadInProgress;
	private AtomicBoolean isRunning;
	/**
	 * Put into the logging MDC by run, so the consumer thread's log lines carry this id.
	 */
	private String instanceId = IdentificationSupport.getId();
	/**
	 * One permit per concurrent download: with getMaxParallelDownloads of 2, two tasks run and a
	 * third stays queued until a completed or failed event releases a permit.
	 */
	private Semaphore downloadSemaphore;

	/**
	 * constructor
	 * 
	 * @param taskHandler
	 * @param applicationContext
	 * @param configurationService
	 * @param requestDownloadOverMobileUseCase
	 */
	public DownloadService(TaskHandler taskHandler,
			ApplicationContext applicationContext, 
			ConfigurationService configurationService,
			RequestDownloadOverMobileUseCase requestDownloadOverMobileUseCase) {
		this.taskHandler = taskHandler;
		this.applicationContext = applicationContext;
		this.requestDownloadOverMobileUseCase = requestDownloadOverMobileUseCase;
		this.downloadQueue = new ArrayBlockingQueue<>(configurationService.getMaxQueuedDownloads());
		this.downloadInProgress = Collections.synchronizedList(new ArrayList<>());
		this.downloadSemaphore = new Semaphore(configurationService.getMaxParallelDownloads());
		this.isRunning = new AtomicBoolean(false);
	}


	@Override
	public synchronized void queueDownload(FileDownload fileDownload, DownloadFileListener downloadFileListener) {
		if(fileDownload == null) {
			logger.error("Cannot queue null file download");
			return;
		}
		
		try {
			
			if(!isRunning()) {
				logger.error("Service is not running so file download cannot be queued: "+fileDownload);
				return;
			}
			
			// The task comes from the Spring context and is filled in here; the contains check
			// below relies on FileDownloadTask's equals and only looks at queued tasks, not those
			// already in progress.
			FileDownloadTask fileDownloadTask = applicationContext.getBean(FileDownloadTask.class);
			fileDownloadTask.setFileDownload(fileDownload);
			fileDownloadTask.setDownloadFileListener(downloadFileListener);
			
			if(downloadQueue.contains(fileDownloadTask)) {
				logger.debug("File download already queued: "+fileDownload);
				return;
			}
			
			// The status becomes QUEUED before the task is handed on, so the consumer's own status
			// is never overwritten. A full queue is waited on only while the service runs.
			fileDownload.setDownloadStatus(FileDownloadStatus.QUEUED);
			while (!downloadQueue.offer(fileDownloadTask, 1, TimeUnit.SECONDS)) {
				if (!isRunning()) {
					logger.error("Service stopped so file download cannot be queued: "+fileDownload);
					return;
				}
			}
			logger.info("File download queued: {}", fileDownload);
			logger.debug("Download queue: \r\nPending download: {}, \r\nDownload in progress: {}", downloadQueue.size(), downloadInProgress.size());
		} catch (InterruptedException e) {
			logger.info("Download manager interrupted");
			Thread.currentThread().interrupt();
		}

	}
	
	
	/**
	 * Cancels every task whose FileDownload equals the given one, whether it is still queued or
	 * already running; this method removes nothing from either collection.
	 */
	public synchronized void cancelDownload(FileDownload fileDownload) {
		try {
			
			if(fileDownload == null) {
				logger.error("Cannot cancel null file download");
				return;
			}
			
			downloadQueue.forEach(fileDownloadTask -> {
				if(fileDownloadTask.getFileDownload().equals(fileDownload)) {
					fileDownloadTask.cancel();
				}
			});
			
			downloadInProgress.forEach(fileDownloadTask -> {
				if(fileDownloadTask.getFileDownload().equals(fileDownload)) {
					fileDownloadTask.cancel();
				}
			});
			
		}catch (Exception e) {
			logger.error("Failed to cancel download: "+fileDownload, e);
		}
		
	}

	@Override
	public DownloadQueueStatusDto getDownloadQueueStatus() {
		// Copying first takes a snapshot under the synchronized list's lock; streaming the wrapper
		// directly would iterate it without that lock.
		Collection<FileDownload> inProgress = new ArrayList<>(downloadInProgress).stream().map(fileDownloadTask -> {
			return fileDownloadTask.getFileDownload();
		}).collect(Collectors.toList());
		
		// The ArrayBlockingQueue stream is weakly consistent, so tasks queued or taken at the same
		// moment may or may not appear.
		Collection<FileDownload> pending = downloadQueue.stream().map(fileDownloadTask -> {
			return fileDownloadTask.getFileDownload();
		}).collect(Collectors.toList());
		
		return new DownloadQueueStatusDto(inProgress, pending);
	}

	public void stop() {

		try {
			logger.debug("Stop download manager called");
			// Clearing the flag first makes queueDownload refuse new work and lets the consumer's
			// one-second poll loop end.
			setRunning(false);
			
			// Draining takes every free permit, so the consumer cannot start another task; if it
			// later gets a permit, it sees the cleared flag and leaves the loop.
			downloadSemaphore.drainPermits();
			cancelAllDownloads();
			logger.info("Stopped Download manager");
		} catch (Exception e) {
			logger.error("Exception on download manager shutdown", e);
		}
	}

	/**
	 * It shares the object lock with queueDownload and cancelDownload, so no task can be queued
	 * between the drain and the clear. Both collections are emptied before any cancel call, so
	 * removeFileDownloadFromQueues later finds nothing left for these tasks.
	 */
	private synchronized void cancelAllDownloads() {
		List<FileDownloadTask> toCancel = new ArrayList<>();
		downloadQueue.drainTo(toCancel);
		logger.debug("Cleared download queue");
		
		downloadInProgress.forEach(fileDownloadTask -> {
			toCancel.add(fileDownloadTask);
		});
		
		downloadInProgress.clear();
		logger.debug("Cleared download in progress queue");
		
		toCancel.forEach(fileDownloadTask -> {fileDownloadTask.cancel();});
		logger.debug("Call cancelled to all file download tasks");
	}

	@Override
	public void run() {
		MDC.put(ApplicationConstants.TASK_ID, instanceId);
		logger.info("Running download manager queue consumer");
		
		// The flag is set only here, so queueDownload rejects everything until this loop has
		// started.
		setRunning(true);
		
		do {
			FileDownloadTask fileDownloadTask = null;
			
			try {
				// Blocks while the maximum number of downloads are already running.
				downloadSemaphore.acquire();
				if(!isRunning()) {
					logger.debug("Service no longer running after acquire download permission");
					break;
				}
				
				// Polled, so a stop while the queue stays empty ends the wait.
				do {
					fileDownloadTask = downloadQueue.poll(1, TimeUnit.SECONDS);
				} while (fileDownloadTask == null && isRunning());
				if(!isRunning()) {
					logger.debug("Service no longer running after taking message from queue");
					break;
				}
				
				// The task is recorded before runAsync, so a completion event from a task that
				// finishes quickly still finds it to remove.
				downloadInProgress.add(fileDownloadTask);
				logger.debug("Download queue: \r\nPending download: {}, \r\nDownload in progress: {}", downloadQueue.size(), downloadInProgress.size());
				taskHandler.runAsync(fileDownloadTask);
			} catch (InterruptedException ie) {
				logger.info("Interruping download manager");
				stop();
				Thread.currentThread().interrupt();
			} catch (Throwable e) {
				logger.error("Error to consume file download: "+fileDownloadTask.getFileDownload(), e);
			}
			
		} while (isRunning());
		
		logger.info("Stopped download manager queue consumer");

	}

	@EventListener
	public void onFileDownloadProgressEvent(FileDownloadProgressEvent event) {
		// Progress only passes the task's FileDownload to its listener; permits and collections
		// are left unchanged.
		if(event !=null && event.getFileDownloadTask().getDownloadFileListener() !=null) {
			DownloadFileListener listener = event.getFileDownloadTask().getDownloadFileListener();
			listener.downloadProgress(event.getFileDownloadTask().getFileDownload());
		}else {
			logger.error("Invalid FileDownloadProgressEvent");
		}
	}

	@EventListener
	public void onFileDownloadCompletedEvent(FileDownloadCompletedEvent event) {
		// An event without a listener is only logged: no permit is released and the task stays in
		// progress.
		if(event !=null && event.getFileDownloadTask().getDownloadFileListener() !=null) {
			downloadSemaphore.release(); //enable next download
			removeFileDownloadFromQueues(event.getFileDownloadTask());
			
			DownloadFileListener listener = event.getFileDownloadTask().getDownloadFileListener();
			listener.downloadCompleted(event.getFileDownloadTask().getFileDownload());
		}else {
			logger.error("Invalid FileDownloadCompletedEvent");
		}
	}

	@EventListener
	public void onFileDownloadFailedEvent(FileDownloadFailedEvent event) {
		if(event !=null && event.getFileDownloadTask().getDownloadFileListener() !=null) {
			downloadSemaphore.release(); //enable next download
			
			FileDownloadTask fileDownloadTask = event.getFileDownloadTask();
			DownloadException exception = event.getDownloadException();
			
			// Queued and in-progress tasks, including this one, are all cancelled and cleared
			// before the user is asked once about downloading over mobile.
			if(exception instanceof DownloadOverMobileNotAllowedException) {
				cancelAllDownloads(); //avoid a failure per download
				requestDownloadOverMobileUseCase.askUserToDownloadOverMobileIfNecessary();
			}else {
				removeFileDownloadFromQueues(fileDownloadTask);
			}
			
			DownloadFileListener listener = fileDownloadTask.getDownloadFileListener();
			listener.downloadFailed(fileDownloadTask.getFileDownload(), exception);
		}else {
			logger.error("Invalid FileDownloadFailedEvent");
		}
	}
	
	/**
	 * Removal uses FileDownloadTask's equals; a task that is in neither collection is ignored
	 * without any message.
	 */
	private void removeFileDownloadFromQueues(FileDownloadTask fileDownloadTask) {
		if(downloadInProgress.remove(fileDownloadTask)) {
			logger.debug("File download removed from in progress: {}", fileDownloadTask);
		}
		
		if(downloadQueue.remove(fileDownloadTask)) {
			logger.debug("File download removed from download queue: {}", fileDownloadTask);
		}
	}

	public boolean isRunning() {
		return isRunning.get();
	}
	
	protected void setRunning(boolean isRunning) {
		this.isRunning.set(isRunning);
	}

	/**
	 * These are read-only views backed by the live collections, so their contents change as
	 * downloads are queued and finished.
	 */
	public Collection<FileDownloadTask> getDownloadQueue() {
		return Collections.unmodifiableCollection(downloadQueue);
	}


	public Collection<FileDownloadTask> getDownloadInProgress() {
		return Collections.unmodifiableCollection(downloadInProgress);
	}

}
