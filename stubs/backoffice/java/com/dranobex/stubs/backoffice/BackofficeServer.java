package com.dranobex.stubs.backoffice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the DRANOBEX backoffice REST API and the CDN, on 127.0.0.1. Every answer is computed
 * from its data folder:
 * <ul>
 * <li>GET /api/ping; GET /api/settings (settings.json);</li>
 * <li>POST /api/updates and /api/messages: the items of updates.json and messages.json whose
 * product code is among the request's products; an installer's "file" names a file under cdn/,
 * whose URL, size and checksum (by signatureTypeId) are filled in from the real file;</li>
 * <li>POST /api/device and /api/event: each body is appended to device.jsonl and event.jsonl in the
 * records folder, so a run can read them back (CDN downloads go to cdn.jsonl, with their Range);</li>
 * <li>HEAD and GET /cdn/{file}, with Range. An .xml file is a template: {base} becomes this server's
 * URL, {size:file} and {sha256:file} the size and SHA-256 of a CDN file; an .xml file named in
 * keys.json is served encrypted with that AES-256 key (12-byte nonce, then AES-GCM ciphertext and
 * 128-bit tag), as ECU software metadata is;</li>
 * <li>GET /vsd/sas?file={file}: the SAS URL of a CDN file, for the bearer token of tokens.json.</li>
 * </ul>
 * Usage: BackofficeServer [port] [data folder] [records folder]
 */
public class BackofficeServer {

    private static final Logger logger = LoggerFactory.getLogger(BackofficeServer.class);

    private final ObjectMapper mapper = new ObjectMapper();
    private final Path data;
    private final Path records;
    private final HttpServer server;
    private final String baseUrl;

    public BackofficeServer(int port, Path data, Path records) throws IOException {
        this.data = data;
        this.records = records;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        handle("/api/ping", exchange -> respond(exchange, 200, "pong"));
        handle("/api/settings", exchange -> respond(exchange, 200, Files.readString(data.resolve("settings.json"))));
        handle("/api/updates", exchange -> notifications(exchange, "updates"));
        handle("/api/messages", exchange -> notifications(exchange, "messages"));
        handle("/api/device", exchange -> record(exchange, "device"));
        handle("/api/event", exchange -> record(exchange, "event"));
        handle("/cdn/", this::cdn);
        handle("/vsd/sas", this::sasUrl);
    }

