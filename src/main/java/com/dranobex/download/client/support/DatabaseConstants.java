/*
 * Property keys for the datasource driver, URL, username and password, plus the standard Hibernate
 * keys for dialect, schema generation mode and SQL logging.
 */
package com.dranobex.download.client.support;

public final class DatabaseConstants {

	/**
	 * Private, so never instantiated.
	 */
	private DatabaseConstants() {}
	
	public static final String DB_PROPERTY_DRIVER = "database.datasource.driver";
	public static final String DB_PROPERTY_URL = "database.datasource.url";
	public static final String DB_PROPERTY_USER = "database.datasource.username";
	public static final String DB_PROPERTY_PASS = "database.datasource.password";
	public static final String HIBERNATE_PROPERTY_DIALECT = "hibernate.dialect";
	public static final String HIBERNATE_PROPERTY_HBM2DDL = "hibernate.hbm2ddl.auto";
	public static final String HIBERNATE_PROPERTY_SHOWSQL = "hibernate.show_sql";
	
}
