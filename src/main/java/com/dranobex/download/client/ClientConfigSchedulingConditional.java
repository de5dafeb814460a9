/*
 * Spring condition that enables ClientConfigScheduling only when
 * com.dranobex.download.client.scheduling.enabled is exactly "true"; a missing property counts as
 * "false", and values such as "TRUE" or " true" do not match.
 */
package com.dranobex.download.client;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class ClientConfigSchedulingConditional implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        
        return context.getEnvironment()
            .getProperty("com.dranobex.download.client.scheduling.enabled", "false")
            .equals("true");
    }
}
