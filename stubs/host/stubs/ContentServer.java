/*
 * Stand-in for the vendor's content server (not the real server): a small HTTP server on 127.0.0.1
 * built on the JDK's com.sun.net.httpserver. It serves only the endpoints the app calls, each reply
 * computed from the request and the JSON files of its data folder (stubs/data, see README).
 * Licence and sign-in endpoints always refuse. The endpoints live in the *Endpoints classes.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ContentServer {

    /** One group of endpoints: returns the reply body, or null when the path is not its own. */
    public interface Endpoints {
        String reply(ContentServer server, String path, Map<String, String> query) throws IOException, JSONException;
    }

    /** A reply with an HTTP status other than 200 (a refusal). */
    public static class Refusal extends IOException {
        final int status;
        public Refusal(int status, String body) {
            super(body);
            this.status = status;
        }
    }

    private static final Endpoints[] ENDPOINTS = {
            new StoreEndpoints(),
            new ContentEndpoints(),
            new SavedEndpoints(),
            new MedlineEndpoints(),
    };

    private final HttpServer http;
    public final File data;

    private ContentServer(File data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on a free port of 127.0.0.1 and points the app's base_url at it. */
    public static ContentServer start(File data) throws IOException {
        ContentServer s = new ContentServer(data);
        System.setProperty("base_url", s.baseUrl());
        return s;
    }

    public static ContentServer start() throws IOException {
        return start(new File("stubs/data"));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** A file of the data folder as text, or null when it does not exist. */
    public String readData(String name) throws IOException {
        File f = new File(data, name);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            query.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        int status = 404;
        String body = "not found";
        try {
            for (Endpoints e : ENDPOINTS) {
                String r = e.reply(this, path, query);
                if (r != null) {
                    status = 200;
                    body = r;
                    break;
                }
            }
        } catch (Refusal r) {
            status = r.status;
            body = r.getMessage();
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        String type = body.startsWith("<") ? "text/html" : "application/json";
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> parse(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null || q.isEmpty()) {
            return m;
        }
        for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
