/*
 * Passes when a named value under a registry key, written as root\subkey, holds exactly the
 * expected data once turned into text.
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
public class RegistryKeyHasValueClientCondition extends ClientCondition {

	@Autowired
	public RegistryKeyHasValueClientCondition() {
		// Key path, value name and expected data are all required.
		super(REGISTRY_KEY_PARAM, REGISTRY_VALUE_NAME_PARAM, REGISTRY_VALUE_DATA_PARAM);
	}

	@Override
	boolean evaluate(Map<String, String> paramMap) {
		// Same first-backslash split as the key-exists check, e.g. "HKCU\Software\App" gives
		// "HKCU" and "Software\App".
		String[] splitKey = StringUtils.split(paramMap.get(REGISTRY_KEY_PARAM), "\\", 2);
		if(splitKey.length < 2) {
			return false;
		}
		WinReg.HKEY rootKey = convertRootKeyStringToHKEY(splitKey[0]);
		if(rootKey == null) {
			return false;
		}
		String valueName = paramMap.get(REGISTRY_VALUE_NAME_PARAM);
		String expectedValueData = paramMap.get(REGISTRY_VALUE_DATA_PARAM);
		Object actualValueObject = Advapi32Util.registryGetValue(rootKey, splitKey[1], valueName);
		// Binary data is decoded with the platform default charset. Other types compare via
		// toString, e.g. a DWORD read as Integer 1 matches "1".
		if(actualValueObject instanceof byte[]) {
			actualValueObject = new String((byte[]) actualValueObject);
		}
		// A null result fails, and the comparison is exact and case-sensitive.
		return actualValueObject != null && StringUtils.equals(expectedValueData, actualValueObject.toString());
	}

}
