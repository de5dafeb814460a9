/*
 * JAXB binding for a DiagnosticContentTypes element whose repeated Content children are collected
 * as a list of strings.
 */
package com.dranobex.download.client.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "DiagnosticContentTypes")
public class DiagnosticContent {

	private List<String> diagnosticContentTypes;

	public List<String> getDiagnosticContentTypes() {
		// Created lazily, so callers never get null, even when the XML had no Content elements.
		if (diagnosticContentTypes == null) {
			diagnosticContentTypes = new ArrayList<>();
		}

		return diagnosticContentTypes;
	}

	@XmlElement(name = "Content")
	public void setDiagnosticContentTypes(List<String> diagnosticContentTypes) {
		// A null argument is ignored and any existing list is kept.
		if (diagnosticContentTypes != null) {
			this.diagnosticContentTypes = diagnosticContentTypes;
		}
	}

	@Override
	public String toString() {
		return "DiagnosticContent [diagnosticContentTypes=" + diagnosticContentTypes + "]";
	}
}
