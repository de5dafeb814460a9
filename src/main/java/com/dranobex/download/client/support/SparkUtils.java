/*
 * Helpers for a Spark web server. One registers a Jetty factory with request logging as the
 * embedded server Spark uses, and the others set a JSON content type and an HTTP status on a
 * Response and return the body to send.
 */
package com.dranobex.download.client.support;

import com.dranobex.download.client.api.logging.EmbeddedJettyFactoryConstructor;
import com.dranobex.download.client.common.adapter.dto.ResponseBuilder;

import java.time.LocalDateTime;

import org.springframework.http.HttpStatus;

import spark.Response;
import spark.embeddedserver.EmbeddedServers;
import spark.embeddedserver.jetty.EmbeddedJettyFactory;

public class SparkUtils {

    public static final String APPLICATION_JSON = "application/json";

    /**
     * Registering under the JETTY identifier replaces the factory Spark uses when it creates its
     * server, so it applies to a server created after this call.
     */
    public static void createServerWithRequestLog(int port) {
        EmbeddedJettyFactory factory = createEmbeddedJettyFactoryWithRequestLog(port);
        EmbeddedServers.add(EmbeddedServers.Identifiers.JETTY, factory);
    }

    private static EmbeddedJettyFactory createEmbeddedJettyFactoryWithRequestLog(int port) {
        return new EmbeddedJettyFactoryConstructor().create(port);
    }

    /**
     * Overloads are chosen by the static type of data: a String argument is wrapped with the
     * current timestamp by ResponseBuilder, while a value typed as Object goes to the overload
     * below and is serialized as is.
     */
    public static Object respond(Response response, HttpStatus httpStatus, String data) {
        response.type(APPLICATION_JSON);
        response.status(httpStatus.value());
        return new ResponseBuilder().setTimestamp(LocalDateTime.now()).setData(data).build();
    }

    public static Object respond(Response response, HttpStatus httpStatus, Object data) {
        response.type(APPLICATION_JSON);
        response.status(httpStatus.value());
        return JsonSupport.convertToJson(data);
    }

    public static Object respondWithPrettyJson(Response response, HttpStatus httpStatus, Object data) {
        response.type(APPLICATION_JSON);
        response.status(httpStatus.value());
        return JsonSupport.convertToJsonWithPrettyPrint(data);
    }
}
