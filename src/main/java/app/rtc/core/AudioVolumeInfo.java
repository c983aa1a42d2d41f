package app.rtc.core;

/**
 * One user's audio volume.
 */
public class AudioVolumeInfo {
    public final String userId;
    public final int volume;

    public AudioVolumeInfo(String userId, int volume) {
        this.userId = userId;
        this.volume = volume;
    }
}
