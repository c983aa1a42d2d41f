/*
 * Stand-in for the TV box, the device the app connects to (not rebuilt here). Listens on
 * 127.0.0.1 only: answers DeviceScanner's UDP probe on the port, accepts the TCP session on the same
 * port with the socket layer's framing (4-byte big-endian type, 4-byte big-endian length, payload),
 * sends its version (0x9000) and header (0x11) to each new session, answers message 12 and prints
 * every message it receives. Typed commands send what a box sends on its own.
 *
 * Run: bash stubs/tvbox/run.sh [port [name [screenCode]]]   (port 6666; 0 picks a free one)
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TvBox {
    static final String HELP = "commands: mirror [w h quality mode] (0x2008) | stop (0x2009) | users [json] (0x1006)"
            + " | answer n (reply to 12) | send type [int...] | text type words | close | quit";
    static final List<DataOutputStream> sessions = new CopyOnWriteArrayList<>();
    static String name = "TVBox";
    static String screenCode = "A1B2C3";
    static volatile int answer = 1;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6666;
        if (args.length > 1) name = args[1];
        if (args.length > 2) screenCode = args[2];
        InetAddress local = InetAddress.getLoopbackAddress();
        ServerSocket server = new ServerSocket(port, 50, local);
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(local, server.getLocalPort()));
        System.out.println("listening 127.0.0.1:" + server.getLocalPort() + " as " + name + ", screen code " + screenCode);
        System.out.println(HELP);
        run(() -> answerProbes(udp));
        run(() -> {
            while (true) {
                Socket socket = server.accept();
                run(() -> session(socket));
            }
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                command(line.trim().split("\\s+"));
            } catch (RuntimeException | IOException e) {
                System.out.println("? " + e + "\n" + HELP);
            }
        }
    }

    interface Job {
        void run() throws IOException;
    }

    static void run(Job job) {
        new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                System.out.println("io: " + e.getMessage());
            }
        }).start();
    }

    /** Probe {0x24, 0x10, n, 0, 0, 0}; reply {0x24, 0x11, len, "name&mac", '&', len, screen code}. */
    static void answerProbes(DatagramSocket udp) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
            udp.receive(probe);
            if (probe.getLength() < 3 || buffer[0] != 0x24 || buffer[1] != 0x10) continue;
            System.out.println("probe " + buffer[2] + " from " + probe.getSocketAddress());
            byte[] base = (name + "&02:00:00:00:00:01").getBytes(UTF_8);
            byte[] code = screenCode.getBytes(UTF_8);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(new byte[]{0x24, 0x11, (byte) base.length});
            reply.write(base);
            reply.write(new byte[]{'&', (byte) code.length});
            reply.write(code);
            udp.send(new DatagramPacket(reply.toByteArray(), reply.size(), probe.getSocketAddress()));
        }
    }

    static void session(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        System.out.println("connected " + socket.getRemoteSocketAddress());
        sessions.add(out);
        try {
            send(out, 0x9000, ints(2));
            send(out, 0x11, header());
            while (true) {
                int type = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                System.out.println("recv 0x" + Integer.toHexString(type) + " " + data.length + show(data));
                TvBoxScreen.onMessage(out, type, data);
                if (type == 12) send(out, 12, ints(answer));
                TvBoxScreenshot.onMessage(out, type, data);
                TvBoxMedia.onMessage(out, type, data);
                TvBoxControl.onMessage(out, type, data);
                TvBoxFloat.onMessage(out, type, data);
                TvBoxMirror.onMessage(out, type, data);
                TvBoxTalk.onMessage(out, type, data);
            }
        } catch (IOException e) {
            System.out.println("closed " + socket.getRemoteSocketAddress());
        } finally {
            sessions.remove(out);
            socket.close();
        }
    }

    /** 128 bytes, little-endian: magic, version, name[32], title[64], timescale, duration, frames, w, h, bitRate. */
    static byte[] header() {
        ByteBuffer header = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(0).putInt(1).put(Arrays.copyOf(name.getBytes(UTF_8), 32))
                .put(Arrays.copyOf("TV box stand-in".getBytes(UTF_8), 64));
        // timescale above 74: speaker control shown; bitRate 66: no higher than the app's level.
        header.putInt(75).putInt(0).putInt(0).putInt(1920).putInt(1080).putInt(66);
        return header.array();
    }

    static void command(String[] word) throws IOException {
        switch (word[0]) {
            case "mirror":
                broadcast(0x2008, word.length > 4 ? ints(0x10, i(word[1]), i(word[2]), i(word[3]), i(word[4]))
                        : ints(0x10, 1920, 1080, 80, 1));
                break;
            case "stop":
                broadcast(0x2009, new byte[0]);
                break;
            case "users":
                String json = word.length > 1 ? String.join(" ", Arrays.copyOfRange(word, 1, word.length))
                        : "[{\"name\":\"Phone\",\"ip\":\"127.0.0.1\",\"client\":1,\"clientMode\":\"Android_Phone\"}]";
                broadcast(0x1006, json.getBytes(UTF_8));
                break;
            case "answer":
                answer = i(word[1]);
                break;
            case "send":
                int[] values = new int[word.length - 2];
                for (int k = 0; k < values.length; k++) values[k] = i(word[k + 2]);
                broadcast(i(word[1]), ints(values));
                break;
            case "text":
                broadcast(i(word[1]), String.join(" ", Arrays.copyOfRange(word, 2, word.length)).getBytes(UTF_8));
                break;
            case "close":
                for (DataOutputStream out : sessions) out.close();
                break;
            case "quit":
                System.exit(0);
            case "":
                break;
            default:
                if (!TvBoxScreenshot.command(word) && !TvBoxFloat.command(word) && !TvBoxMirror.command(word) && !TvBoxTalk.command(word)) System.out.println(HELP);
        }
    }

    static void broadcast(int type, byte[] data) throws IOException {
        for (DataOutputStream out : sessions) send(out, type, data);
        System.out.println("sent 0x" + Integer.toHexString(type) + " " + data.length + " to " + sessions.size());
    }

    static synchronized void send(DataOutputStream out, int type, byte[] data) throws IOException {
        out.writeInt(type);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    static byte[] ints(int... values) {
        ByteBuffer data = ByteBuffer.allocate(values.length * 4);
        for (int v : values) data.putInt(v);
        return data.array();
    }

    static int i(String text) {
        return Integer.decode(text);
    }

    /** The first 64 bytes in hex, then as UTF-8 text. */
    static String show(byte[] data) {
        StringBuilder text = new StringBuilder(data.length > 0 ? ":" : "");
        for (int k = 0; k < Math.min(data.length, 64); k++) text.append(String.format(" %02x", data[k]));
        String shown = new String(data, 0, Math.min(data.length, 64), UTF_8);
        if (data.length > 0) text.append("  |").append(shown.replaceAll("\\p{Cntrl}", ".")).append('|');
        return text.toString();
    }
}
