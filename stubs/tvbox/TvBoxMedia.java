/*
 * Stand-in for the TV box, media part (TvBox.java hands it every message it receives). On 0x2101
 * (play a shared file: JSON fileName, url, fileId, indexver, fileType) it fetches the phone's index
 * (<url>/index) and the file (<url>/<fileId>) over HTTP, prints what it got (name, byte count,
 * SHA-256) and answers 0x2109, or 0x210A when a fetch fails. Only loopback URLs are fetched.
 * Playback state goes to the phone with TvBox's typed "send" command: "send 0x2105 0" (paused) or 1
 * (playing), "send 0x2104 5000" (progress ms), "send 0x2103 2" (photo page), "send 0x2107"
 * (finished), "send 0x2102" (close).
 */

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TvBoxMedia {

    static void onMessage(DataOutputStream out, int type, byte[] data) {
        if (type != 0x2101) return;
        String json = new String(data, UTF_8);
        TvBox.run(() -> {
            boolean ok = false;
            try {
                String url = field(json, "url"), id = field(json, "fileId");
                if (!url.startsWith("http://127.")) throw new IOException("not a loopback url: " + url);
                String index = new String(get(url + "/index"), UTF_8);
                Matcher entry = Pattern.compile("\\{\"id\":" + id + ",[^}]*\"name\":\"([^\"]*)\"").matcher(index);
                System.out.println("index version " + field(index, "version") + ", file " + id + " "
                        + (entry.find() ? entry.group(1) : "missing") + ", fileType " + field(json, "fileType"));
                byte[] file = get(url + "/" + id);
                System.out.println("fetched " + id + " " + file.length + " bytes sha256 " + sha256(file));
                ok = true;
            } catch (IOException e) {
                System.out.println("fetch failed: " + e.getMessage());
            }
            TvBox.send(out, ok ? 0x2109 : 0x210A, new byte[0]);
        });
    }

    /** A JSON value as text: a string's contents or a number. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":(\"([^\"]*)\"|(-?\\d+))").matcher(json);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : "";
    }

    static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != 200) throw new IOException(url + " answered " + connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toByteArray();
        }
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
