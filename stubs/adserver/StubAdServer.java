// Stand-in for the ad server, which is not rebuilt here. It answers the SDK's ad requests from the ad
// definitions in ads/ (one JSON file per adspot id, "{server}" standing for this server's own address;
// an unknown adspot gets a no-ad answer), serves the placeholder image, video, apk and landing page in
// files/, and records and prints every request, tracking hits included.
// Start it from the project root: java stubs/adserver/StubAdServer.java [port]
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StubAdServer {
    private final Path dir;
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public StubAdServer(Path dir, int port) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ad", this::ad);
        server.createContext("/files/", this::file);
        server.createContext("/track", this::track);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StubAdServer server = new StubAdServer(Paths.get("stubs", "adserver"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in ad server: BxmSdkConfig.postUrl = \"" + server.postUrl() + "\"");
    }

    public String postUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ad";
    }

    /** Every request so far, as its path and query (an ad request's form body as its query). */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void ad(HttpExchange exchange) throws IOException {
        String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        record("/ad?" + form);
        String adspotId = "";
        for (String pair : form.split("&")) {
            if (pair.startsWith("adspotId=")) {
                adspotId = URLDecoder.decode(pair.substring("adspotId=".length()), "UTF-8");
            }
        }
        Path ad = dir.resolve("ads").resolve(adspotId + ".json");
        String body = "{\"code\": 1, \"msg\": \"no ad\"}";
        if (adspotId.matches("[\\w-]+") && Files.isRegularFile(ad)) {
            String self = "http://" + exchange.getRequestHeaders().getFirst("Host");
            body = new String(Files.readAllBytes(ad), StandardCharsets.UTF_8).replace("{server}", self);
        }
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        record(exchange.getRequestURI().getPath());
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path file = dir.resolve("files").resolve(name);
        if (name.matches("[\\w-]+\\.\\w+") && Files.isRegularFile(file)) {
            send(exchange, 200, URLConnection.guessContentTypeFromName(name), Files.readAllBytes(file));
        } else {
            send(exchange, 404, null, new byte[0]);
        }
    }

    private void track(HttpExchange exchange) throws IOException {
        record(exchange.getRequestURI().toString());
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    private void record(String request) {
        requests.add(request);
        System.out.println("stand-in ad server: " + request);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
