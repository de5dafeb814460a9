/*
 * Compares the free disk space reported by StorageSupport with a threshold given in megabytes,
 * using the requested comparison operator.
 */
package com.dranobex.download.client.conditions.domain;

import static com.dranobex.download.client.conditions.domain.ClientConditionConstants.*;

import com.dranobex.download.client.support.StorageSupport;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiskSpaceClientCondition extends ClientCondition {
	
	private StorageSupport storageSupport;
	
	@Autowired
	public DiskSpaceClientCondition(StorageSupport storageSupport) {
		// Requiring the operator key makes the base class reject unknown operators before evaluate
		// runs.
		super(CLIENT_CONDITION_OPERATOR_PARAM, DISK_SPACE_IN_MB_PARAM);
		this.storageSupport = storageSupport;
	}

	@Override
	boolean evaluate(Map<String, String> paramMap) {
		String diskSpaceInMbParam = paramMap.get(DISK_SPACE_IN_MB_PARAM);
		long expectedDiskSpace = 0;
		// NumberUtils.toLong yields 0 for null or non-numeric text, so "abc" fails just like "0".
		// The following multiply is done in long, e.g. 500 MB becomes 524,288,000 bytes without
		// int overflow.
		if((expectedDiskSpace = NumberUtils.toLong(diskSpaceInMbParam)) == 0) {
			return false;
		}
		// Convert megabytes to bytes for comparing the two values.
		expectedDiskSpace *= 1024 * 1024;
		// The actual free disk space
		long actualDiskSpace = storageSupport.getFreeDiskSpaceInBytes();
		
		// Stays false if the operator matches no case.
		boolean diskSpaceValid = false;
		// check whether the available disk space complies the condition
		switch(paramMap.get(CLIENT_CONDITION_OPERATOR_PARAM)) {
			case ClientConditionConstants.CLIENT_CONDITION_OPERATOR_EQUALS -> {
				diskSpaceValid = actualDiskSpace == expectedDiskSpace;
			}
			case ClientConditionConstants.CLIENT_CONDITION_OPERATOR_SMALLER_THAN -> {
				diskSpaceValid = actualDiskSpace < expectedDiskSpace;
			}
			case ClientConditionConstants.CLIENT_CONDITION_OPERATOR_SMALLER_THAN_OR_EQUAL_TO -> {
				diskSpaceValid = actualDiskSpace <= expectedDiskSpace;
			}
			case ClientConditionConstants.CLIENT_CONDITION_OPERATOR_BIGGER_THAN -> {
				diskSpaceValid = actualDiskSpace > expectedDiskSpace;
			}
			case ClientConditionConstants.CLIENT_CONDITION_OPERATOR_BIGGER_THAN_OR_EQUAL_TO -> {
				diskSpaceValid = actualDiskSpace >= expectedDiskSpace;
			}
			default -> {
				// Operator is not valid
			}
		}
		
		return diskSpaceValid;
	}
}
