// Stand-in for the project's backend server and its object storage, which can't be had here.
// JDK classes only. It holds the one project of a seed file (stubs/seed.properties) and keeps every
// change the app sends; a value read back is the value last stored. Uploaded files are kept in
// memory and served back under /files/. Start it on this machine with:
//   java stubs/test/com/lorrabex/scan/stubs/BackendStub.java stubs/seed.properties 8765
package com.lorrabex.scan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each request goes through the synchronized handle, which merges query parameters with a
 * form-encoded body, then routes by path: file reads, object-store writes and music uploads need
 * no project, while every other path is answered by project only when modelUid equals the seed's
 * uid. A null result becomes a 404 carrying "not found", byte arrays go out raw, and maps and
 * lists are turned into JSON by the recursive json method. The categories route builds each
 * category's tags from a seed value of the form name:tag1,tag2 and marks a tag selected when it
 * appears in the saved tags.
 */
public class BackendStub {
    /** The project's fields, by the names the app sends and reads. */
    public final Properties values = new Properties();
    /** Stored files by name, and stored objects by their key. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final String baseUrl;
    private final HttpServer server;
    private long nextMusicUid = 100;

    public BackendStub(String seedPath, int port) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(seedPath), StandardCharsets.UTF_8)) {
            values.load(reader);
        }
        baseUrl = "http://127.0.0.1:" + port + "/";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new BackendStub(args[0], Integer.parseInt(args[1]));
        System.out.println("backend stand-in listening on 127.0.0.1:" + args[1]);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
        }
        Object out;
        if (path.startsWith("files/")) {
            out = files.get(path.substring("files/".length()));
        } else if (path.equals("oss")) {
            files.put(params.get("key"), body);
            out = new HashMap<>();
        } else if (path.equals("music/upload")) {
            long uid = nextMusicUid++;
            String name = "music" + uid + "-" + params.get("name");
            files.put(name, body);
            values.setProperty("music." + uid, params.get("name"));
            out = Map.of("uid", uid, "name", params.get("name"), "url", baseUrl + "files/" + name);
        } else if (values.getProperty("uid").equals(params.remove("modelUid"))) {
            out = project(path, params, body);
        } else {
            out = null;
        }
        byte[] response = out instanceof byte[] ? (byte[]) out : json(out == null ? "not found" : out).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(out == null ? 404 : 200, response.length == 0 ? -1 : response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    private Object project(String path, Map<String, String> params, byte[] body) {
        switch (path) {
            case "model/editInfo":
            case "model/express":
                // The whole record: each bean takes its own fields from it.
                Map<String, Object> record = new HashMap<>();
                values.forEach((key, value) -> {
                    if (!"".equals(value)) record.put((String) key, value);
                });
                record.put("tags", tags());
                record.put("wxStore", Map.of("appId", values.getProperty("appId"), "originId", values.getProperty("originId"),
                        "path", values.getProperty("path")));
                return record;
            case "model/categories":
                List<Object> categories = new ArrayList<>();
                List<String> selected = tags();
                for (String key : new TreeSet<>(values.stringPropertyNames())) {
                    if (!key.startsWith("category.")) continue;
                    String[] category = values.getProperty(key).split(":");
                    List<Object> tags = new ArrayList<>();
                    for (String tag : category[1].split(",")) {
                        tags.add(Map.of("name", tag, "selected", selected.contains(tag)));
                    }
                    categories.add(Map.of("uid", key.substring("category.".length()), "name", category[0], "tags", tags));
                }
                return categories;
            case "model/plan":
                return storeFile("apartmentLogoUrl", "plan", body);
            case "model/logo":
                return storeFile("businessLogoUrl", "logo", body);
            case "express/qr":
                return storeFile("expressLogoUrl", "qr", body);
            case "express/delete":
                values.setProperty("expressLogoUrl", "");
                return new HashMap<>();
            case "model/bgm":
                String name = values.getProperty("music." + params.get("bgmUid"));
                if (name == null) return null;
                values.setProperty("bgmName", name);
                values.putAll(params);
                return new HashMap<>();
            case "model/attr":
            case "model/tags":
            case "model/settings":
            case "model/cover":
            case "express/type":
            case "express/wxStore":
                values.putAll(params);
                return new HashMap<>();
            default:
                return null;
        }
    }

    /** The project's tags: those saved last, which are the selected tags of its categories. */
    private List<String> tags() {
        List<String> tags = new ArrayList<>();
        for (String tag : values.getProperty("tags", "").split(",")) {
            if (!tag.isEmpty()) tags.add(tag);
        }
        return tags;
    }

    private Map<String, String> storeFile(String key, String prefix, byte[] body) {
        String name = prefix + "-" + System.nanoTime();
        files.put(name, body);
        values.setProperty(key, baseUrl + "files/" + name);
        return new HashMap<>();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String json(Object value) {
        if (value instanceof Map || value instanceof List) {
            boolean isMap = value instanceof Map;
            StringJoiner joiner = new StringJoiner(",", isMap ? "{" : "[", isMap ? "}" : "]");
            for (Object item : isMap ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
                joiner.add(isMap ? json(((Map.Entry<?, ?>) item).getKey()) + ":" + json(((Map.Entry<?, ?>) item).getValue()) : json(item));
            }
            return joiner.toString();
        }
        if (value instanceof String) {
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
        }
        return String.valueOf(value);
    }
}
