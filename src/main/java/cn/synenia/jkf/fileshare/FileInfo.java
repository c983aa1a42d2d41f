/*
 * Describes one shareable file as JSON: an id, a name, a size and a FileType taken from the name's
 * extension, plus a local path used to open the file. Only path lacks @Expose, so a Gson built to
 * require @Expose leaves it out of the JSON.
 */
package cn.synenia.jkf.fileshare;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileInfo {
    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("type")
    private FileType fileType = FileType.Unknow;

    private String path;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("size")
    private long size;

    /**
     * The type comes from the text after the last dot, so "clip.final.MP4" gives "MP4" and then
     * Video. A name with no dot, or one ending in a dot, keeps Unknow.
     */
    public FileInfo(int id, String path, String name) {
        this.id = id;
        this.path = path;
        this.name = name;
        int index = name.lastIndexOf('.');
        if (index >= 0) {
            this.fileType = FileType.get(name.substring(index + 1));
        }
    }

    /**
     * A null or empty name returns at once, leaving id 0, path and name null and the type Unknow.
     */
    public FileInfo(int id, String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        this.id = id;

        // The full name is the file's path; the name is the part after the last slash, so
        // "dir/sub/x.png" gives path "dir/sub/x.png" and name "x.png".
        int index = name.lastIndexOf('/');
        if (index < 0) {
            this.path = name;
            this.name = name;
        } else {
            this.path = name;
            this.name = name.substring(index + 1);
        }

        index = this.name.lastIndexOf('.');
        if (index >= 0) {
            this.fileType = FileType.get(this.name.substring(index + 1));
        }
    }


    public File getFile() {
        return new File(this.path);
    }

    /**
     * Returns null both when nothing exists at the path and when opening it fails.
     */
    public FileInputStream getInputStream() {
        File file = new File(this.path);
        if (!file.exists()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getMIME() {
        return this.fileType.MIME();
    }

}
