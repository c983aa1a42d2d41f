/*
 * Runs UDP device discovery in the background and reports to a listener on the main thread.
 * startScan queues a ScanTask on the shared single-thread executor and keeps its Future in the
 * static pending. stopScan cancels that Future and clears every callback still queued on the
 * main-thread handler. Each task sends three probes and reads replies after each one until a
 * second passes with none or 250 arrive. It turns valid replies into DeviceInfo objects and
 * reports each new IP address once.
 */
package app.device;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Broadcasts UDP probes to port 6666 (system properties jkf.scan.address and jkf.scan.port change
 * the address) and reports replies to a ScanListener on the main thread. The
 * single-thread executor runs scans one after another.
 */
public abstract class DeviceScanner {
    private static Future pending;
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void stopScan() {
        if (pending != null) {
            pending.cancel(true);
            pending = null;
        }
        if (mainHandler != null) {
            // Drops onDeviceFound and other callbacks that were posted but have not yet run, so
            // none of them reach the listener after this call.
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    public static void startScan(DeviceScanner.ScanListener listener) {
        // Overwrites pending, so stopScan can cancel only the most recent submission; earlier
        // tasks still queued run in turn.
        pending = executor.submit(new DeviceScanner.ScanTask(listener));
    }

    private static class ScanTask implements Runnable {
        DeviceScanner.ScanListener listener;

        public ScanTask(DeviceScanner.ScanListener listener) {
            this.listener = listener;
        }

        private byte[] buildProbe(int value) {
            // Six bytes: a fixed two-byte header, then value as a little-endian 32-bit integer;
            // value 2 gives {36, 16, 2, 0, 0, 0}.
            return new byte[]{36, 16, (byte) (value & 0xFF), (byte) (value >> 8 & 0xFF), (byte) (value >> 16 & 0xFF), (byte) (value >> 24 & 0xFF)};
        }

        /**
         * Returns null unless the reply starts with 36, 17 and a length byte whose base field
         * fits, read in the platform default charset. An optional '&', length byte and screen code
         * may follow. Example: 36,17,2,'t','v','&',1,'x' gives name "tv" and screen code "x".
         */
        private DeviceInfo parseReply(DatagramPacket packet) {
            int index = 0;
            if (packet.getLength() < 2) {
                return null;
            }
            byte[] data = packet.getData();
            int offset = packet.getOffset();
            int end = offset + packet.getLength();
            if (data[offset++] == 36 && data[offset++] == 17) {
                // 基础信息
                if (offset >= end) {
                    return null;
                }
                int length = data[offset++] & 0xFF;
                if (length < 0) {
                    length += 256;
                }
                if (length > end - offset) {
                    return null;
                }
                String base = new String(data, offset, length);
                String[] baseSplit = base.split("&");
                DeviceInfo info;
                // A base of "Living&AA" gives name "Living" and mac "AA". With no '&', the whole
                // base is the name and mac stays null.
                if (baseSplit == null || baseSplit.length <= 1) {
                    info = new DeviceInfo(packet.getAddress().getHostAddress(), packet.getPort(), base, null);
                } else {
                    info = new DeviceInfo(packet.getAddress().getHostAddress(), packet.getPort(), baseSplit[0], baseSplit[1]);
                }

                try {
                    // 扩展信息
                    index = offset + length;
                    if (end > index) {
                        if (data[index++] != '&') {
                            return info;
                        }
                        if (index >= end) {
                            return info;
                        }
                        length = data[index++] & 0xFF;
                        if (length < 0) {
                            length += 256;
                        }
                        if (length > end - index) {
                            return info;
                        }
                        String extra = new String(data, index, length);
                        Log.d("DeviceScanner", "name: " + base + ", screenCode: " + extra);
                        info.setScreenCode(extra);
                    }
                } catch (Exception e) {
                    // A failure while reading the extension is only printed; the device built so
                    // far is still returned.
                    e.printStackTrace();
                }

                return info;
            }
            return null;
        }

        @Override
        public void run() {
            HashMap devices;
            DatagramSocket udpSocket = null;
            try {
                byte[] send;
                int i;
                if (listener != null) {
                    // Posted before the socket opens, so the listener hears of the start even if
                    // opening fails.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onScanStarted();
                        }
                    });
                }
                udpSocket = new DatagramSocket();
                udpSocket.setSoTimeout(1000);
                send = new byte[1024];
                byte[] buffer = new byte[1024];
                DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                // The address is a setting: runs and tests on one machine set jkf.scan.address to
                // 127.0.0.1 (and may move jkf.scan.port).
                final DatagramPacket request = new DatagramPacket(send, send.length,
                        InetAddress.getByName(System.getProperty("jkf.scan.address", "255.255.255.255")),
                        Integer.getInteger("jkf.scan.port", 6666));
                // Keyed by sender IP string and kept for all three rounds, so a device that
                // answers every probe is reported once.
                devices = new HashMap();
                i = 0;
                while (true) {
                    ++i;
                    if (i >= 4) {
                        break;
                    }

                    // setData also resets the packet length to the six probe bytes, so the
                    // 1024-byte send buffer only serves the constructor.
                    request.setData(buildProbe(i));
                    udpSocket.send(request);
                    int replyCount = 0;
                    while (replyCount < 250) {
                        try {
                            Arrays.fill(buffer, (byte) 0);
                            udpSocket.receive(response);
                            final DeviceInfo device = parseReply(response);
                            // Only the first parsed reply from each IP counts; later ones with
                            // another name or screen code are ignored.
                            if (device != null && devices.get(device.getIp()) == null) {
                                devices.put(device.getIp(), device);
                                if (listener != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onDeviceFound(device);
                                        }
                                    });
                                }
                            }

                            // Every datagram counts toward the 250 cap, including unparseable and
                            // repeated ones.
                            ++replyCount;
                        } catch (SocketTimeoutException e) {
                            break;
                        }
                    }
                }
                udpSocket.close();
                // Posted only after all rounds end normally; the IOException path below closes the
                // socket without calling onScanFinished.
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onScanFinished();
                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed send or receive still releases the socket.
                if (udpSocket != null) {
                    udpSocket.close();
                }
            }
        }
    }

    /**
     * Callbacks run on the main looper; onDeviceFound comes at most once per IP address within a
     * scan.
     */
    public interface ScanListener {
        void onScanStarted();

        void onScanFinished();

        void onDeviceFound(DeviceInfo device);
    }
}
