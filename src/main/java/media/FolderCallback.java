/*
 * Receives the photo folder list that MediaRepository.loadFolders builds, whose first entry is the
 * all-photos folder.
 */
package media;

import cn.synenia.jkf.multimedia.bean.FolderBean;
import cn.synenia.jkf.multimedia.bean.PhotoBean;

import java.util.List;

public interface FolderCallback {
    void onFoldersLoaded(List<FolderBean<PhotoBean>> list);
}
