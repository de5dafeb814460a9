package com.dranobex.download.client.ui;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Singleton wrapping the Spring Application context
 */
public class SpringUIContext {

	/**
	 * Built when the class is first initialised, which is the first getInstance call. A failure in
	 * the Spring context then surfaces as an ExceptionInInitializerError.
	 */
	private static SpringUIContext instance = new SpringUIContext();
	private ConfigurableApplicationContext context;

	private SpringUIContext() {
		context = new AnnotationConfigApplicationContext(ClientUIConfig.class);
	}
	/**
	 * Gets the Singleton instance
	 * @return The {@link SpringUIContext}
	 */
	public static SpringUIContext getInstance() {
		return instance;
	}
	/**
	 * Gets the Application Context instance
	 * @return The {@link ConfigurableApplicationContext}
	 */
	public ConfigurableApplicationContext getContext() {
		return context;
	}
}
