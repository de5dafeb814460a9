package com.dranobex.download.client;

import com.dranobex.download.client.support.JsonSupport;
import com.dranobex.download.client.support.SpringContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * The service, started once per test JVM as its start command starts it (ClientStartup.main), in
 * the stand-in machine folder that the test build sets up; and calls to its local API.
 */
public final class RunningService {

    public static final String URL = "http://127.0.0.1:8721";

    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    private static boolean started;

    private RunningService() {
    }

    public static synchronized ConfigurableApplicationContext start() throws Exception {
        if (!started) {
            ClientStartup.main(new String[0]);
            started = true;
            for (int i = 0; i < 100 && !isAnswering(); i++) {
                Thread.sleep(200);
            }
        }
        return SpringContext.getInstance().getContext();
    }

    public static <T> T bean(Class<T> type) throws Exception {
        return start().getBean(type);
    }

    private static boolean isAnswering() {
        try {
            return get("/").statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    public static HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(URL + path)).GET());
    }

    /** A GET with a body, as some routes read one. */
    public static HttpResponse<String> getWithBody(String path, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(URL + path)).method("GET", HttpRequest.BodyPublishers.ofString(body)));
    }

    public static HttpResponse<String> post(String path, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(URL + path)).POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HTTP_CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static Map<String, Object> json(HttpResponse<String> response) {
        return JsonSupport.convertJsonToMap(response.body(), String.class, Object.class);
    }
}
