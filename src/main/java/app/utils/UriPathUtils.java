/*
 * Resolves a Uri to a readable path, trying the cheaper routes first. A file Uri returns its path
 * directly, and any scheme other than content gives null. An external-storage document id of the
 * form primary:relative maps under the external storage directory. The DATA column is used only
 * when its file can be read, and only after that is the content streamed into the cache.
 */
package app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked Uri into a file path the share server can read: a file Uri's own path, a
 * primary-storage document's path, the media store's path column, or else a copy of the content
 * in the app's cache under the document's display name. Null when none of these works.
 */
public class UriPathUtils {

    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // The split limit of 2 keeps colons inside the relative part: primary:DCIM/a:b.jpg
            // gives primary and DCIM/a:b.jpg. Volumes other than primary fall through to the media
            // store query.
            String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (parts.length == 2 && "primary".equalsIgnoreCase(parts[0])) {
                return Environment.getExternalStorageDirectory() + "/" + parts[1];
            }
        }
        String path = queryString(context, uri, MediaStore.MediaColumns.DATA);
        // The column may be absent or null, or may name a file this app cannot open. So canRead
        // decides before the copy fallback is used.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    private static String queryString(Context context, Uri uri, String column) {
        // Any provider failure, an unknown column included, lands in the catch and yields null.
        // Try-with-resources closes the cursor on every path.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (Exception ignored) {
            // The provider has no such column.
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = queryString(context, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null) {
            return null;
        }
        // getName keeps only the last segment of the display name, so a name containing slashes
        // still resolves inside the cache directory. An existing cache file of the same name is
        // overwritten.
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1. Both streams are closed before the
            // caller uses the returned path.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
