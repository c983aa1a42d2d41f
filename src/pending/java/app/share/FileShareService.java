// Placeholder so that MainActivity compiles until issue 7 [media] brings the real file into the build;
// delete this file then (the build fails on the duplicate class as a reminder).
package app.share;

import android.content.Context;

import cn.synenia.jkf.multimedia.bean.BaseBean;

public class FileShareService {
    private static final FileShareService instance = new FileShareService();

    public static FileShareService getInstance() {
        return instance;
    }

    public void shareFile(BaseBean bean) {
    }

    public void shareFileAsync(Context context, int fileId, String name, int type) {
    }
}
