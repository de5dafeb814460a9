/*
 * Holds the string vocabulary shared by the conditions: backoffice condition names, the parameter
 * keys each condition requires or reads, and the comparison operators that conditions with an
 * operator key accept.
 */
package com.dranobex.download.client.conditions.domain;

public final class ClientConditionConstants {

	private ClientConditionConstants() {
		// Prevent instance creation
	}

	// Possible backoffice ClientCondition names
	public static final String DISK_SPACE = "DISK_SPACE";
	public static final String FILE_EXISTS = "FILE_EXISTS";
	public static final String FILE_DOES_NOT_EXIST = "FILE_DOES_NOT_EXIST";
	public static final String PRODUCT_INSTALLED = "PRODUCT_INSTALLED";
	public static final String PRODUCT_NOT_INSTALLED = "PRODUCT_NOT_INSTALLED";
	public static final String REGISTRY_KEY_DOES_NOT_EXIST = "REGISTRY_KEY_DOES_NOT_EXIST";
	public static final String REGISTRY_KEY_EXISTS = "REGISTRY_KEY_EXISTS";
	public static final String REGISTRY_KEY_HAS_VALUE = "REGISTRY_KEY_HAS_VALUE";
	public static final String WIN_ARCH = "WIN_ARCH";
	public static final String WIN_VERSION = "WIN_VERSION";

	// Windows argument prefix
	public static final String ARGUMENT_PREFIX = "--";

	// Fields for DISK_SPACE
	public static final String DISK_SPACE_IN_MB_PARAM = "diskSpaceInMb";

	// Fields for FILE_EXISTS and FILE_DOES_NOT_EXIST
	public static final String FILE_PATH_PARAM = "filePath";

	// Fields for PRODUCT_INSTALLED and PRODUCT_NOT_INSTALLED
	public static final String PRODUCT_CODE_PARAM = "productCode";
	/**
	 * Same text as WIN_VERSION_PARAM; each condition reads "version" from its own parameter map.
	 * For products this key is optional and is not among the required keys.
	 */
	public static final String PRODUCT_VERSION_PARAM = "version";
	public static final String PRODUCT_ATTRIBUTE_VERSION = "VersionString";

	// Fields on REGISTRY_KEY_*
	public static final String REGISTRY_KEY_PARAM = "key";
	/**
	 * Both value keys are required, together with the key path, by the registry value check.
	 */
	public static final String REGISTRY_VALUE_NAME_PARAM = "valueName";
	public static final String REGISTRY_VALUE_DATA_PARAM = "valueData";

	// Fields on WIN_ARCH
	public static final String WIN_ARCH_PARAM = "arch";
	/**
	 * The architecture check accepts only these two exact values, and any other arch text fails.
	 */
	public static final String WIN_ARCH_32 = "32";
	public static final String WIN_ARCH_64 = "64";

	// Fields on WIN_VERSION
	public static final String WIN_VERSION_PARAM = "version";

	// Fields to compare numbers and versions
	public static final String CLIENT_CONDITION_OPERATOR_PARAM = "operator";
	/**
	 * Operators are compared as exact strings, so "==" or " < " with spaces match none of them.
	 */
	public static final String CLIENT_CONDITION_OPERATOR_SMALLER_THAN = "<";
	public static final String CLIENT_CONDITION_OPERATOR_SMALLER_THAN_OR_EQUAL_TO = "<=";
	public static final String CLIENT_CONDITION_OPERATOR_EQUALS = "=";
	public static final String CLIENT_CONDITION_OPERATOR_BIGGER_THAN_OR_EQUAL_TO = ">=";
	public static final String CLIENT_CONDITION_OPERATOR_BIGGER_THAN = ">";

	/**
	 * The operator key's value must equal one of these before evaluate runs, so the operator
	 * switches in the subclasses normally hit a real case.
	 */
	public static final String[] CLIENT_CONDITION_VALID_OPERATORS = {
			CLIENT_CONDITION_OPERATOR_SMALLER_THAN,
			CLIENT_CONDITION_OPERATOR_SMALLER_THAN_OR_EQUAL_TO,
			CLIENT_CONDITION_OPERATOR_EQUALS,
			CLIENT_CONDITION_OPERATOR_BIGGER_THAN_OR_EQUAL_TO,
			CLIENT_CONDITION_OPERATOR_BIGGER_THAN };

}
