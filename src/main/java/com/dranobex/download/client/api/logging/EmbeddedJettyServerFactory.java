package com.dranobex.download.client.api.logging;

import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.embeddedserver.jetty.JettyServerFactory;

/**
 * A factory class that creates the embedded {@code Jetty} web server, bound to the local host and logging its requests.
 */
public class EmbeddedJettyServerFactory implements JettyServerFactory {

    private static final Logger logger = LoggerFactory.getLogger(EmbeddedJettyServerFactory.class);

    private int port;

    public EmbeddedJettyServerFactory(int port) {
        this.port = port;
    }

    @Override
    public Server create(int maxThreads, int minThreads, int threadTimeoutMillis) {

        // Non-positive inputs fall back to defaults. For example, create(0, 0, 0) gives a pool of
        // at most 25 and at least 15 threads with a 30000 ms idle timeout, and create(40, -1, 0)
        // keeps 40 and uses 15 and 30000.
        minThreads = minThreads > 0 ? minThreads : 15;
        maxThreads = maxThreads > 0 ? maxThreads : 25;
        threadTimeoutMillis = threadTimeoutMillis > 0 ? threadTimeoutMillis : 30000;

        logger.debug("Starting embedded server - minThreads: {}, maxThreads: {}, threadTimeoutMillis: {}", minThreads, maxThreads, threadTimeoutMillis);
        return create(new QueuedThreadPool(maxThreads, minThreads, threadTimeoutMillis));
    }

    @Override
    public Server create(ThreadPool threadPool) {
        Server server = new Server(threadPool);
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        // Binding to the loopback address means only processes on the same machine can connect.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);

        EmbeddedJettyRequestLogWriter requestLogWriter = new EmbeddedJettyRequestLogWriter();
        // Each entry holds the client address, user, time, request line, status and bytes sent.
        CustomRequestLog requestLog = new CustomRequestLog(requestLogWriter, "%{client}a - %u %t \"%r\" %s %O");
        server.setRequestLog(requestLog);

        return server;
    }
}
