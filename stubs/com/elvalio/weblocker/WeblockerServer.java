/*
 * STAND-IN for the weblocker cloud server (account registration and cloud sync), which is not
 * here. A small in-memory program on the JDK's com.sun.net.httpserver:
 *   POST /register {"username","email"}    -> {"accountId"}: the id held for that username, or a
 *                                             new one (sign-in without a password)
 *   PUT  /accounts/<accountId>/<document>  -> keeps the JSON object sent, and returns it
 *   GET  /accounts/<accountId>/<document>  -> the JSON object kept
 * An unknown account id gets 401 (the session is unknown), a document never sent 404.
 * Nothing is written to disk: a restarted server knows no account.
 * Run by hand: java -cp <classes>:<gson.jar> com.elvalio.weblocker.WeblockerServer [port]
 */
package com.elvalio.weblocker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WeblockerServer {

    private final HttpServer server;
    // username -> account id
    private final Map<String, String> accountIds = new ConcurrentHashMap<String, String>();
    // account id -> (document name -> JSON text)
    private final Map<String, Map<String, String>> documents = new ConcurrentHashMap<String, Map<String, String>>();

    private WeblockerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on the port (0 = a free port).
     */
    public static WeblockerServer start(int port) {
        try {
            WeblockerServer weblocker = new WeblockerServer(port);
            weblocker.server.start();
            return weblocker;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the weblocker server on port " + port, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The underlying server, where a caller may add a handler of its own for a path.
     */
    public HttpServer getHttpServer() {
        return server;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WeblockerServer weblocker = start(port);
        System.out.println("weblocker server stand-in listening on http://localhost:" + weblocker.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] parts = exchange.getRequestURI().getPath().split("/");
            if (parts.length == 2 && parts[1].equals("register") && method.equals("POST")) {
                JsonObject body = readObject(exchange);
                if (body == null || !body.has("username")) {
                    reply(exchange, 400, error("username required"));
                    return;
                }
                String accountId = accountIds.computeIfAbsent(body.get("username").getAsString(),
                        name -> UUID.randomUUID().toString());
                documents.putIfAbsent(accountId, new ConcurrentHashMap<String, String>());
                JsonObject answer = new JsonObject();
                answer.addProperty("accountId", accountId);
                reply(exchange, 200, answer.toString());
            } else if (parts.length == 4 && parts[1].equals("accounts") && !parts[3].isEmpty()) {
                Map<String, String> accountDocuments = documents.get(parts[2]);
                if (accountDocuments == null) {
                    reply(exchange, 401, error("unknown account"));
                } else if (method.equals("GET")) {
                    String document = accountDocuments.get(parts[3]);
                    if (document == null) {
                        reply(exchange, 404, error("no such document"));
                    } else {
                        reply(exchange, 200, document);
                    }
                } else if (method.equals("PUT")) {
                    JsonObject body = readObject(exchange);
                    if (body == null) {
                        reply(exchange, 400, error("a JSON object is required"));
                        return;
                    }
                    accountDocuments.put(parts[3], body.toString());
                    reply(exchange, 200, body.toString());
                } else {
                    reply(exchange, 405, error("method not allowed"));
                }
            } else {
                reply(exchange, 404, error("not found"));
            }
        } finally {
            exchange.close();
        }
    }

    private static JsonObject readObject(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        try {
            JsonElement element = JsonParser.parseString(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private static String error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return answer.toString();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
