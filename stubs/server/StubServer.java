// Stand-in for the app's server, which can't be had: serves the app config, image lists and image files from a data folder.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * GET /app_config (config.json), POST /images (category_id, offset, limit: a page of the files in
 * images/&lt;category_id&gt;/), GET /image/&lt;category_id&gt;/&lt;file&gt;[?size=N] (the file, scaled
 * down to height N when smaller). Run: java stubs/server/StubServer.java [port] [dataDir].
 */
public class StubServer {

    private final HttpServer server;
    private final File dataDir;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        StubServer stub = new StubServer(port, dataDir);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** Each handled request as "METHOD /path" plus " " + the form body or query when there is one. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        start(port, dir);
        System.out.println("StubServer on http://localhost:" + port + "/ serving " + dir.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String params = "POST".equals(method) ? body : query;
            requests.add(method + " " + path + (params == null || params.isEmpty() ? "" : " " + params));
            if ("GET".equals(method) && path.equals("/app_config")) {
                send(ex, 200, "application/json", Files.readAllBytes(new File(dataDir, "config.json").toPath()));
            } else if ("POST".equals(method) && path.equals("/images")) {
                send(ex, 200, "application/json", imageList(parseForm(body)).getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && path.startsWith("/image/")) {
                serveImage(ex, path.substring("/image/".length()), parseForm(query).get("size"));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private String imageList(Map<String, String> form) {
        String category = form.getOrDefault("category_id", "");
        int offset = Math.max(0, parseInt(form.get("offset"), 0));
        int limit = Math.max(1, parseInt(form.get("limit"), 6));
        File folder = new File(dataDir, "images/" + category);
        String[] names = category.isEmpty() || category.contains("..") ? null : folder.list((d, n) -> isImage(n));
        if (names == null) {
            return "{\"statuscode\":0,\"total_count\":\"0\",\"imageData\":[]}";
        }
        Arrays.sort(names);
        int total = names.length;
        int end = Math.min(total, offset + limit);
        int status = offset > 0 && offset >= total ? 3 : end >= total ? 2 : 1;
        StringBuilder json = new StringBuilder("{\"statuscode\":" + status + ",\"total_count\":\"" + total + "\",\"imageData\":[");
        for (int i = offset; i < end; i++) {
            String name = names[i].substring(0, names[i].lastIndexOf('.'));
            json.append(i > offset ? "," : "")
                    .append("{\"id\":\"").append(i + 1)
                    .append("\",\"name\":\"").append(escape(name))
                    .append("\",\"image\":\"").append(escape(category + "/" + names[i])).append("\"}");
        }
        return json.append("]}").toString();
    }

    private void serveImage(HttpExchange ex, String relative, String size) throws IOException {
        File file = new File(new File(dataDir, "images"), relative);
        if (relative.contains("..") || !file.isFile() || !isImage(file.getName())) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String format = file.getName().toLowerCase().endsWith(".png") ? "png" : "jpeg";
        byte[] bytes = Files.readAllBytes(file.toPath());
        int height = parseInt(size, 0);
        BufferedImage image = height > 0 ? ImageIO.read(file) : null;
        if (image != null && height < image.getHeight()) {
            int width = Math.max(1, image.getWidth() * height / image.getHeight());
            BufferedImage scaled = new BufferedImage(width, height, "png".equals(format)
                    ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, width, height, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(scaled, format, out);
            bytes = out.toByteArray();
        }
        send(ex, 200, "image/" + format, bytes);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
