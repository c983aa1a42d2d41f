package app.rtc.core;

import android.content.Context;

import com.jkf.basertc.RTCConstant;

/**
 * Settings for creating the RTC engine.
 */
public class EngineConfig {
    public Context context;
    public String appId;
    public RTCConstant.ErtcAudioCodeType audioCodecType;
}
