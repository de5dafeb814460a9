/*
 * Binds a DavieManifest XML document through JAXB via the annotated getters: a version attribute,
 * one TaskData element and a Files wrapper of File elements, each a DavieFile. isValid combines
 * the checks of those parts, and getFiles creates an empty list on first use so callers never see
 * null.
 */
package com.dranobex.download.client.update.domain;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "DavieManifest")
public class DavieManifest {
	private String version;
	private DavieFile taskData;
	private Collection<DavieFile> files;

	public DavieManifest() {
	}

	public DavieManifest(String version, DavieFile taskData, Collection<DavieFile> files) {
		this.version = version;
		this.taskData = taskData;
		this.files = files;
	}

	/**
	 * True only when version has non-whitespace text, taskData exists and passes its own check,
	 * and every file passes; a manifest with no files still counts as valid.
	 */
	public boolean isValid() {
		return StringUtils.isNotBlank(version)
				&& taskData != null
				&& taskData.isValid()
				&& getFiles().parallelStream().allMatch(f -> f.isValid());
	}

	@XmlAttribute
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlElement(name = "TaskData")
	public DavieFile getTaskData() {
		return taskData;
	}

	public void setTaskData(DavieFile taskData) {
		this.taskData = taskData;
	}

	@XmlElementWrapper(name = "Files")
	@XmlElement(name = "File")
	public Collection<DavieFile> getFiles() {
		// A document without a Files wrapper still yields a usable, empty collection here.
		if (files == null) {
			files = new ArrayList<>();
		}
		return files;
	}

	public void setFiles(Collection<DavieFile> files) {
		this.files = files;
	}

	@Override
	public int hashCode() {
		// Uses the raw files field, so until getFiles runs, a manifest whose files is null does
		// not equal one holding an empty list.
		return Objects.hash(files, taskData, version);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DavieManifest other = (DavieManifest) obj;
		return Objects.equals(files, other.files) && Objects.equals(taskData, other.taskData)
				&& Objects.equals(version, other.version);
	}

	@Override
	public String toString() {
		return "DavieManifest [version=" + version 
				+ ", taskData=" + taskData 
				+ ", files size=" + getFiles().size() 
				+ ", isValid=" + isValid() + "]";
	}
}
