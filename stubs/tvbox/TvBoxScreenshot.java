/*
 * Stand-in for the TV box, screenshot part (TvBox.java hands it every message it receives and every typed
 * command it doesn't know). On 0x5000 it draws a new screenshot (a JPEG of its own making: a coloured
 * screen with the shot's number), serves it over HTTP on 127.0.0.1 and answers 0x5001 with the JSON
 * {fileName, url, fileId, fileType} whose url points at it; after "shotfail" it answers 0x5002 instead,
 * "shotok" goes back and prints where the shots are served. Each GET is printed.
 */

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TvBoxScreenshot {
    static final Map<String, byte[]> shots = new ConcurrentHashMap<>();
    static volatile boolean fail;
    static HttpServer http;

    static void onMessage(DataOutputStream out, int type, byte[] data) throws IOException {
        if (type != 0x5000) return;
        if (fail) {
            TvBox.send(out, 0x5002, new byte[0]);
            return;
        }
        int n = shots.size() + 1;
        String name = "shot" + n + ".jpg";
        shots.put("/screenshot/" + name, draw(n));
        String json = "{\"fileName\":\"" + name + "\",\"url\":\"http://127.0.0.1:" + server().getAddress().getPort()
                + "/screenshot/" + name + "\",\"fileId\":" + n + ",\"fileType\":1003}";
        TvBox.send(out, 0x5001, json.getBytes(UTF_8));
    }

    static boolean command(String[] word) throws IOException {
        if (!word[0].equals("shotfail") && !word[0].equals("shotok")) return false;
        fail = word[0].equals("shotfail");
        System.out.println(fail ? "screenshots fail (0x5002)"
                : "screenshots served on http://127.0.0.1:" + server().getAddress().getPort() + "/screenshot/");
        return true;
    }

    static byte[] draw(int n) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(n * 0.17f, 0.6f, 0.8f));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        g.drawString("TV " + n, 100, 110);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    static synchronized HttpServer server() throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", exchange -> {
                byte[] body = shots.get(exchange.getRequestURI().getPath());
                System.out.println("GET " + exchange.getRequestURI() + (body == null ? " 404" : " " + body.length));
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream stream = exchange.getResponseBody()) {
                    if (body != null) stream.write(body);
                }
            });
            http.start();
        }
        return http;
    }
}
