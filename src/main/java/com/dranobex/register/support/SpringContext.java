/*
 * Builds one Spring application context from RegisterConfig and hands it out through a static
 * accessor.
 */
package com.dranobex.register.support;

import com.dranobex.register.config.RegisterConfig;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Class responsible to instantiate Spring
 */
public class SpringContext {

    /**
     * Created when the class is initialized, so the context and its beans start on first use; a
     * failure there surfaces as an initialization error.
     */
    private static SpringContext instance = new SpringContext();

    private ConfigurableApplicationContext context;

    private SpringContext() {
        context = new AnnotationConfigApplicationContext(RegisterConfig.class);
    }

    public static SpringContext getInstance() {
        return SpringContext.instance;
    }

    public ConfigurableApplicationContext getContext() {
        return context;
    }
}
