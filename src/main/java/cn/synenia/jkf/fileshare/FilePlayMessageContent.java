/*
 * Holds the fields of a play message through plain getters and setters, each mapped to the JSON
 * key in its @SerializedName.
 */
package cn.synenia.jkf.fileshare;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FilePlayMessageContent {
    @Expose
    @SerializedName("fileName")
    private String fileName;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("fileId")
    private int fileId;

    /**
     * Stays -1 until setIndexVersion is called, so an instance built without a version reports -1.
     */
    @Expose
    @SerializedName("indexver")
    private long indexVersion = -1L;       // 当前索引的版本

    /**
     * A plain int code here, unlike the FileType enum that FileInfo holds.
     */
    @Expose
    @SerializedName("fileType")
    private int fileType;


    public int getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileType() {
        return fileType;
    }

    public long getIndexVersion() {
        return indexVersion;
    }

    public String getUrl() {
        return url;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setIndexVersion(long indexVersion) {
        this.indexVersion = indexVersion;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
