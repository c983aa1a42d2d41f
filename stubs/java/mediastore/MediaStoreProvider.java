/*
 * Stand-in for Android's media store (the system "media" content provider, which Robolectric does
 * not have). It answers the app's queries on the Files, Audio, Video and Images tables from the real
 * files under the external storage directory: columns _id, _data, _display_name, title, title_key,
 * artist, _size, duration (ms, from an MP4 "mvhd" box or an MP3 frame header, else 0) and
 * date_modified (s); a "<column> REGEXP ?" selection; a sort on one column, optionally DESC.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "_data", "_display_name", "title", "title_key", "artist", "_size",
            "duration", "date_modified"};
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "flac", "ogg", "amr", "wma", "wav");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mkv", "avi", "ts", "mpg", "mpeg", "mov");
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final int[] MP3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        // The volume segment is ignored, so internal and external URIs give the same
        // external-storage rows, whereas Android's media store keeps a separate internal volume.
        String table = segments.size() > 1 ? segments.get(1) : "file";
        List<Map<String, Object>> rows = new ArrayList<>();
        // Every query walks external storage afresh, whereas Android answers from its indexed
        // database.
        collect(Environment.getExternalStorageDirectory(), table, rows);
        if (selection != null) {
            String[] words = selection.trim().split("\\s+");
            // Android takes any SQL selection, but only "<column> REGEXP ?" is accepted here.
            if (words.length != 3 || !words[1].equalsIgnoreCase("REGEXP") || !words[2].equals("?")) {
                throw new IllegalArgumentException("unsupported selection: " + selection);
            }
            Pattern pattern = Pattern.compile(selectionArgs[0]);
            rows.removeIf(row -> !pattern.matcher(String.valueOf(row.get(words[0]))).find());
        }
        if (sortOrder != null) {
            String[] words = sortOrder.trim().split("\\s+");
            Comparator<Map<String, Object>> order = Comparator.comparing(row -> (Comparable) row.get(words[0]));
            rows.sort(words.length > 1 && words[1].equalsIgnoreCase("DESC") ? order.reversed() : order);
        }
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    private void collect(File dir, String table, List<Map<String, Object>> rows) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, table, rows);
                continue;
            }
            String name = file.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            if (table.equals("audio") && !AUDIO.contains(ext) || table.equals("video") && !VIDEO.contains(ext)
                    || table.equals("images") && !IMAGES.contains(ext)) continue;
            Map<String, Object> row = new HashMap<>();
            String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            // Ids are positions in this scan, so they change as files come and go, unlike
            // Android's stable row ids.
            row.put("_id", (long) rows.size() + 1);
            row.put("_data", file.getAbsolutePath());
            row.put("_display_name", name);
            row.put("title", title);
            row.put("title_key", title.toLowerCase(Locale.ROOT));
            // The artist is always "<unknown>" here, whereas Android reads it from the file's
            // tags.
            row.put("artist", "<unknown>");
            row.put("_size", file.length());
            row.put("duration", AUDIO.contains(ext) || VIDEO.contains(ext) ? duration(file) : 0L);
            row.put("date_modified", file.lastModified() / 1000);
            rows.add(row);
        }
    }

    /** Milliseconds: an MP4 movie header's duration / timescale, or an MP3's size over its first frame's bit rate. */
    static long duration(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) Math.min(in.length(), 1 << 20)];
            in.readFully(data);
            ByteBuffer buffer = ByteBuffer.wrap(data);
            for (int i = 4; i + 24 <= data.length; i++) {
                if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                    boolean v1 = data[i + 4] == 1;
                    long scale = buffer.getInt(i + (v1 ? 24 : 16)) & 0xFFFFFFFFL;
                    long length = v1 ? buffer.getLong(i + 28) : buffer.getInt(i + 20) & 0xFFFFFFFFL;
                    return scale == 0 ? 0 : length * 1000 / scale;
                }
            }
            for (int i = 0; i + 2 < data.length; i++) {
                // MPEG-1 layer III frame sync: 0xFFFA or 0xFFFB, then the bit rate index.
                if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFE) == 0xFA) {
                    int index = (data[i + 2] >> 4) & 0xF;
                    return index > 0 && index < 15 ? (in.length() - i) * 8 / MP3_KBPS[index] : 0;
                }
            }
        } catch (IOException | IndexOutOfBoundsException ignored) {
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * This, delete and update throw here, whereas Android's media store supports all three writes.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
