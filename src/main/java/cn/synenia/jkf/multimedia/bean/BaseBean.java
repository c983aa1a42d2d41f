/*
 * Base class of the media beans. It holds name, path and size and fixes their order in the parcel.
 * Subclasses put their own fields after these and must still provide CREATOR and describeContents.
 */
package cn.synenia.jkf.multimedia.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A media item on the phone: display name, full file path and formatted size. Subclasses write
 * these first in writeToParcel and read them back through BaseBean(Parcel). Beans keep identity
 * equality, so lists find them by reference.
 */
public abstract class BaseBean implements Parcelable {
    private String name;
    private String path;
    private String size;

    public BaseBean() {
    }

    public BaseBean(String name, String path, String size) {
        this.name = name;
        this.path = path;
        this.size = size;
    }

    /**
     * Reads in the same order that writeToParcel writes: name, path, size. Reordering only one
     * side would swap fields. Null strings survive the round trip.
     */
    protected BaseBean(Parcel in) {
        name = in.readString();
        path = in.readString();
        size = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(size);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getSize() {
        return size;
    }
}
