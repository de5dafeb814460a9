package com.dranobex.download.client;

import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.support.JsonSupport;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.stubs.backoffice.BackofficeServer;

import java.io.File;
import java.io.IOException;
import com.dranobex.download.client.support.SpringContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * The service, started once per test JVM as its start command starts it (ClientStartup.main), in
 * the stand-in machine folder that the test build sets up, beside the backoffice stand-in; and
 * calls to its local API.
 */
public final class RunningService {

    public static final String URL = "http://127.0.0.1:8721";

    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    public static final String TOOLSET = "{11111111-1111-4111-8111-111111111111}";
    public static final String CONTENT = "{22222222-2222-4222-8222-222222222222}";

    /** The stand-in machine folder of this test run. */
    public static final Path MACHINE = Path.of(System.getenv("DRANOBEX_MACHINE"));
    /** The backoffice stand-in's data: a copy of its sample data that tests may change. */
    public static final Path BACKOFFICE_DATA = MACHINE.resolve("backoffice-data");
    public static final Path BACKOFFICE_RECORDS = MACHINE.resolve("backoffice-records");
    public static final String BACKOFFICE_URL = "http://127.0.0.1:" + System.getenv("BACKOFFICE_PORT");

    private static boolean started;
    private static BackofficeServer backoffice;
    private static Connection database;

    private RunningService() {
    }

    public static synchronized ConfigurableApplicationContext start() throws Exception {
        if (!started) {
            FileUtils.copyDirectory(new File("stubs/backoffice/data"), BACKOFFICE_DATA.toFile());
            startBackoffice();
            ClientStartup.main(new String[0]);
            // The service opens a new H2 connection for each use, and H2 closes the database when
            // the last one closes; rows written while it closed and reopened were seen to go
            // missing. One connection held for the test JVM keeps the database open.
            database = SpringContext.getInstance().getContext().getBean(DataSource.class).getConnection();
            started = true;
            await(RunningService::isAnswering, 20);
        }
        return SpringContext.getInstance().getContext();
    }

    public static synchronized void startBackoffice() throws Exception {
        backoffice = new BackofficeServer(Integer.parseInt(System.getenv("BACKOFFICE_PORT")), BACKOFFICE_DATA, BACKOFFICE_RECORDS);
        backoffice.start();
    }

    public static synchronized void stopBackoffice() {
        backoffice.stop();
    }

    /** Registers the two sample products of the backoffice data through the local API. */
    public static void registerSampleProducts() throws Exception {
        register(TOOLSET, "DAVIE4 Toolset", "4.0.0");
        register(CONTENT, "DAVIE4 Content", "1.0.0");
    }

    public static HttpResponse<String> register(String productCode, String name, String version) throws Exception {
        return post("/api/1.0/product/register", JsonSupport.convertToJson(
                new Product(productCode, productCode.replace("-1111-4", "-AAAA-4").replace("-2222-4", "-BBBB-4"), name, version, "1033", "WIN32", true)));
    }

    /** Waits up to 30 s for the condition. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        return await(condition, 30);
    }

    public static boolean await(Callable<Boolean> condition, int seconds) throws Exception {
        for (int i = 0; i < seconds * 5; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }

    /**
     * Asks for a refresh until the condition holds (a refresh is skipped while an installation
     * runs, as the service does).
     */
    public static boolean refreshUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 20; i++) {
            get("/api/1.0/application/checkForUpdates");
            for (int j = 0; j < 15; j++) {
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(200);
            }
        }
        return false;
    }

    /** Asks for the installation results until the executor's result has given the update the status. */
    public static boolean awaitResult(String productCode, String id, Status status) throws Exception {
        UpdateRepository updates = bean(UpdateRepository.class);
        return await(() -> {
            get("/api/1.0/installation/checkForResults");
            Thread.sleep(500);
            return updates.findUpdateById(productCode, id).getStatus() == status;
        });
    }

    public static List<String> records(String name) throws IOException {
        Path file = BACKOFFICE_RECORDS.resolve(name + ".jsonl");
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }

    public static <T> T bean(Class<T> type) throws Exception {
        return start().getBean(type);
    }

    public static boolean isAnswering() {
        try {
            return get("/").statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    public static HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(URL + path)).GET());
    }

    public static HttpResponse<String> post(String path, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(URL + path)).POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HTTP_CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Connects to the push socket as the UI does; what the service pushes goes to the frames. */
    public static WebSocketClient connect(BlockingQueue<String> frames) throws Exception {
        WebSocketClient client = new WebSocketClient();
        client.start();
        client.connect(new WebSocketAdapter() {
            @Override
            public void onWebSocketText(String message) {
                frames.add(message);
            }
        }, URI.create("ws://127.0.0.1:8721/api/1.0/notification/push")).get(10, TimeUnit.SECONDS);
        return client;
    }

    public static Map<String, Object> json(HttpResponse<String> response) {
        return JsonSupport.convertJsonToMap(response.body(), String.class, Object.class);
    }
}
