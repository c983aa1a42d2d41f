/*
 * Describes one video: BaseBean's name, path and size plus an id, a numeric duration, a display
 * duration, a numeric lastTime and a display time. Both adapters read it. The chart list uses
 * showDuration to tell time rows from video rows, and the plain list uses time to group rows. It
 * is Parcelable, writing its five fields after BaseBean's part in a fixed order that the parcel
 * constructor reads back the same way.
 */
package cn.synenia.jkf.multimedia.bean;

import android.os.Parcel;

/**
 * 视频实体类
 *
 */
public class VideoBean extends BaseBean {

    private int id;

    /**
     * 视频时长
     */
    private int duration;

    /**
     * 显示的视频时长
     */
    private String showDuration;

    private long lastTime;
    private String time;

    /**
     * Leaves every field at its default: id, duration and lastTime are 0, and showDuration and
     * time are null.
     */
    public VideoBean() {
        super();
    }

    /**
     * Name, path and size go to BaseBean. A null showDuration here also yields a header row in
     * VideoChartAdapter.
     */
    public VideoBean(String name, String path, String size, int id, int duration, String showDuration, long lastTime, String time) {
        super(name, path, size);
        this.id = id;
        this.duration = duration;
        this.showDuration = showDuration;
        this.lastTime = lastTime;
        this.time = time;
    }

    protected VideoBean(Parcel in) {
        super(in);
        id = in.readInt();
        duration = in.readInt();
        showDuration = in.readString();
        lastTime = in.readLong();
        // Any new field must be added at the same place here and in writeToParcel, or every later
        // field is read from the wrong position.
        time = in.readString();
    }

    public static final Creator<VideoBean> CREATOR = new Creator<VideoBean>() {
        @Override
        public VideoBean createFromParcel(Parcel in) {
            return new VideoBean(in);
        }

        @Override
        public VideoBean[] newArray(int size) {
            return new VideoBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getDuration() {
        return duration;
    }

    public int getId() {
        return id;
    }

    public long getLastTime() {
        return lastTime;
    }

    public String getShowDuration() {
        return showDuration;
    }

    public String getTime() {
        return time;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setShowDuration(String showDuration) {
        this.showDuration = showDuration;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
        dest.writeInt(duration);
        dest.writeString(showDuration);
        dest.writeLong(lastTime);
        dest.writeString(time);
    }
}
