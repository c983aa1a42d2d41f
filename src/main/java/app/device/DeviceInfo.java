package app.device;

/**
 * Holds one scan reply. Only extra can change after construction; it is set from the optional
 * trailing field of the reply.
 */
public class DeviceInfo {
    private String ip;
    private int port;
    private String name;
    private String mac;
    private String extra;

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

    public int getPort() {
        return port;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        return "Device{ip='" + this.ip + '\'' + ", port=" + this.port + ", name='" + this.name + '\'' + ", mac='" + this.mac + '\'' + '}';
    }
}
