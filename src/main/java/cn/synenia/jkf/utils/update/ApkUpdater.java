/*
 * Downloads an update APK through the system DownloadManager into the public Downloads folder,
 * checks its SHA-1 against the server's UpdateInfo, and hands it to the package installer through
 * a FileProvider URI. startDownload stores the UpdateInfo, file name and download id, then
 * registers a receiver. The completion broadcast runs onDownloadComplete, which reads those same
 * fields, verifies the file and calls installApk. installApk can also run on its own, and then
 * falls back to the last version info kept in AppSettings. Without a DownloadListener, a failure
 * only shows a toast.
 */
package cn.synenia.jkf.utils.update;

import app.attrs.StringIds;
import app.settings.AppSettings;
import app.utils.ToastUtils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ApkUpdater {
    public interface DownloadListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * Called by installApk when the app may not request package installs; the install is not
     * retried here.
     */
    public interface PermissionListener {
        void onPermissionDenied();
    }

    private Context context;
    private DownloadManager downloadManager;
    /**
     * Id returned by enqueue. Broadcasts for other downloads still arrive, but the query filters
     * by this id, so while this download is in progress the receiver simply stays registered.
     */
    private long downloadId;
    private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDownloadComplete();
        }
    };
    private PermissionListener permissionListener;
    private DownloadListener listener;
    private String fileName;
    private UpdateInfo updateInfo;

    public ApkUpdater(Context context, PermissionListener permissionListener) {
        this.context = context;
        this.permissionListener = permissionListener;
    }

    /**
     * Only STATUS_SUCCESSFUL and STATUS_FAILED unregister the receiver; any other status waits for
     * the next broadcast.
     */
    private void onDownloadComplete() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                // A mismatching file is deleted so a later installApk cannot pick it up; a null or
                // blank expected hash passes.
                if (updateInfo != null && !matchesSha1(apkFile, updateInfo.getSha1())) {
                    if (apkFile.exists() && apkFile.isFile()) apkFile.delete();
                    if(listener!=null) listener.onFailure();
                    else ToastUtils.showShortToast(context,context.getString(StringIds.downloadFailed));
                    cursor.close();
                    context.unregisterReceiver(completeReceiver);
                    return;
                }
                // 安装 APK
                installApk();
                if(listener!=null) listener.onSuccess();
                cursor.close();
                context.unregisterReceiver(completeReceiver);
            } else if (status == DownloadManager.STATUS_FAILED) {
                // 下载失败处理
                if(listener!=null) listener.onFailure();
                else ToastUtils.showShortToast(context,context.getString(StringIds.downloadFailed));
                cursor.close();
                context.unregisterReceiver(completeReceiver);
            }
        }
        // No row, or a download still running: the cursor is closed here.
        if (!cursor.isClosed()) cursor.close();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because context need not be an Activity; installApk has
     * already added the read-permission flag.
     */
    private void startInstall(Intent intent, Uri apkUri) {
        // 以新任务启动
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // 设置动作为安装包
        intent.setAction(Intent.ACTION_VIEW);

        // 设置安装包的 URI 和类型
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

        // 启动安装流程
        context.startActivity(intent);
    }

    /**
     * info must be non-null, because its version names the file and its URL is the download
     * source.
     */
    public void startDownload(UpdateInfo info) {
        updateInfo = info;
        fileName = context.getResources().getString(StringIds.apkFileName, updateInfo.getVersion());
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateInfo.getUrl()));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setMimeType("application/vnd.android.package-archive");
        request.setAllowedOverRoaming(false);

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        // A leftover file from an earlier run is removed so the path rebuilt from fileName after
        // completion refers to this download.
        if (file.exists() && file.isFile()) file.delete();

        // 保存到公共下载目录
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        if (downloadManager == null) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        downloadId = downloadManager.enqueue(request);
        // Registered on every call, and unregistered only when a download reaches a final status.
        context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),Context.RECEIVER_EXPORTED);
    }

    public void installApk() {
        // Without a preceding startDownload, the file name is rebuilt from the saved last version;
        // if none is saved, there is nothing to install.
        if(updateInfo == null || fileName==null) {
            updateInfo = AppSettings.getInstance(context).getLastVersionInfo();
            if(updateInfo !=null) fileName = context.getResources().getString(StringIds.apkFileName, updateInfo.getVersion());
        }
        if (fileName==null) return;
        Intent intent = new Intent();

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        // A hash mismatch or unreadable file ends the call silently, with no listener callback.
        if (updateInfo != null && !matchesSha1(apkFile, updateInfo.getSha1())) return;
        // getUriForFile throws if no FileProvider is registered under this authority or the file
        // lies outside its configured paths.
        Uri apkUri = FileProvider.getUriForFile(context,context.getPackageName() + ".fileProvider", apkFile);
        // Android 8.0 以上需要请求安装权限
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            // 引导用户去开启权限
            permissionListener.onPermissionDenied();
        }
        else { startInstall(intent, apkUri); }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Streams the file in 8 KB chunks into SHA-1 and writes each digest byte as two lowercase hex
     * digits, so 0x0a then 0xff gives "0aff". It then compares ignoring case and the surrounding
     * spaces of expected. A missing file gives false.
     */
    private boolean matchesSha1(File file, String expected) {
        if (expected == null || expected.trim().isEmpty()) return true;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString().equalsIgnoreCase(expected.trim());
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
    }

}
