package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Stand-in for the app's update server (outside code that can't be had). It answers
 * GET /getversion?app_id=..&apptype=.. with {"code":0,"version":..,"url":..,"sha1":..} for the version
 * number and APK file it is given, and serves that APK at the url it names.
 * Run: java stubs/java/updateserver/UpdateServer.java VERSION APK_FILE [PORT, default 8080]
 */
public class UpdateServer {
    public static HttpServer start(int port, String version, File apk) throws Exception {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) sha1.append(String.format("%02x", b));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/getversion", exchange -> {
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + apk.getName();
            String json = "{\"code\":0,\"version\":\"" + version + "\",\"url\":\"" + url + "\",\"sha1\":\"" + sha1 + "\"}";
            reply(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/" + apk.getName());
            reply(exchange, found ? 200 : 404, "application/vnd.android.package-archive", found ? bytes : new byte[0]);
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        start(port, args[0], new File(args[1]));
        System.out.println("Update server on http://127.0.0.1:" + port + "/ (version " + args[0] + ", " + args[1] + ")");
    }
}
