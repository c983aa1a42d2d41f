/*
 * Carries a photo's BaseBean data plus a numeric lastTime and a display time string, and is
 * Parcelable with lastTime written and read before time.
 */
package cn.synenia.jkf.multimedia.bean;

import android.os.Parcel;

public class PhotoBean extends BaseBean {

    /**
     * lastTime and time are set separately, and nothing here derives one from the other.
     */
    private long lastTime;
    private String time;

    /**
     * Unlike VideoBean's constructor, this one takes path before name; super receives them in the
     * order name, path.
     */
    public PhotoBean(String path, String name, String time, String size, long lastTime) {
        super(name, path, size);
        this.time = time;
        this.lastTime = lastTime;
    }

    protected PhotoBean(Parcel in) {
        super(in);
        lastTime = in.readLong();
        time = in.readString();
    }

    public static final Creator<PhotoBean> CREATOR = new Creator<PhotoBean>() {
        @Override
        public PhotoBean createFromParcel(Parcel in) {
            return new PhotoBean(in);
        }

        @Override
        public PhotoBean[] newArray(int size) {
            return new PhotoBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public long getLastTime() {
        return lastTime;
    }

    public String getTime() {
        return time;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(lastTime);
        dest.writeString(time);
    }
}
