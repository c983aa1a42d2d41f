// Stand-in for the DingRTC SDK (com.ding.rtc, not on Maven Central): the join credentials.
package com.ding.rtc;

public class DingRtcAuthInfo {
    public String appId;
    public String userId;
    public String token;
    public String channelId;
    public String gslbServer;
}
