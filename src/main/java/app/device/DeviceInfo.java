package app.device;

/**
 * A box: one scan reply, and the device of the session. screenCode is set from the optional
 * trailing field of the reply; active marks a mirror request in progress.
 */
public class DeviceInfo {
    private String ip;
    private int port;
    private String name;
    private String mac;
    private String screenCode;
    private boolean active;
    private boolean screenActive;

    public DeviceInfo(String name, String ip, int port) {
        this(ip, port, name, null);
    }

    public DeviceInfo(String ip, int port, String name, String mac) {
        this.ip = ip;
        this.port = port;
        this.name = name;
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPort() {
        return port;
    }

    public String getScreenCode() {
        return screenCode;
    }

    public void setScreenCode(String screenCode) {
        this.screenCode = screenCode;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * True while the TV's screen is shown on the phone.
     */
    public void setScreenActive(boolean screenActive) {
        this.screenActive = screenActive;
    }

    @Override
    public String toString() {
        return "Device{ip='" + this.ip + '\'' + ", port=" + this.port + ", name='" + this.name + '\'' + ", mac='" + this.mac + '\'' + '}';
    }
}
