/*
 * Runs one end-to-end session against a child process started from a bash script. The port the
 * child prints is passed to DeviceScanner through a system property, and the device it finds is
 * connected through the object that SessionManager.getInstance() returns. Each line the child
 * prints and each processor callback becomes a line in one of two blocking queues, which expect()
 * reads in order, so every step waits on the output of the one before. stopBox destroys the child
 * and resets the property, device, client id and processors on that instance.
 */
package session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.attrs.BaseApplication;
import app.device.DeviceInfo;
import app.device.DeviceScanner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's own session code (DeviceScanner, SessionManager, TcpModule over the native stand-in)
 * against the box stand-in, all on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> boxOutput = new LinkedBlockingQueue<>();
    private Process box;

    @After
    public void stopBox() {
        box.destroy();
        System.clearProperty("jkf.scan.port");
        SessionManager session = SessionManager.getInstance();
        session.setCurrentDevice(null);
        session.setClientId(0);
        session.getServer().setMessageProcessor(null);
        session.getServer().setSpeakerControlProcessor(null);
        session.getServer().setTvScreenProcessor(null);
    }

    @Test
    public void findsTheBoxConnectsAndMessagesFlowBothWays() throws Exception {
        // redirectErrorStream merges the child's stderr into the same stream, so its error lines
        // also land in boxOutput.
        box = new ProcessBuilder("bash", "stubs/tvbox/run.sh", "0")
                .redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(box.getInputStream()));
        // Reading the pipe on its own thread keeps the child from blocking on a full buffer while
        // the test waits.
        new Thread(() -> reader.lines().forEach(boxOutput::add)).start();
        String port = expect(boxOutput, "listening 127.0.0.1:").replaceAll(".*:(\\d+) .*", "$1");
        PrintStream typed = new PrintStream(box.getOutputStream(), true);

        System.setProperty("jkf.scan.port", port);
        DeviceInfo[] found = new DeviceInfo[1];
        DeviceScanner.startScan(new DeviceScanner.ScanListener() {
            public void onScanStarted() {}
            public void onScanFinished() {}
            public void onDeviceFound(DeviceInfo device) {
                found[0] = device;
            }
        });
        // This loop runs at most 100 rounds of 50 ms, about 5 s. Each idle() runs whatever is
        // queued on Robolectric's main looper, and the loop stops early once a device is set.
        for (int i = 0; i < 100 && found[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        DeviceScanner.stopScan();
        assertEquals("TVBox", found[0].getName());
        assertEquals("A1B2C3", found[0].getScreenCode());

        SessionManager session = SessionManager.getInstance();
        session.getServer().setMessageProcessor(new MessageProcessor() {
            public void onClientConnected(long clientId, String address) {
                session.setClientId(clientId);
                events.add("connected " + address);
            }
            public void onVersionReceived(long clientId, String version) {
                events.add("version " + version);
            }
            public void onFunctionResult(int result) {
                events.add("result " + result);
            }
            public void onClientDisconnected(long clientId, boolean remote) {
                events.add("disconnected " + remote);
            }
        });
        session.getServer().setSpeakerControlProcessor(new SpeakerControlProcessor() {
            public void onUserListReceived(String json) {
                events.add("users " + json);
            }
        });
        session.getServer().setTvScreenProcessor(new ScreenCallback() {
            public void onVideoData(long clientId, ByteBuffer data, int length) {
                // getInt(0) reads at absolute index 0, whatever the buffer's position is. For the
                // frame requested with "send 0x2002 7", the expected line is "video 4 7".
                events.add("video " + length + " " + data.getInt(0));
            }
        });
        assertNotEquals(0, session.connect(found[0].getIp(), found[0].getPort()));
        session.setCurrentDevice(found[0]);
        // expect() drops lines that do not match, so these three must arrive in this order. A
        // connected event that came before the kshare_Starter version would be discarded, and the
        // next wait would time out.
        expect(events, "version kshare_Starter");
        expect(events, "connected 127.0.0.1");
        expect(events, "version kshare_TL");
        expect(boxOutput, "connected /127.0.0.1:");

        session.sendDeviceName("Phone");
        // This line fixes the exact bytes that sendDeviceName writes, so any change to its framing
        // shows up here.
        expect(boxOutput, "recv 0x200f 10: 00 00 00 42 26 50 68 6f 6e 65");
        session.sendMessage(12, null, 0, 0);
        expect(boxOutput, "recv 0xc 0");
        expect(events, "result 1");
        assertNotNull(BaseApplication.videoHeader);

        typed.println("users");
        expect(events, "users [{\"name\":\"Phone\"");
        session.setConnected(true, false);
        session.setVideoReady(true);
        typed.println("send 0x2002 7");
        expect(events, "video 4 7");

        session.disconnect();
        expect(events, "disconnected false");
        assertTrue(box.isAlive());
    }

    /**
     * Waits up to 10 s for each next line and discards every line that lacks the prefix, so a
     * later call cannot see those lines. The wait has no overall limit while other lines keep
     * coming, and a timed-out poll ends in AssertionError.
     */
    private static String expect(BlockingQueue<String> queue, String start) throws InterruptedException {
        for (String line; (line = queue.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(start)) {
                return line;
            }
        }
        throw new AssertionError("no " + start);
    }
}
