/*
 * Maps file extensions to a media kind, a numeric code and a MIME type. Codes sit in bands of 500:
 * 1000–1499 are images, 1500–1999 video and 2000–2499 audio, and isImage, isVideo and isAudio test
 * those bands. Unknow uses -1 and falls in no band.
 */
package cn.synenia.jkf.fileshare;

import android.text.TextUtils;

public enum FileType {
    Image(1000, "image/jpeg"),
    Bmp(1001, "image/bmp"),
    Png(1002, "image/png"),
    Jpg(1003, "image/jpeg"),
    Gif(1004, "image/gif"),

    Video(1500, "video/mpeg"),

    Audio(2000, "audio/mpeg"),

    Unknow(-1, "application/octet-stream");

    public final static int TYPE_IMG = 1000;
    public final static int TYPE_VIDEO = 1500;
    public final static int TYPE_AUDIO = 2000;

    private final static int PER_TYPE_COUNT = 500;

    private int type;
    private String MIME;

    FileType(int typeValue, String MIME) {
        this.type = typeValue;
        this.MIME = MIME;
    }

    /**
     * Scans every constant in turn; a code that matches none gives Unknow.
     */
    public static FileType get(int typeValue) {
        for (FileType ft : FileType.values()) {
            if (ft.type == typeValue) {
                return ft;
            }
        }
        return Unknow;
    }

    public static FileType get(String ext) {
        if (TextUtils.isEmpty(ext)) {
            return Unknow;
        }
        // Lower-casing first makes "PNG" and "png" both give Png. For jpg and jpeg this returns
        // Jpg, never the general Image constant, though both share one MIME type.
        switch (ext.toLowerCase()) {
            case "jpg":
            case "jpeg":
                return Jpg;
            case "png":
                return Png;
            case "bmp":
                return Bmp;
            case "gif":
                return Gif;

            case "3gp":
            case "asf":
            case "avi":
            case "mkv":
            case "mp4":
            case "mpg":

            case "mp4v":
            case "mpeg":
            case "mpeg1":
            case "mpeg2":
            case "mpeg3":
            case "mpeg4":
            case "ts":
                return Video;

            case "mp3":
            case "flac":
            case "aac":
            case "ape":
            case "wma":
            case "ogg":
            case "amr":
            case "m4a":
                return Audio;
        }

        return Unknow;
    }

    public String MIME() {
        return this.MIME;
    }

    public boolean isImage() {
        return (this.type >= TYPE_IMG && this.type < TYPE_VIDEO);
    }

    public boolean isVideo() {
        return (this.type >= TYPE_VIDEO && this.type < TYPE_AUDIO);
    }

    public boolean isAudio() {
        // The audio band ends at 2000 + 500 = 2500, exclusive.
        return (this.type >= TYPE_AUDIO && this.type < TYPE_AUDIO+PER_TYPE_COUNT);
    }

    public int type() {
        return type;
    }
}
