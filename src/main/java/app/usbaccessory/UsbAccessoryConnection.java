/*
 * The wire format between the phone and the USB accessory host (the box) is not in the tree. This uses
 * the network session's message types (0x2008 mirror request, 0x200E quality, 0x2009 stop, 0x9000
 * version, 0x2002 video) and its framing over the accessory's streams: a 4-byte big-endian type, a
 * 4-byte big-endian length, then the payload.
 */
package app.usbaccessory;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import app.utils.ByteUtils;

/**
 * The session with a box attached as a USB accessory: one at a time, opened through UsbManager.
 */
public class UsbAccessoryConnection {
    private static final String TAG = "UsbAccessory";
    public static final int ERROR_OPEN = 1;
    public static final int ERROR_WRITE = 2;
    /** 0x9000 values as the network session names them; others are "kshare_co_screeener". */
    private static final String[] VERSIONS = {null, null, "kshare_TL", "kshare_TB", "kshare_TP", null,
            "kshareTrialMode", "kshare_Starter", "display_1"};

    private static UsbAccessoryConnection instance;

    private UsbManager usbManager;
    private AccessoryListener listener;
    private UsbAccessory accessory;
    private volatile ParcelFileDescriptor descriptor;
    private DataOutputStream output;

    private UsbAccessoryConnection() {
    }

    /**
     * The one connection; opening goes through the UsbManager of the context last given.
     */
    public static synchronized UsbAccessoryConnection getInstance(Context context) {
        if (instance == null) {
            instance = new UsbAccessoryConnection();
        }
        instance.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return instance;
    }

    public void setListener(AccessoryListener listener) {
        this.listener = listener;
    }

    public synchronized void open(UsbAccessory accessory) {
        ParcelFileDescriptor fd = usbManager.openAccessory(accessory);
        if (fd == null) {
            listener.onError(ERROR_OPEN);
            return;
        }
        this.accessory = accessory;
        descriptor = fd;
        output = new DataOutputStream(new FileOutputStream(fd.getFileDescriptor()));
        DataInputStream input = new DataInputStream(new FileInputStream(fd.getFileDescriptor()));
        listener.onAccessoryAttached(accessory);
        new Thread(() -> read(fd, input), TAG).start();
    }

    /**
     * @param closed true when the app closes it; false when the accessory went away.
     */
    public synchronized void close(boolean closed) {
        if (descriptor == null) {
            return;
        }
        // Cleared first: the reader, woken by the close, then knows the end was not the accessory's.
        ParcelFileDescriptor fd = descriptor;
        UsbAccessory closing = accessory;
        descriptor = null;
        output = null;
        accessory = null;
        try {
            fd.close();
        } catch (IOException e) {
            Log.w(TAG, "close", e);
        }
        listener.onAccessoryDetached(closing, closed);
    }

    /** Sends an encoded video buffer (position to limit) as 0x2002. */
    public void sendVideo(ByteBuffer data) {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        DataOutputStream out = output;
        if (out == null) {
            return;
        }
        try {
            synchronized (out) {
                out.writeInt(0x2002);
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            Log.w(TAG, "send", e);
            listener.onError(ERROR_WRITE);
        }
    }

    private void read(ParcelFileDescriptor fd, DataInputStream input) {
        try {
            while (true) {
                int type = input.readInt();
                byte[] data = new byte[input.readInt()];
                input.readFully(data);
                dispatch(type, data);
            }
        } catch (IOException e) {
            Log.d(TAG, "read ended: " + e);
        }
        if (descriptor == fd) {
            listener.onConnectionLost();
            close(false);
        }
    }

    private void dispatch(int type, byte[] data) {
        switch (type) {
            case 0x2008:
            case 0x200E:
                // As in the network session: a short payload, or a first int below 0x10, gives zeros.
                int[] params = ByteUtils.toIntArray(data, data.length, 5);
                if (params == null || params[0] < 0x10) {
                    params = new int[5];
                }
                if (type == 0x2008) {
                    listener.onRequestMirror(params[1], params[2], params[3], params[4]);
                } else {
                    listener.onRequestQuality(params[1], params[2], params[3], params[4]);
                }
                break;
            case 0x2009:
                listener.onStopMirror();
                break;
            case 0x9000:
                if (data.length >= 4) {
                    int version = ByteUtils.readBigEndianInt(data);
                    String name = version >= 0 && version < VERSIONS.length ? VERSIONS[version] : null;
                    listener.onVersionReceived(name != null ? name : "kshare_co_screeener");
                }
                break;
            default:
                Log.d(TAG, "ignored 0x" + Integer.toHexString(type));
        }
    }
}
