/*
 * Passes when a registry key, written as root name, backslash and subkey path, exists under one of
 * the known roots.
 */
package com.dranobex.download.client.conditions.domain;

import static com.dranobex.download.client.conditions.domain.ClientConditionConstants.*;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RegistryKeyExistsClientCondition extends ClientCondition {

	@Autowired
	public RegistryKeyExistsClientCondition() {
		super(REGISTRY_KEY_PARAM);
	}

	@Override
	boolean evaluate(Map<String, String> paramMap) {
		// Splits at the first backslash only, so "HKLM\SOFTWARE\Foo" gives root "HKLM" and subkey
		// "SOFTWARE\Foo". A bare "HKLM" gives one part and fails.
		String[] splitParameters = StringUtils.split(paramMap.get(REGISTRY_KEY_PARAM), "\\", 2);
		if(splitParameters.length < 2) {
			return false;
		}
		WinReg.HKEY rootKey = convertRootKeyStringToHKEY(splitParameters[0]);
		if(rootKey == null) {
			return false;
		}
		return Advapi32Util.registryKeyExists(rootKey, splitParameters[1]);
	}
	
}
