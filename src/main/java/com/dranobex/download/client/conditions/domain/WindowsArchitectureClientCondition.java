/*
 * Compares the expected architecture "32" or "64" with whether the Kernel32 wrapper reports 64-bit
 * Windows.
 */
package com.dranobex.download.client.conditions.domain;

import static com.dranobex.download.client.conditions.domain.ClientConditionConstants.*;

import com.dranobex.download.client.common.jna.wrappers.Kernel32Wrapper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WindowsArchitectureClientCondition extends ClientCondition {

	private Kernel32Wrapper kernel32Wrapper;
	
	@Autowired
	public WindowsArchitectureClientCondition(Kernel32Wrapper kernel32Wrapper) {
		super(WIN_ARCH_PARAM);
		this.kernel32Wrapper = kernel32Wrapper;
	}

	@Override
	boolean evaluate(Map<String, String> paramMap) {
		String expectedArch = paramMap.get(WIN_ARCH_PARAM);
		// Rejects any text other than exactly "32" or "64", e.g. "x64" or "64bit".
		if(!StringUtils.equalsAny(expectedArch, WIN_ARCH_32, WIN_ARCH_64)) {
			return false;
		}
		// 64-bit Windows matches "64", anything else "32".
		boolean is64BitWindows = kernel32Wrapper.is64BitWindows();
		// True only for the pairs 32-bit with "32" and 64-bit with "64".
		return !is64BitWindows && expectedArch.equals(WIN_ARCH_32) || is64BitWindows && expectedArch.equals(WIN_ARCH_64);
	}
}
