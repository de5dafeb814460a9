/*
 * Checks whether a file or directory exists at a configured path. Windows variables in the path
 * are first expanded by ReplaceWindowsVariables, and the result is resolved to an absolute path.
 */
package com.dranobex.download.client.conditions.domain;

import static com.dranobex.download.client.conditions.domain.ClientConditionConstants.*;

import com.dranobex.download.client.support.ReplaceWindowsVariables;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileExistsClientCondition extends ClientCondition {

	private static final Logger logger = LoggerFactory.getLogger(FileExistsClientCondition.class);

	@Autowired
	public FileExistsClientCondition() {
		// Only filePath is required and no operator is involved.
		super(FILE_PATH_PARAM);
	}

	@Override
	boolean evaluate(Map<String, String> paramMap) {
		String filePath = paramMap.get(ClientConditionConstants.FILE_PATH_PARAM);
		// The base checks ensure the key is present but not that its value is non-blank, so a
		// blank path is refused here.
		if(StringUtils.isBlank(filePath)) {
			return false;
		}
		Path pathToCheck = null;
		// A path the platform rejects is logged and leaves pathToCheck null, which yields false
		// rather than an exception.
		try {
			pathToCheck = Paths.get(ReplaceWindowsVariables.replaceWindowsVariables(filePath)).toAbsolutePath();
		} catch(InvalidPathException e) {
			logger.error("Exception occured while evaluating FileExistsClientCondition", e);
		}
		// File.exists is also true for a directory.
		boolean fileExist = pathToCheck != null && pathToCheck.toFile().exists();
		logger.debug("File exist: {}", fileExist);
		return fileExist;
	}
	
}
