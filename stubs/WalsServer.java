// Stand-in for the two WALS services, which can't be reached from here: the upload service and
// the access-point (nodes) service, on the JDK's own HTTP server, listening on 127.0.0.1 only.
//   java stubs/WalsServer.java <port> stubs/nodes.json
// POST /v1/upload stores the multipart part "logger_file" and answers {"ids":["<stored name>"]}
// (400 without that part). GET /v1/nodes answers the nodes of the JSON file, only those inside
// bbox=north,west,south,east when one is given.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WalsServer {

    private static final Pattern COORDINATES = Pattern.compile("\"coordinates\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final AtomicInteger uploads = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        List<String> nodes = splitArray(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        Path store = Files.createTempDirectory("wals-uploads");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/nodes", exchange -> {
            String bbox = queryParameter(exchange, "bbox");
            List<String> answer = new ArrayList<>();
            for (String node : nodes) {
                if (bbox == null || inside(node, bbox)) answer.add(node);
            }
            send(exchange, 200, "[" + String.join(",", answer) + "]");
        });
        server.createContext("/v1/upload", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] file = null;
            String name = null;
            if ("POST".equals(exchange.getRequestMethod()) && type != null && type.contains("boundary=")) {
                // ISO-8859-1 keeps one char per byte, so the part's bytes come back unchanged.
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
                for (String part : body.split(Pattern.quote(boundary))) {
                    int end = part.indexOf("\r\n\r\n");
                    if (end < 0 || !part.substring(0, end).contains("name=\"logger_file\"")) continue;
                    Matcher filename = FILENAME.matcher(part.substring(0, end));
                    name = filename.find() ? Paths.get(filename.group(1)).getFileName().toString() : "logger_file";
                    file = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            if (file == null) {
                send(exchange, 400, "{\"error\":\"no logger_file part\"}");
                return;
            }
            String id = uploads.incrementAndGet() + "_" + name;
            Files.write(store.resolve(id), file);
            System.out.println("stored " + store.resolve(id) + " (" + file.length + " bytes) from "
                    + queryParameter(exchange, "email"));
            send(exchange, 200, "{\"ids\":[\"" + id + "\"]}");
        });
        server.start();
        System.out.println("WALS stand-in on http://127.0.0.1:" + port + "/v1/ with " + nodes.size()
                + " nodes; uploads go to " + store);
    }

    // The top-level objects of a JSON array, as text.
    private static List<String> splitArray(String json) {
        List<String> objects = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                objects.add(json.substring(start, i + 1));
            }
        }
        return objects;
    }

    // bbox is north,west,south,east; a node's coordinates are longitude, latitude, altitude.
    private static boolean inside(String node, String bbox) {
        String[] box = bbox.split(",");
        Matcher m = COORDINATES.matcher(node);
        if (box.length != 4 || !m.find()) return false;
        String[] coordinates = m.group(1).split(",");
        double lon = Double.parseDouble(coordinates[0].trim());
        double lat = Double.parseDouble(coordinates[1].trim());
        return lat <= Double.parseDouble(box[0]) && lon >= Double.parseDouble(box[1])
                && lat >= Double.parseDouble(box[2]) && lon <= Double.parseDouble(box[3]);
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
