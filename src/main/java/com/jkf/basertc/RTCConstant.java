/*
 * Groups plain data types for the RTC layers: a mutable room-entry record with public fields, and
 * a codec enum that has OPUS as its only value.
 */
package com.jkf.basertc;

/**
 * RTC constants shared by the engine layers: room entry parameters and audio codec types.
 */
public class RTCConstant {
    /** Parameters for entering a room; an empty appId falls back to the engine's own. */
    public static class EnterParam {
        public String userId;
        public String roomId;
        public String token;
        public String appId;
    }

    public enum ErtcAudioCodeType {
        OPUS
    }
}
