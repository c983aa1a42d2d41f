/*
 * Lists the client connection modes, each tied to a fixed integer id so that a mode can be sent or
 * stored as a number.
 */
package cn.synenia.jkf.connectedmanager.enums;

public enum ClientMode {
    None(0),
    Windows(1),
    Mac(2),
    Android_TV(3),
    TypeC(4),
    Android_Phone(5),
    AirPlay(6),
    Dlna(7),
    IOS(8),
    Line(9),
    Miracast(10),
    GoogleCast(11),
    Webcast(12),
    Windows_TV(13);

    private int id;

    ClientMode(int id) {
        this.id = id;
    }

    /**
     * Scans values() in declaration order and returns the first mode whose id matches; an id with
     * no match, such as 42 or -1, gives None rather than null.
     */
    public static ClientMode fromValue(int id) {
        for (ClientMode clientMode : values()) {
            if (clientMode.getId() == id) {
                return clientMode;
            }
        }
        return None;
    }

    public int getId() {
        return this.id;
    }
}
