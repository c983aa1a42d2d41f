/*
 * Holds an audio file's BaseBean data plus an artist, a numeric duration, a display duration
 * string and the pinyin initial of its name, and passes between components as a Parcelable. The
 * parcel constructor must read the fields in the order writeToParcel writes them, after BaseBean's
 * own part.
 */
package cn.synenia.jkf.multimedia.bean;

import app.utils.PinyinUtils;

import android.os.Parcel;

public class AudioBean extends BaseBean {

    /**
     * 艺术家、歌手、作者
     */
    private String artist;

    /**
     * 音频时长
     */
    private int duration;

    /**
     * 显示的音频时长
     */
    private String showDuration;

    /**
     * 音频文件名称的首字母
     */
    private String firstLetter;

    public AudioBean(String name, String path, String artist, String size, int duration, String showDuration) {
        super(name, path, size);
        this.artist = artist;
        // duration and showDuration are set independently, and nothing keeps them in step.
        this.duration = duration;
        this.showDuration = showDuration;
        // Derived once from name here; setFirstLetter can replace it, and nothing in this class
        // recomputes it.
        this.firstLetter = PinyinUtils.toPinyinInitial(name);
    }

    protected AudioBean(Parcel in) {
        super(in);
        artist = in.readString();
        duration = in.readInt();
        showDuration = in.readString();
        // Read back from the parcel rather than recomputed from name, so the receiver keeps
        // whatever value the sender held.
        firstLetter = in.readString();
    }

    public static final Creator<AudioBean> CREATOR = new Creator<AudioBean>() {
        @Override
        public AudioBean createFromParcel(Parcel in) {
            return new AudioBean(in);
        }

        @Override
        public AudioBean[] newArray(int size) {
            return new AudioBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getArtist() {
        return artist;
    }

    public int getDuration() {
        return duration;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public String getShowDuration() {
        return showDuration;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public void setShowDuration(String showDuration) {
        this.showDuration = showDuration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(artist);
        dest.writeInt(duration);
        dest.writeString(showDuration);
        dest.writeString(firstLetter);
    }
}
