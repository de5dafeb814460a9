/*
 * Asks the MSI wrapper for the installed version of a product code. The condition passes when the
 * product is installed, and, if a version is given, only when it matches that version exactly.
 */
package com.dranobex.download.client.conditions.domain;

import static com.dranobex.download.client.conditions.domain.ClientConditionConstants.*;

import com.dranobex.download.client.common.jna.wrappers.MsiWrapper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProductInstalledClientCondition extends ClientCondition {

	private MsiWrapper msiWrapper;

	@Autowired
	public ProductInstalledClientCondition(MsiWrapper msiWrapper) {
		// The version key is optional, so it is not listed as required.
		super(PRODUCT_CODE_PARAM);
		this.msiWrapper = msiWrapper;
	}

	@Override
	boolean evaluate(Map<String, String> paramMap) {
		String productCode = paramMap.get(ClientConditionConstants.PRODUCT_CODE_PARAM);
		String expectedProductVersion = paramMap.get(ClientConditionConstants.PRODUCT_VERSION_PARAM);
		String actualProductVersion = msiWrapper.getInstalledVersion(productCode);
		boolean productInstalled = StringUtils.isNotBlank(actualProductVersion);
		// && binds tighter than ||, giving installed with equal versions, or installed with no
		// expected version. The match is exact text, so expected "1.2" against actual "1.2.0"
		// fails.
		return productInstalled && StringUtils.equals(expectedProductVersion, actualProductVersion) || productInstalled && StringUtils.isBlank(expectedProductVersion);
	}

}
