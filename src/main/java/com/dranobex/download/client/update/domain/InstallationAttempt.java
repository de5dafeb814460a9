/*
 * Persists one try at installing an Update as a JPA row, recording start and end times, the last
 * task reached, exception text, a result code and an outcome. Identity is a random UUID string
 * assigned when the object is built, and equality and hashing use only that id; compareTo orders
 * attempts by start time, newest first.
 */
package com.dranobex.download.client.update.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

@Entity
@Table(name = "installationattempt")
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstallationAttempt implements Comparable<InstallationAttempt> {

	/**
	 * Set on construction, so a new attempt has an id before it is saved; it is kept out of JSON,
	 * and unknown JSON fields are ignored on input.
	 */
	@Id
	@JsonIgnore
	private String id = UUID.randomUUID().toString();
	
	/**
	 * Joins on three columns together, matching Update's id, version and productcode; excluded
	 * from JSON so serializing an attempt does not pull in its Update.
	 */
	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "updateid", referencedColumnName = "id"),
			@JoinColumn(name = "version", referencedColumnName = "version"),
			@JoinColumn(name = "productcode", referencedColumnName = "productcode") })	
	@JsonIgnore
	private Update update;
	
	private LocalDateTime startTimestamp;
	private LocalDateTime endTimestamp;
	private String lastAttemptedTask;
	private String exceptions;
	private String resultCode;
	/**
	 * Stored as the constant's name, so renaming an InstallationAttemptResult constant breaks the
	 * match with rows already saved.
	 */
	@Enumerated(EnumType.STRING)
	private InstallationAttemptResult result;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public Update getUpdate() {
		return update;
	}

	public void setUpdate(Update update) {
		this.update = update;
	}
	
	public LocalDateTime getStartTimestamp() {
		return startTimestamp;
	}
	
	public void setStartTimestamp(LocalDateTime startTimestamp) {
		this.startTimestamp = startTimestamp;
	}
	
	public LocalDateTime getEndTimestamp() {
		return endTimestamp;
	}
	
	public void setEndTimestamp(LocalDateTime endTimestamp) {
		this.endTimestamp = endTimestamp;
	}
	
	public String getLastAttemptedTask() {
		return lastAttemptedTask;
	}
	
	public void setLastAttemptedTask(String lastAttemptedTask) {
		this.lastAttemptedTask = lastAttemptedTask;
	}
	
	public String getExceptions() {
		return exceptions;
	}

	public void setExceptions(String exceptions) {
		this.exceptions = exceptions;
	}
	
	public String getResultCode() {
		return resultCode;
	}
	
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public InstallationAttemptResult getResult() {
		return result;
	}

	public void setResult(InstallationAttemptResult result) {
		this.result = result;
	}
	
	@Override
	public int hashCode() {
		// By id alone, as equals is.
		return Objects.hash(id);
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof InstallationAttempt other &&
				Objects.equals(id, other.id);
	}

	@Override
	public int compareTo(InstallationAttempt i) {
		// Compares the other attempt's start to this one's, reversing natural order: attempts
		// started at 10:00 and 11:00 sort with 11:00 first. A null startTimestamp on either side
		// throws NullPointerException.
		return i.startTimestamp.compareTo(startTimestamp);
	}

	@Override
	public String toString() {
		// Shows only the update's id, or null when no update is linked.
		return "InstallationAttempt [id=" + id 
				+ ", update.id=" + (update == null ? null : update.getId()) 
				+ ", startTimestamp=" + startTimestamp
				+ ", endTimestamp=" + endTimestamp 
				+ ", lastAttemptedTask=" + lastAttemptedTask 
				+ ", exceptions=" + exceptions
				+ ", resultCode=" + resultCode 
				+ ", result=" + result + "]";
	}	
}
