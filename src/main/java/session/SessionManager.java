/*
 * Holds the one process-wide session. A lazily created singleton owns a TcpModule, initialised
 * once in the constructor, plus the current client id and device. Callers connect, then store the
 * returned id with setClientId. Every later send, buffer bind, readiness and disconnect call
 * passes that stored id, so it acts on whichever client was set last, or 0 before any. Connection
 * state is judged only by whether a current device is set, not by the socket.
 */
package session;

import app.device.DeviceInfo;
import cn.synenia.jkf.socket.TcpModule;

import java.nio.ByteBuffer;

/**
 * The one session with the box: the socket module, the id of the connected client and the
 * device it belongs to. Every send goes to that client.
 */
public class SessionManager {
    private static SessionManager instance;

    private final TcpModule server = new TcpModule();
    /**
     * Starts at 0, the same value connect returns when it fails.
     */
    private long clientId;
    private DeviceInfo currentDevice;
    private boolean mirroring;

    private SessionManager() {
        server.init();
    }

    /**
     * Synchronized so two threads cannot each create an instance and initialise a second
     * TcpModule.
     */
    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * The socket module, where the screens register their processors.
     */
    public TcpModule getServer() {
        return server;
    }

    /**
     * @return the new client's id, or 0 when the connect failed.
     */
    public long connect(String ip, int port) {
        // The id is not stored here; the caller must pass it to setClientId before sends reach
        // this client.
        return server.connect(ip, port);
    }

    public void disconnect() {
        server.disconnect(clientId);
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    public DeviceInfo getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(DeviceInfo currentDevice) {
        this.currentDevice = currentDevice;
    }

    public boolean isConnected() {
        // The socket is not consulted, so this stays true until setCurrentDevice(null) is called.
        return currentDevice != null;
    }

    /**
     * Binds the client's video and/or audio buffers to the socket layer.
     */
    public void setConnected(boolean video, boolean audio) {
        server.bindJniBuffer(clientId, video, audio);
    }

    public void setMirroring(boolean mirroring) {
        this.mirroring = mirroring;
    }

    public void setVideoReady(boolean ready) {
        server.setMediaPlayerReady(clientId, ready);
    }

    /**
     * Sends the client info (os, capabilities and this name).
     */
    public void sendDeviceName(String name) {
        server.sendClientInfo(clientId, name);
    }

    public int sendMessage(int type, byte[] data, int offset, int length) {
        return server.sendData(clientId, type, data, offset, length);
    }

    /**
     * Sends the text as UTF-8; an empty text goes as a message with no payload.
     */
    public int sendString(int type, String text) {
        return server.sendString(clientId, type, text);
    }

    public int sendAudio(ByteBuffer data) {
        return server.sendAudioData(clientId, data);
    }

    public int sendVideo(ByteBuffer data) {
        return server.sendVideoData(clientId, data);
    }
}
