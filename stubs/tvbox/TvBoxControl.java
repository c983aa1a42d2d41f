/*
 * Stand-in for the TV box, remote-controller part (TvBox.java hands it every message it receives).
 * Answers 0x400B with the box's pointer sensitivity (0x400C, keeps what 0x400D sets) and 0x400E
 * with its app list as JSON (name, packageName, url ending in the icon server's port); serves each
 * app's icon, a solid square, as PNG at http://127.0.0.1:<port>/<position>; prints each control
 * message it receives, decoded.
 */

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.StringJoiner;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TvBoxControl {
    /** name, package, icon colour */
    static final String[][] APPS = {{"Video", "com.example.video", "e53935"}, {"Music", "com.example.music", "43a047"},
            {"Browser", "com.example.browser", "1e88e5"}, {"Settings", "com.android.settings", "fb8c00"}};
    static int sensitivity = 50;
    static HttpServer icons;

    static void onMessage(DataOutputStream out, int type, byte[] data) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(data);
        String text = new String(data, UTF_8);
        switch (type) {
            case 0x4001:
                print("key 0x" + Integer.toHexString(in.getInt()));
                break;
            case 0x4002:
                print("mouse right");
                break;
            case 0x4003:
                print("mouse move " + in.getInt() + " " + in.getInt());
                break;
            case 0x4004:
                print("mouse middle");
                break;
            case 0x4005:
                print("mouse left");
                break;
            case 0x4006:
                print("text " + text);
                break;
            case 0x4007:
                print("display area " + in.getInt() + " " + in.getInt());
                break;
            case 0x4008:
            case 0x4009:
            case 0x400A:
                print("touch " + (type == 0x4008 ? "down" : type == 0x4009 ? "move" : "up") + " " + in.getInt()
                        + " " + in.getInt() + " " + in.getInt() + " " + in.getInt());
                break;
            case 0x400B:
                TvBox.send(out, 0x400C, TvBox.ints(sensitivity));
                break;
            case 0x400D:
                sensitivity = in.getInt();
                print("sensitivity " + sensitivity);
                break;
            case 0x400E:
                TvBox.send(out, 0x400E, appList().getBytes(UTF_8));
                break;
            case 0x400F:
                print("launch " + text);
                break;
            case 0x4100:
                print("air mouse centre");
                break;
        }
    }

    static void print(String line) {
        System.out.println("control: " + line);
    }

    static synchronized String appList() throws IOException {
        if (icons == null) {
            icons = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            icons.createContext("/", exchange -> {
                int k = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
                BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 96; x++) {
                    for (int y = 0; y < 96; y++) image.setRGB(x, y, Integer.parseInt(APPS[k][2], 16));
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
                exchange.close();
                print("icon " + k);
            });
            icons.start();
        }
        StringJoiner json = new StringJoiner(",", "[", "]");
        for (String[] app : APPS) {
            json.add(String.format("{\"name\":\"%s\",\"packageName\":\"%s\",\"url\":\"http://127.0.0.1:%d\"}",
                    app[0], app[1], icons.getAddress().getPort()));
        }
        return json.toString();
    }
}
