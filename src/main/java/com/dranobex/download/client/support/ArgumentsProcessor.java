/*
 * Turns a command-line style string into a name-to-value map by splitting on
 * ClientConditionConstants.ARGUMENT_PREFIX, then at each piece's first whitespace.
 */
package com.dranobex.download.client.support;

import com.dranobex.download.client.conditions.domain.ClientConditionConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public final class ArgumentsProcessor {
	
	private ArgumentsProcessor() {
	}

	public static Map<String, String> parseParameters(String parameters) {
		Map<String, String> paramMap = new HashMap<>();
		if(StringUtils.isNotBlank(parameters) && parameters.indexOf(ClientConditionConstants.ARGUMENT_PREFIX) != -1) {
			Stream.of(StringUtils.splitByWholeSeparator(parameters, ClientConditionConstants.ARGUMENT_PREFIX))
				.forEach(p -> {
					// Text before the first prefix is a piece too. With prefix P, "a b P x y z"
					// yields {a=b, x=y z}. A valueless piece is dropped, and a repeated name keeps
					// its last value.
					String[] split = StringUtils.split(p, null, 2);	// split by any whitespace, max size 2
					if(split.length >= 2) {
						paramMap.put(split[0].trim(), split[1].trim());
					}
				});
		}
		return paramMap;
	}

}
