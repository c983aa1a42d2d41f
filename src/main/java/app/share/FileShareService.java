/*
 * Lazily creates one shared HTTP file server with its handler and a thread pool, and exposes the
 * handler's index through share methods: shareFile and resetAndShare replace the shared set,
 * shareFiles appends to it, and clearShares empties it. shareFileAsync builds a play message from
 * the file id, name, type, share URL and index version, and passes it as JSON to SessionManager on
 * a pool thread.
 */
package app.share;

import session.SessionManager;

import app.utils.JsonUtils;
import app.utils.ThreadPoolManager;

import http.HttpServer;

import android.content.Context;
import android.util.Log;

import cn.synenia.jkf.fileshare.FilePlayMessageContent;
import cn.synenia.jkf.multimedia.bean.BaseBean;

import java.io.IOException;
import java.util.List;

public class FileShareService {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * service.
     */
    private static volatile FileShareService instance = null;
    private HttpServer server;
    private FileShareHandler handler;
    private ThreadPoolManager executor;

    private FileShareService(){
        try {
            server = new HttpServer(8881);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                // 8881 is taken: any free port serves, since the share URL carries the server's port.
                server = new HttpServer(0);
            } catch (IOException e1) {
                // This escapes getInstance and leaves instance null, so a later call tries both
                // ports again.
                throw new IllegalStateException("no port for the file share server", e1);
            }
        }
        handler = FileShareHandler.create(server);
        executor = ThreadPoolManager.getInstance();
    }

    public static FileShareService getInstance(){
        if(instance == null){
            synchronized (FileShareService.class){
                if(instance == null){
                    instance = new FileShareService();
                }
            }
        }
        return instance;
    }

    private void sendStartPlay(int id, String fileName, Context context, int filetype){
        FilePlayMessageContent content = new FilePlayMessageContent();
        content.setFileId(id);
        content.setFileName(fileName);
        content.setUrl(handler.getUrl(context));
        content.setFileType(filetype);
        // Read when the task runs on the pool thread, not when shareFileAsync is called.
        content.setIndexVersion(handler.getVersion());

        String szContent = JsonUtils.toJson(content);
        Log.d("FileShare", "shareFile: MSG_START_PLAYFILE" + fileName);
        SessionManager.getInstance().sendString(8449, szContent);

    }

    public void shareFile(BaseBean file){
        handler.clearFiles();
        handler.addFile(file.getPath(), file.getName());
    }
    public void clearShares(){
        handler.clearFiles();
    }

    /**
     * Adds to the existing entries without clearing; duplicates are passed to the index as given.
     */
    public void shareFiles(List<BaseBean> fileList){
        for(BaseBean item:fileList){
            handler.addFile(item.getPath(), item.getName());
        }
    }
    public void resetAndShare(List<? extends BaseBean> files){
        handler.clearFiles();
        for(BaseBean item : files){
            handler.addFile(item.getPath(),item.getName());
        }
    }

    public void shareFileAsync(Context context, int id, String fileName, int filetype){
        executor.execute(()->{
            sendStartPlay(id, fileName, context, filetype);
        });
    }
}
