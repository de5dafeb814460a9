/*
 * Compares the reported Windows version with an expected dotted version using the requested
 * operator. Both sides are wrapped in Maven's ComparableVersion. The component count of the
 * expected version is passed to the Kernel32 wrapper when it is asked for the actual version.
 */
package com.dranobex.download.client.conditions.domain;

import static com.dranobex.download.client.conditions.domain.ClientConditionConstants.*;

import com.dranobex.download.client.common.jna.wrappers.Kernel32Wrapper;

import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WindowsVersionClientCondition extends ClientCondition {

	private Kernel32Wrapper kernel32Wrapper;
	
	@Autowired
	public WindowsVersionClientCondition(Kernel32Wrapper kernel32Wrapper) {
		// Requiring the operator key lets the base class reject unknown operators before evaluate
		// runs.
		super(ClientConditionConstants.CLIENT_CONDITION_OPERATOR_PARAM, ClientConditionConstants.WIN_VERSION_PARAM);
		this.kernel32Wrapper = kernel32Wrapper;
	}

	@Override
	boolean evaluate(Map<String, String> paramMap) {
		String expected = paramMap.get(WIN_VERSION_PARAM);
		// StringUtils.split drops empty tokens, so "10..0" becomes ["10","0"] and passes. "10.0b"
		// fails the digit test, and an empty value gives no parts.
		String[] versionComponents = StringUtils.split(expected, ".");
		if(versionComponents.length == 0 || !Stream.of(versionComponents).allMatch(v -> StringUtils.isNumeric(v))) {
			return false;
		}
		
		// The wrapper receives the number of expected components, e.g. 2 for "10.0" and 3 for
		// "10.0.19045".
		ComparableVersion actualVersion = new ComparableVersion(kernel32Wrapper.getWindowsVersion(versionComponents.length));
		// ComparableVersion compares part by part numerically, so "10.10" is greater than "10.9"
		// and "10.0" is greater than "6.3".
		ComparableVersion expectedVersion = new ComparableVersion(expected);
		
		// Stays false if the operator matches no case.
		boolean validVersion = false;
		switch(paramMap.get(CLIENT_CONDITION_OPERATOR_PARAM)) {
			case CLIENT_CONDITION_OPERATOR_EQUALS -> {
				validVersion = actualVersion.compareTo(expectedVersion)==0;
			}
			case CLIENT_CONDITION_OPERATOR_SMALLER_THAN -> {
				validVersion = actualVersion.compareTo(expectedVersion)<0;
			}
			case CLIENT_CONDITION_OPERATOR_SMALLER_THAN_OR_EQUAL_TO -> {
				validVersion = actualVersion.compareTo(expectedVersion)<=0;
			}
			case CLIENT_CONDITION_OPERATOR_BIGGER_THAN -> {
				validVersion = actualVersion.compareTo(expectedVersion)>0;
			}
			case CLIENT_CONDITION_OPERATOR_BIGGER_THAN_OR_EQUAL_TO -> {
				validVersion = actualVersion.compareTo(expectedVersion)>=0;
			}
			default -> {
				// Operator is invalid, nothing to do
			}
		}
		
		return validVersion;
	}

}
