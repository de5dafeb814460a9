/*
 * String constants for the register tool: command and flag names matched against the command line,
 * file and path names, a GUID pattern and two fixed product codes.
 */
package com.dranobex.register.product;

public final class RegisterConstants {
	
	private RegisterConstants() {}

	public static final String PRODUCT_CONFIG_FILE_NAME = "productconfig.xml";
	public static final String DATABASE_PATH = "\\PACCAR Inc\\DranobexDownloadClient\\database\\";

	public static final String COMMAND_REGISTER = "-register";
	public static final String COMMAND_UNREGISTER = "-unregister";
	public static final String COMMAND_HELP = "/?";
	public static final String ARGUMENT_CODE = "/c";
	public static final String ARGUMENT_UPGRADE_CODE = "/uc";
	public static final String ARGUMENT_VERSION = "/v";
	public static final String ARGUMENT_LANGUAGE = "/l";
	public static final String ARGUMENT_PLATFORM= "/p";
	public static final String ARGUMENT_SERVERS = "/s";
	
	/**
	 * Matches a bare GUID of 8-4-4-4-12 lowercase hex digits with optional hyphens, a version
	 * digit 1 to 5 and a variant digit 8, 9, a or b; braces and uppercase do not match.
	 */
	public static final String GUID_PATTERN = "[0-9a-f]{8}-?[0-9a-f]{4}-?[1-5][0-9a-f]{3}-?[89ab][0-9a-f]{3}-?[0-9a-f]{12}";

	public static final String PRODUCT_CODE_CUSTOM_PROFILE = "{F6DF693B-3147-FED1-ECA9-0EDEF9DF393C}";
	public static final String PRODUCT_CODE_SPECIAL_MESSAGE = "{D4023F85-FB7A-928D-EAF4-7C903D32D12A}";
}
