/*
 * Keeps the shared file list with a URL and a version counter that goes up on each change to the
 * list.
 */
package cn.synenia.jkf.fileshare;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FileShareIndex {
    @Expose
    @SerializedName("files")
    private List<FileInfo> fileList = new ArrayList<>(100);

    @Expose
    @SerializedName("url")
    private String supportUrl;

    @Expose
    @SerializedName("version")
    private int filesListVersion;        // 当前索引的版本

    public void setUrl(String url) {
        this.supportUrl = url;
    }

    public void addFile(String path, String name) {
        // The id is the list size before the add, so ids 0, 1, 2… match the indexes getFile takes,
        // and after clearFile they start again at 0.
        FileInfo file = new FileInfo(this.fileList.size(), path, name);
        this.fileList.add(file);
        this.filesListVersion++;
    }

    public void clearFile() {
        // Clearing an already empty list leaves the version unchanged.
        if (this.fileList.size() != 0) {
            this.fileList.clear();
            this.filesListVersion++;
        }
    }

    public FileInfo getFile(int index) {
        if (index >= 0 && index < this.fileList.size()) {
            return this.fileList.get(index);
        }
        return null;
    }

    public int getVersion() {
        return filesListVersion;
    }

}
