// Stand-in for the ad server (config, bidding, report), which is not part of this project. It
// serves stubs/config.json on 127.0.0.1 and prints each request and each report event it receives
// on a line.
package com.velmera.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The three contexts share one flow: read logs the path and body and parses the body as JSON, a
 * handler builds a code, message and data envelope, and answer writes it as JSON.
 */
public class StubAdServer {
    /** Every request and report event received, as printed. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final JsonObject apps;
    private final HttpServer server;

    /**
     * @param port   0 for any free port
     * @param config application id -> the config served to it
     */
    public StubAdServer(int port, String config) throws IOException {
        apps = JsonParser.parseString(Files.readString(Paths.get(config))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config", exchange -> answer(exchange, config(read(exchange))));
        server.createContext("/bidding", exchange -> answer(exchange, bidding(read(exchange))));
        server.createContext("/report", exchange -> {
            for (JsonElement event : read(exchange).getAsJsonArray()) {
                print("report " + event);
            }
            answer(exchange, envelope(200, "ok", null));
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JsonObject config(JsonElement request) {
        JsonElement id = request.getAsJsonObject().get("application_id");
        if (id == null || !apps.has(id.getAsString())) {
            return envelope(404, "unknown application", null);
        }
        return envelope(200, "ok", apps.get(id.getAsString()));
    }

    /**
     * The unit with the highest price x price_scale wins at that price rounded; second_price is
     * the runner-up's price.
     */
    private JsonObject bidding(JsonElement request) {
        List<JsonObject> units = new ArrayList<>();
        JsonArray sent = request.getAsJsonObject().getAsJsonArray("units");
        for (JsonElement unit : sent == null ? new JsonArray() : sent) {
            units.add(unit.getAsJsonObject());
        }
        if (units.isEmpty()) {
            return envelope(404, "no units", null);
        }
        // With prices 10 and 8 and scales 1.5 and 1, the scaled values are 15 and 8, so the first
        // unit wins with price 15, origin_price 10 and second_price 8.
        units.sort(Comparator.comparingDouble(StubAdServer::scaled).reversed());
        JsonObject won = units.get(0).deepCopy();
        won.addProperty("origin_price", units.get(0).get("price").getAsDouble());
        won.addProperty("price", Math.round(scaled(units.get(0))));
        won.addProperty("second_price", units.size() > 1 ? units.get(1).get("price").getAsDouble() : 0);
        JsonObject data = new JsonObject();
        data.add("winning_ad", won);
        return envelope(200, "ok", data);
    }

    private static double scaled(JsonObject unit) {
        return unit.get("price").getAsDouble() * unit.get("price_scale").getAsDouble();
    }

    private static JsonObject envelope(int code, String message, JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        body.add("data", data);
        return body;
    }

    private void print(String line) {
        received.add(line);
        System.out.println("server " + line);
    }

    private JsonElement read(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!exchange.getRequestURI().getPath().equals("/report")) {
            print(exchange.getRequestURI().getPath().substring(1) + " " + body);
        }
        return JsonParser.parseString(body);
    }

    private static void answer(HttpExchange exchange, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Usage: StubAdServer PORT CONFIG_FILE; prints the port it listens on, then serves until killed.
     */
    public static void main(String[] args) throws IOException {
        StubAdServer server = new StubAdServer(Integer.parseInt(args[0]), args[1]);
        // main returns at once, but HttpServer's non-daemon dispatcher thread keeps the process
        // serving.
        System.out.println("stub ad server listening on " + server.getPort());
    }
}
