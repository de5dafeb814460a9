package com.dranobex.download.client.api.logging;

import spark.embeddedserver.jetty.EmbeddedJettyFactory;

/**
 * Constructor class for {@link EmbeddedJettyFactory}.
 */
public class EmbeddedJettyFactoryConstructor {

    /**
     * Creates an embedded jetty factory using the specified port.
     * 
     * @param port
     *            Local port of the embedded jetty server.
     * 
     * @return {@link EmbeddedJettyFactory}.
     */
    public EmbeddedJettyFactory create(int port) {
        // The server factory binds the given port on loopback only, and Spark builds its Jetty
        // server through it.
        EmbeddedJettyServerFactory embeddedJettyServerFactory = new EmbeddedJettyServerFactory(port);
        return new EmbeddedJettyFactory(embeddedJettyServerFactory);
    }
}
