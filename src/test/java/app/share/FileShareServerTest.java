/*
 * Before each test, FileShareService shares an empty movie.mp4 and a ten-byte song.mp3, and the
 * tests read them back over HTTP from 127.0.0.1. They check the index, content types, 404 answers,
 * byte ranges, the fallback port when 8881 is taken, and FileInfo opening a file by its path. The
 * get helpers keep the last connection in a field so a test can check its status and headers after
 * the body is read.
 */
package app.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.synenia.jkf.fileshare.FileInfo;
import cn.synenia.jkf.multimedia.bean.FileBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import http.HttpServer;

/**
 * The phone's file server on 8881 as the box reads it: the index JSON, each file by id, byte ranges.
 */
@RunWith(RobolectricTestRunner.class)
public class FileShareServerTest {
    /**
     * Ten digits, so in the range tests each offset from 0 to 9 equals the digit stored there.
     */
    private final byte[] song = "0123456789".getBytes();
    private HttpURLConnection connection;
    private File music;

    @Before
    public void share() throws IOException {
        File dir = Files.createTempDirectory("share").toFile();
        File movie = new File(dir, "movie.mp4");
        music = new File(dir, "song.mp3");
        new FileOutputStream(movie).close();
        try (FileOutputStream out = new FileOutputStream(music)) {
            out.write(song);
        }
        // The list order gives the ids: the movie is 0 and the song is 1.
        FileShareService.getInstance().resetAndShare(Arrays.asList(new FileBean("movie.mp4", movie.getPath(), "0 B", 0),
                new FileBean("song.mp3", music.getPath(), "10 B", 0)));
    }

    private byte[] get(String path, String range) throws IOException {
        return get(8881, path, range);
    }

    private byte[] get(int port, String path, String range) throws IOException {
        connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/fileshare" + path).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        // Any status of 400 or above returns null without reading a body, so a test sees null for
        // 404 and 416 and reads the code from connection.
        if (connection.getResponseCode() >= 400) return null;
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toByteArray();
        }
    }

    @Test
    public void servesTheIndexAndEachFileByIdAndNothingElse() throws IOException {
        String index = new String(get("/INDEX", null), "UTF-8");
        assertEquals("text/json", connection.getContentType());
        assertTrue(index, index.matches("\\{\"files\":\\[\\{\"id\":0,\"type\":\"Video\",\"name\":\"movie.mp4\",\"size\":\\d+},"
                + "\\{\"id\":1,\"type\":\"Audio\",\"name\":\"song.mp3\",\"size\":\\d+}],\"version\":\\d+}"));
        // An empty path serves the same bytes as /INDEX.
        assertArrayEquals(index.getBytes("UTF-8"), get("", null));
        assertArrayEquals(song, get("/1", null));
        assertEquals("audio/mpeg", connection.getContentType());
        // The empty movie yields zero bytes rather than an error.
        assertArrayEquals(new byte[0], get("/0", null));
        // An id past the end of the list and an id that is not a number both give 404.
        assertEquals(null, get("/2", null));
        assertEquals(404, connection.getResponseCode());
        assertEquals(null, get("/x", null));
        assertEquals(404, connection.getResponseCode());
    }

    @Test
    public void answersByteRangesWithPartialContent() throws IOException {
        // Ranges are inclusive, so bytes=2-5 returns four bytes.
        assertArrayEquals("2345".getBytes(), get("/1", "bytes=2-5"));
        assertEquals(206, connection.getResponseCode());
        assertEquals("bytes 2-5/10", connection.getHeaderField("Content-Range"));
        // A suffix range takes the last n bytes, so -3 covers 7 to 9.
        assertArrayEquals("789".getBytes(), get("/1", "bytes=-3"));
        assertEquals("bytes 7-9/10", connection.getHeaderField("Content-Range"));
        // An end beyond the file is clipped to the last byte, 9, and an open-ended range runs to
        // it.
        assertArrayEquals("89".getBytes(), get("/1", "bytes=8-20"));
        assertArrayEquals("6789".getBytes(), get("/1", "bytes=6-"));
        // A start equal to the file length cannot be served, so the answer is 416 with the total
        // size in Content-Range.
        assertEquals(null, get("/1", "bytes=10-"));
        assertEquals(416, connection.getResponseCode());
        assertEquals("bytes */10", connection.getHeaderField("Content-Range"));
    }

    @Test
    public void aTakenPortGivesAFreeOneThatTheShareUrlNames() throws Exception {
        // Clears the singleton through reflection so getInstance builds a second service while the
        // first still holds 8881. The finally block stops the second server and puts the first
        // instance back.
        Field instance = FileShareService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object holder = instance.get(null);
        instance.set(null, null);
        FileShareService second = FileShareService.getInstance();
        Field server = FileShareService.class.getDeclaredField("server"), handler = FileShareService.class.getDeclaredField("handler");
        server.setAccessible(true);
        handler.setAccessible(true);
        try {
            second.resetAndShare(Arrays.asList(new FileBean("song.mp3", music.getPath(), "10 B", 0)));
            String url = ((FileShareHandler) handler.get(second)).getUrl(RuntimeEnvironment.getApplication());
            // A URL ending in ":8882/fileshare" gives 8882.
            int port = Integer.parseInt(url.replaceAll(".*:(\\d+)/fileshare$", "$1"));
            assertTrue(url, port != 8881);
            // Only the song was shared this time, so on the new port it has id 0.
            assertArrayEquals(song, get(port, "/0", null));
        } finally {
            ((HttpServer) server.get(second)).stop();
            instance.set(null, holder);
        }
    }

    @Test
    public void aFileInfoFromAFullNameOpensTheFile() throws IOException {
        FileInfo info = new FileInfo(0, music.getPath());
        assertEquals(music, info.getFile());
        try (InputStream in = info.getInputStream()) {
            assertArrayEquals(song, in.readAllBytes());
        }
    }
}
