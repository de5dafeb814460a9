/*
 * Decides whether this device meets one backoffice condition by running a fixed pipeline in
 * isValid. The steps are a raw-text pre-check, parsing into a key/value map via
 * ArgumentsProcessor, a check of that map, and finally the subclass's evaluate. The required keys
 * given to the constructor drive both checks. When they include the operator key, its value must
 * also be one of the listed comparison operators. Every failed step returns false rather than
 * throwing.
 */
package com.dranobex.download.client.conditions.domain;

import static com.dranobex.download.client.conditions.domain.ClientConditionConstants.*;

import com.dranobex.download.client.support.ArgumentsProcessor;
import com.sun.jna.platform.win32.WinReg;

import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public abstract class ClientCondition {
	
	private String[] parameterKeys;
	
	public ClientCondition(String... parameterKeys) {
		this.parameterKeys = parameterKeys;
	}
	
	/**
	 * Final so that the checks before evaluate cannot be skipped; evaluate only ever receives a
	 * non-empty map that holds every required key.
	 */
	public final boolean isValid(String parameters) {
		if(!hasValidParameters(parameters)) {
			return false;
		}
		Map<String, String> paramMap = ArgumentsProcessor.parseParameters(parameters);
		if(!isValidParameterMap(paramMap)) {
			return false;
		}
		return evaluate(paramMap);
	}
	
	/**
	 * The business or domain logic for each ClientCondition is delegated to the concrete implementation of this method.
	 */
	abstract boolean evaluate(Map<String, String> paramMap);
	
	/**
	 * Accepts the short or full root name, matched case-sensitively; anything else, e.g. "hklm",
	 * yields null, which the callers treat as a failed condition.
	 */
	protected WinReg.HKEY convertRootKeyStringToHKEY(String rootKey) {
		WinReg.HKEY result = null;
		switch (rootKey) {
		case "HKCR":
		case "HKEY_CLASSES_ROOT":
			result = WinReg.HKEY_CLASSES_ROOT;
			break;
		case "HKCU":
		case "HKEY_CURRENT_USER":
			result = WinReg.HKEY_CURRENT_USER;
			break;
		case "HKLM":
		case "HKEY_LOCAL_MACHINE":
			result = WinReg.HKEY_LOCAL_MACHINE;
			break;
		case "HKU":
		case "HKEY_USERS":
			result = WinReg.HKEY_USERS;
			break;
		case "HKCC":
		case "HKEY_CURRENT_CONFIG":
			result = WinReg.HKEY_CURRENT_CONFIG;
			break;
		default:
			break;
		}
		return result;
	}
	
	private boolean hasValidParameters(String parameters) {
		// A substring test on the unparsed text, so it only rules out input that lacks a key name
		// entirely; the parsed map is checked again afterwards.
		return StringUtils.isNotBlank(parameters) && Stream.of(parameterKeys).allMatch(p -> StringUtils.contains(parameters, p));
	}
	
	private boolean isValidParameterMap(Map<String, String> paramMap) {
		return !paramMap.isEmpty() && Stream.of(parameterKeys).allMatch(k -> paramMap.containsKey(k)) && hasValidOperatorParam(paramMap);
	}
	
	private boolean hasValidOperatorParam(Map<String, String> paramMap) {
		return Stream.of(parameterKeys).noneMatch(k -> k.equals(CLIENT_CONDITION_OPERATOR_PARAM)) || StringUtils.equalsAny(paramMap.get(CLIENT_CONDITION_OPERATOR_PARAM), CLIENT_CONDITION_VALID_OPERATORS);
	}
}
