/*
 * Writes each Jetty request-log line through the slf4j logger named ServerLogger and tags it with
 * an id that is fixed when the writer is created.
 */
package com.dranobex.download.client.api.logging;

import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.IdentificationSupport;

import java.io.IOException;

import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Writes the traffic logs for the embedded jetty component.
 */
public class EmbeddedJettyRequestLogWriter extends AbstractLifeCycle implements RequestLog.Writer {

    private static Logger logger = LoggerFactory.getLogger("ServerLogger");

    private String logId = IdentificationSupport.getId();

    public void write(String requestEntry) throws IOException {
        // MDC is per thread and requests are logged on pool threads, so the id is set again before
        // every entry.
        MDC.put(ApplicationConstants.TASK_ID, logId);
        logger.info(requestEntry);
    }
}