    private void handle(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            logger.info("{} {}", exchange.getRequestMethod(), exchange.getRequestURI());
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                logger.error("Failed to answer " + exchange.getRequestURI(), e);
                respond(exchange, 500, "{}");
            }
        });
    }

    public static void main(String[] args) throws IOException {
        String machine = System.getenv().getOrDefault("DRANOBEX_MACHINE", "/tmp/dranobex-machine");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(System.getenv().getOrDefault("BACKOFFICE_PORT", "8780"));
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/backoffice/data");
        Path records = Path.of(args.length > 2 ? args[2] : machine + "/backoffice-records");
        new BackofficeServer(port, data, records).start();
        logger.info("Backoffice stand-in listening on port {}, data {}, records {}", port, data.toAbsolutePath(), records.toAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void notifications(HttpExchange exchange, String kind) throws IOException {
        JsonNode request = mapper.readTree(exchange.getRequestBody());
        Set<String> productCodes = new HashSet<>();
        request.path("products").forEach(product -> productCodes.add(product.path("code").asText()));
        ArrayNode items = mapper.createArrayNode();
        for (JsonNode item : mapper.readTree(data.resolve(kind + ".json").toFile())) {
            if (productCodes.contains(item.path("product").path("code").asText())) {
                if (item.has("installer")) {
                    fillInstaller((ObjectNode) item.get("installer"));
                }
                items.add(item);
            }
        }
        ObjectNode response = mapper.createObjectNode();
        response.set(kind, items);
        respond(exchange, 200, mapper.writeValueAsString(response));
    }

    /** URL, size and checksum of the installer's CDN file, taken from the file itself. */
    private void fillInstaller(ObjectNode installer) throws IOException {
        if (!installer.has("file")) {
            return;
        }
        String file = installer.remove("file").asText();
        installer.put("downloadUrl", baseUrl + "/cdn/" + file);
        Path path = data.resolve("cdn").resolve(file);
        if (Files.exists(path)) {
            byte[] content = content(path);
            installer.put("fileSize", content.length);
            installer.put("signature", checksum(installer.path("signatureTypeId").asInt(), content));
        }
    }

    private static String checksum(int signatureTypeId, byte[] content) {
        try {
            return switch (signatureTypeId) {
                case 2 -> HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
                case 3 -> HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
                case 4 -> Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(content));
                case 5 -> HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content));
                default -> "";
            };
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void record(HttpExchange exchange, String name) throws IOException {
        record(name, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        respond(exchange, 200, "{}");
    }

    private synchronized void record(String name, String line) throws IOException {
        Files.createDirectories(records);
        Files.writeString(records.resolve(name + ".jsonl"), line.replace('\n', ' ') + "\n", StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
    }

    private void cdn(HttpExchange exchange) throws IOException {
        Path file = data.resolve("cdn").resolve(exchange.getRequestURI().getPath().substring("/cdn/".length())).normalize();
        if (!file.startsWith(data.resolve("cdn")) || !Files.isRegularFile(file)) {
            respond(exchange, 404, "Not found");
            return;
        }
        byte[] content = content(file);
        long size = content.length;
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
        }
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().add("Content-Length", Long.toString(size));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        record("cdn", mapper.createObjectNode().put("file", data.resolve("cdn").relativize(file).toString()).put("range", range).toString());
        if (range != null) {
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        }
        exchange.sendResponseHeaders(range != null ? 206 : 200, size - start);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content, (int) start, (int) (size - start));
        }
    }

    /** A CDN file as served: templates filled in, metadata encrypted. */
    private byte[] content(Path file) throws IOException {
        byte[] content = Files.readAllBytes(file);
        if (!file.toString().endsWith(".xml")) {
            return content;
        }
        Matcher matcher = Pattern.compile("\\{(size|sha256):([^}]+)}").matcher(new String(content, StandardCharsets.UTF_8).replace("{base}", baseUrl));
        StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            byte[] other = Files.readAllBytes(data.resolve("cdn").resolve(matcher.group(2)));
            matcher.appendReplacement(text, matcher.group(1).equals("size") ? Integer.toString(other.length) : checksum(3, other));
        }
        content = matcher.appendTail(text).toString().getBytes(StandardCharsets.UTF_8);
        String name = data.resolve("cdn").relativize(file).toString();
        String key = mapper.readTree(data.resolve("keys.json").toFile()).path(name).asText(null);
        return key == null ? content : encrypt(Base64.getDecoder().decode(key), content);
    }

    private static byte[] encrypt(byte[] key, byte[] content) {
        try {
            byte[] nonce = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(content), 12);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            byte[] encrypted = cipher.doFinal(content);
            byte[] result = Arrays.copyOf(nonce, nonce.length + encrypted.length);
            System.arraycopy(encrypted, 0, result, nonce.length, encrypted.length);
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void sasUrl(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getQuery().replaceFirst("^file=", "");
        JsonNode tokens = mapper.readTree(data.resolve("tokens.json").toFile());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        ObjectNode response = mapper.createObjectNode();
        if (authorization == null || !authorization.equals("Bearer " + tokens.path(file).asText(null))) {
            response.put("errorcode", 401).put("errormessage", "Unauthorized").put("errordescription", "Bearer token not valid for " + file);
            respond(exchange, 401, mapper.writeValueAsString(response));
            return;
        }
        response.put("sasTokenUrl", baseUrl + "/cdn/" + file + "?sig=" + Integer.toHexString(tokens.path(file).asText().hashCode())).put("errorcode", 0);
        respond(exchange, 200, mapper.writeValueAsString(response));
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
