/*
 * Wraps one shared JDK HttpClient in static helpers for blocking GET and JSON POST requests that
 * return the body as a string, or the whole response when the caller needs the status code.
 * sendPostRequest delegates to sendPostRequestAndGetResponse, so both POST paths build the same
 * request.
 */
package com.dranobex.download.client.common.application;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Plain HTTP calls from the UI and the settings to the local service.
 */
public final class HttpClientUtil {

    /**
     * Created once and reused by every call; a JDK HttpClient is immutable and can send many
     * requests.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    private HttpClientUtil() {
    }

    public static String sendGetRequest(String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).GET().build();
        // The body is returned whatever the status code, so a 404 or 500 answer is not an
        // exception here; IOException comes only from the transport.
        return HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    public static String sendPostRequest(String url, String json) throws IOException, InterruptedException {
        return sendPostRequestAndGetResponse(url, json).body();
    }

    public static HttpResponse<String> sendPostRequestAndGetResponse(String url, String json)
            throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build();
        return HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }
}
