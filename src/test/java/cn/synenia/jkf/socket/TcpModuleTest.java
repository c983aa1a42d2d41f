/*
 * Feeds TcpModule.onJniMessageReceived with raw message types and payloads, the way the native
 * layer calls it, and checks which registered processor callback each one reaches. Every callback
 * records itself in events. Payloads are built by ints as big-endian 4-byte values, and the offset
 * and length arguments select the part of the array the module reads. The last test opens a real
 * loopback connection to check what sendAudioData writes on the wire. SessionManager is a
 * singleton, so its current device is reset after every test.
 */
package cn.synenia.jkf.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.attrs.BaseApplication;
import app.device.DeviceInfo;
import mediaparser.VideoHeader;
import session.ControllerCallback;
import session.MessageProcessor;
import session.MultimediaProcessor;
import session.ScreenCallback;
import session.ScreenshotProcessor;
import session.SessionManager;
import session.SpeakerControlProcessor;
import session.TalkProcessor;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * TcpModule's dispatch: each box message reaches the handler the screens implement.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpModuleTest {
    private final TcpModule module = new TcpModule();
    /**
     * Events are asserted right after the calls with no waiting, so each expected callback must
     * run inside onJniMessageReceived.
     */
    private final List<String> events = new ArrayList<>();

    private final MessageProcessor messages = new MessageProcessor() {
        public void onRequestMirror(int width, int height, int quality, int mode) {
            events.add("mirror " + width + " " + height + " " + quality + " " + mode);
        }
        public void onFunctionResult(int result) {
            events.add("result " + result);
        }
        public void onModeChanged(int mode) {
            events.add("mode " + mode);
        }
        public void onStopMirror() {
            events.add("stop");
        }
        public void onDeviceNameChanged() {
            // Reads the name from the current device, so the event shows whether the module
            // renamed it before calling back.
            events.add("name " + SessionManager.getInstance().getCurrentDevice().getName());
        }
        public void onClientDisconnected(long clientId, boolean remote) {
            events.add("disconnected " + clientId + " " + remote);
        }
    };

    @After
    public void clearDevice() {
        // Without this the singleton would carry one test's device into the next.
        SessionManager.getInstance().setCurrentDevice(null);
    }

    /**
     * For example, ints(1) gives the four bytes 0 0 0 1.
     */
    private static byte[] ints(int... values) {
        ByteBuffer data = ByteBuffer.allocate(values.length * 4);
        for (int v : values) data.putInt(v);
        return data.array();
    }

    @Test
    public void boxMessagesReachTheScreensHandlers() {
        module.setMessageProcessor(messages);
        module.setSpeakerControlProcessor(new SpeakerControlProcessor() {
            public void onCameraStateChanged(int state) {
                events.add("camera " + state);
            }
            public void onMicStateChanged(int state) {
                events.add("mic " + state);
            }
        });
        module.setMultimediaProcessor(new MultimediaProcessor() {
            public void onClose() {
                events.add("media closed");
            }
        });
        SessionManager.getInstance().setCurrentDevice(new DeviceInfo("old", "127.0.0.1", 6666));

        // Each call passes client 1, a type, the payload, offset 0 and the payload length.
        module.onJniMessageReceived(1, 12, ints(1), 0, 4);
        module.onJniMessageReceived(1, 6, ints(3), 0, 4);
        // Five ints make 20 bytes; with a leading 0x10 the next four values reach onRequestMirror,
        // while the 0x0F case on the next line arrives as all zeros.
        module.onJniMessageReceived(1, 0x2008, ints(0x10, 1280, 720, 60, 1), 0, 20);
        module.onJniMessageReceived(1, 0x2008, ints(0x0F, 1280, 720, 60, 1), 0, 20);
        // One type with no payload must produce both the stop and the multimedia close, in that
        // order.
        module.onJniMessageReceived(1, 0x2009, null, 0, 0);
        // Three bytes of text rename the current device from "old" to "Box" before
        // onDeviceNameChanged runs.
        module.onJniMessageReceived(1, 0x7028, "Box".getBytes(), 0, 3);
        module.onJniMessageReceived(1, 0x1007, ints(1), 0, 4);
        module.onJniMessageReceived(1, 0x1008, ints(0), 0, 4);

        assertEquals(List.of("result 1", "mode 3", "mirror 1280 720 60 1", "mirror 0 0 0 0", "stop",
                "media closed", "name Box", "camera 1", "mic 0"), events);
    }

    @Test
    public void disconnectResetsEveryScreen() {
        module.setMessageProcessor(messages);
        module.setTvScreenProcessor(new ScreenCallback() {
            public void onDisconnected() {
                events.add("screen");
            }
        });
        module.setScreenshotProcessor(new ScreenshotProcessor() {
            public void onSessionClosed() {
                events.add("screenshot");
            }
        });
        module.setWirelessTalkProcessor(new TalkProcessor() {
            public void onDisconnected() {
                events.add("talk");
            }
        });
        module.setControllerProcessor(new ControllerCallback() {
            public void onExit() {
                events.add("controller");
            }
        });
        BaseApplication.videoHeader = new VideoHeader();

        // Type 2 through the String overload is the disconnect path: the message processor hears
        // client 7 with remote true, each screen processor is reset in the asserted order, and the
        // shared videoHeader is cleared.
        module.onJniMessageReceived(7, 2, "127.0.0.1", 0, 0);

        assertEquals(List.of("disconnected 7 true", "screen", "screenshot", "talk", "controller"), events);
        assertNull(BaseApplication.videoHeader);
    }

    @Test
    public void videoFramesFillTheBoundBufferAndOversizedOnesAreDropped() {
        module.setMessageProcessor(messages);
        module.setTvScreenProcessor(new ScreenCallback() {
            public void onVideoData(long clientId, ByteBuffer data, int length) {
                events.add(data.position() + "-" + data.limit());
            }
        });
        // Binds a buffer for client 3 with the flag pair used for video here; the audio test uses
        // the opposite pair.
        module.bindJniBuffer(3, true, false);

        // 100 bytes reach onVideoData as a buffer at position 0 with limit 100.
        module.onJniMessageReceived(3, 0x2002, null, 0, 100);
        // 2 * 1024 * 1024 + 1 = 2,097,153 bytes, one more than 2 MiB, is dropped without a
        // callback.
        module.onJniMessageReceived(3, 0x2002, null, 0, 2 * 1024 * 1024 + 1);
        // Type 0x2003 on this binding never reaches onVideoData.
        module.onJniMessageReceived(3, 0x2003, null, 0, 10);

        assertEquals(List.of("0-100"), events);
    }

    @Test
    public void audioSendsTheBytesLeftInTheSourceBuffer() throws Exception {
        // init pairs with destroy in the finally block, which runs even when an assertion fails.
        module.init();
        try (ServerSocket server = new ServerSocket(0)) {
            long client = module.connect("127.0.0.1", server.getLocalPort());
            try (Socket box = server.accept()) {
                module.bindJniBuffer(client, false, true);
                ByteBuffer chunk = ByteBuffer.wrap(new byte[]{9, 9, 1, 2, 3, 4});
                // Position 2 leaves four bytes, 1 2 3 4; only those remaining bytes must be sent
                // and counted in the return value.
                chunk.position(2);

                assertEquals(4, module.sendAudioData(client, chunk));
                DataInputStream in = new DataInputStream(box.getInputStream());
                // On the wire: int type 0x2003, int length 4, then the payload, read big-endian by
                // DataInputStream.
                assertEquals(0x2003, in.readInt());
                assertEquals(4, in.readInt());
                byte[] payload = new byte[4];
                in.readFully(payload);
                assertArrayEquals(new byte[]{1, 2, 3, 4}, payload);
            }
        } finally {
            module.destroy();
        }
    }
}
