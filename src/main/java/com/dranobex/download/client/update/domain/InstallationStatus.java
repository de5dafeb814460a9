package com.dranobex.download.client.update.domain;

import jakarta.persistence.Embeddable;

import java.util.Objects;

/**
 * Embedded into its owning entity's table. Every field here becomes a column there.
 */
@Embeddable
public class InstallationStatus {
	
	private int postponeCounter;
	private boolean wasFirstDueDateExpiredMessageDisplayed;
	private String taskDataXmlPath;
	private String setupLogFilePath;
	private String currentTask;
	private String resultCode;
	private String exceptions;
	private int taskCounter;
	private int totalNrOfTasks;
	
	/**
	 * Updates the installation progress.
	 * 
	 * @param currentTask
	 * @param taskCounter
	 */
	public void updateInstallationProgress(String currentTask, int taskCounter) {
		this.currentTask = currentTask;
		this.taskCounter = taskCounter;
	}

	/**
	 * Is there an installation progress?
	 * 
	 * @return true if paths, current task and task counts are all set
	 */
	public boolean hasInstallationProgress() {
		// A counter or total of 0 means no progress, even when both paths and the task are set.
		return this.taskDataXmlPath != null
				&& this.setupLogFilePath != null
				&& this.currentTask != null
				&& this.taskCounter != 0
				&& this.totalNrOfTasks != 0;
	}
	
	/**
	 * Resets the values for the installation progress, i.e. currentTask,
	 * taskCounter and totalNrOfTasks.
	 */
	public void resetInstallationProgress() {
		// Paths, result code, exceptions and the postpone counter are kept.
		// hasInstallationProgress stays false until the task, counter and total are set again.
		this.currentTask = null;
		this.taskCounter = 0;
		this.totalNrOfTasks = 0;
	}

	/**
	 * @return the postponeCounter
	 */
	public int getPostponeCounter() {
		return postponeCounter;
	}

	/**
	 * @param postponeCounter the postponeCounter to set
	 */
	public void setPostponeCounter(int postponeCounter) {
		this.postponeCounter = postponeCounter;
	}

	/**
	 * @return the wasFirstDueDateExpiredMessageDisplayed
	 */
	public boolean wasFirstDueDateExpiredMessageDisplayed() {
		return wasFirstDueDateExpiredMessageDisplayed;
	}

	/**
	 * @param wasFirstDueDateExpiredMessageDisplayed the
	 * 			wasFirstDueDateExpiredMessageDisplayed to set
	 */
	public void setWasFirstDueDateExpiredMessageDisplayed(boolean wasFirstDueDateExpiredMessageDisplayed) {
		this.wasFirstDueDateExpiredMessageDisplayed = wasFirstDueDateExpiredMessageDisplayed;
	}

	/**
	 * @return the taskDataXmlPath
	 */
	public String getTaskDataXmlPath() {
		return taskDataXmlPath;
	}

	/**
	 * @param taskDataXmlPath the taskDataXmlPath to set
	 */
	public void setTaskDataXmlPath(String taskDataXmlPath) {
		this.taskDataXmlPath = taskDataXmlPath;
	}

	/**
	 * @return the setupLogFilePath
	 */
	public String getSetupLogFilePath() {
		return setupLogFilePath;
	}

	/**
	 * @param setupLogFilePath the setupLogFilePath to set
	 */
	public void setSetupLogFilePath(String setupLogFilePath) {
		this.setupLogFilePath = setupLogFilePath;
	}

	/**
	 * @param totalNrOfTasks the totalNrOfTasks to set
	 */
	public void setTotalNrOfTasks(int totalNrOfTasks) {
		this.totalNrOfTasks = totalNrOfTasks;
	}

	/**
	 * @return the currentTask
	 */
	public String getCurrentTask() {
		return currentTask;
	}

	/**
	 * @param currentTask the currentTask to set
	 */
	public void setCurrentTask(String currentTask) {
		this.currentTask = currentTask;
	}

	/**
	 * @return the exceptions
	 */
	public String getExceptions() {
		return exceptions;
	}

	/**
	 * @param exceptions the exceptions to set
	 */
	public void setExceptions(String exceptions) {
		this.exceptions = exceptions;
	}

	/**
	 * @return the taskCounter
	 */
	public int getTaskCounter() {
		return taskCounter;
	}

	/**
	 * @param taskCounter the taskCounter to set
	 */
	public void setTaskCounter(int taskCounter) {
		this.taskCounter = taskCounter;
	}

	/**
	 * @return the totalNrOfTasks
	 */
	public int getTotalNrOfTasks() {
		return totalNrOfTasks;
	}

	/**
	 * @return the resultCode
	 */
	public String getResultCode() {
		return resultCode;
	}

	/**
	 * @param resultCode the resultCode to set
	 */
	public void setResultCode(int resultCode) {
		// Stores the decimal text, so 3010 becomes "3010".
		this.resultCode = String.valueOf(resultCode);
	}

	/**
	 * @param resultCode the resultCode to set
	 */
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Both paths are left out of hashCode and equals, so two statuses that differ only in
		// their paths are equal.
		return Objects.hash(
				currentTask,
				postponeCounter,
				resultCode,
				taskCounter,
				totalNrOfTasks,
				wasFirstDueDateExpiredMessageDisplayed,
				exceptions);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof InstallationStatus other)
				&& (Objects.equals(currentTask, other.currentTask) 
						&& postponeCounter == other.postponeCounter 
						&& Objects.equals(resultCode, other.resultCode) 
						&& taskCounter == other.taskCounter
						&& totalNrOfTasks == other.totalNrOfTasks 
						&& wasFirstDueDateExpiredMessageDisplayed == other.wasFirstDueDateExpiredMessageDisplayed 
						&& Objects.equals(exceptions, other.exceptions));
	}
}
