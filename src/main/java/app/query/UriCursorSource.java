package app.query;

import android.database.Cursor;
import android.net.Uri;

/**
 * 将Uri转换为Cursor。
 */
interface UriCursorSource
{
    /**
     * 将Uri转换为Cursor的方法。
     *
     * @param uri 需要转换的Uri对象。
     *
     * @return 转换后的Cursor对象。
     */
    Cursor query(Uri uri);
}
