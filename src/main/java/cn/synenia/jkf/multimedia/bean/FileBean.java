/*
 * Adds one integer file type to BaseBean's name, path and size and makes the bean Parcelable.
 * fileType is written after the BaseBean part and read back from the same position.
 */
package cn.synenia.jkf.multimedia.bean;

import android.os.Parcel;

public class FileBean extends BaseBean {

    private int fileType;

    public static final int TYPE_DOC = 0;
    public static final int TYPE_XLS = 1;
    public static final int TYPE_PPT = 2;
    public static final int TYPE_PDF = 3;
    public static final int TYPE_TXT = 4;

    /**
     * fileType is stored as given; the TYPE_ constants cover 0 to 4, but no check rejects other
     * values.
     */
    public FileBean(String name, String path, String size, int fileType) {
        super(name, path, size);
        this.fileType = fileType;
    }

    protected FileBean(Parcel in) {
        super(in);
        fileType = in.readInt();
    }

    public static final Creator<FileBean> CREATOR = new Creator<FileBean>() {
        @Override
        public FileBean createFromParcel(Parcel in) {
            return new FileBean(in);
        }

        @Override
        public FileBean[] newArray(int size) {
            return new FileBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(fileType);
    }
}
