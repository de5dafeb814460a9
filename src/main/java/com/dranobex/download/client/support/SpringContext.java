/*
 * Eager singleton that holds the application context. Loading the class builds the instance, which
 * creates an AnnotationConfigApplicationContext from ClientConfig and ClientConfigScheduling, so
 * every getInstance call shares that one context.
 */
package com.dranobex.download.client.support;

import com.dranobex.download.client.ClientConfig;
import com.dranobex.download.client.ClientConfigScheduling;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class SpringContext {

	private static SpringContext instance = new SpringContext();

	private ConfigurableApplicationContext context;

	private SpringContext() {
		context = new AnnotationConfigApplicationContext(ClientConfig.class, ClientConfigScheduling.class);
	}

	public static SpringContext getInstance() {
		return instance;
	}

	public ConfigurableApplicationContext getContext() {
		return context;
	}

}
