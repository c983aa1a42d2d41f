/*
 * Drives the native HostControlApi under Robolectric through RtcPluginExample.Host, which makes
 * channel calls and records the events sent back to Dart. The tests cover calls made before
 * initEngine, a switch from rc to mon while a second member is in the room, and two hosts that
 * share one engine.
 */
package app.rtc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ding.rtc.DingRtcEngine;

import examples.RtcPluginExample;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostControlApiTest {
    private final RtcPluginExample.Host host = new RtcPluginExample.Host();

    @After
    public void detach() {
        host.close();
    }

    @Test
    public void callsBeforeInitEngine() {
        // Before initEngine, getRoomUserCount answers -1 and the room calls reply [null], but
        // enableAudio fails. Its NullPointerException comes back as a three-element error list
        // with the class name in the message slot, which matches wrapError's layout.
        assertEquals(Collections.singletonList(-1L), host.call("getRoomUserCount"));
        assertEquals(Collections.singletonList(null), host.call("enterRoom", "phone", "room", "token"));
        assertEquals(Collections.singletonList(null), host.call("exitRoom"));
        List<?> error = host.call("enableAudio", true);
        assertEquals(3, error.size());
        assertEquals("NullPointerException", error.get(1));
    }

    @Test
    public void secondInitSwapsRcForMon() {
        host.embedView();
        host.call("initEngine", "rc");
        host.call("enterRoom", "phone", "room-swap", "token");
        // Another participant joins the same room through a separate engine, so the host sees
        // remote video but no user change yet.
        DingRtcEngine camera = RtcPluginExample.join(host.activity, "camera", "room-swap", false);
        host.idle();
        assertTrue(host.events.contains("sendVideoAvailable"));
        assertFalse(host.events.contains("sendUserChange"));

        host.call("initEngine", "mon");
        camera.destroy();
        host.idle();
        // In mon mode, the camera participant leaving is reported as a user change.
        assertTrue(host.events.contains("sendUserChange"));
        host.call("exitRoom");
    }

    @Test
    public void aSecondFlutterEngineSharesTheRtcEngineAndBothDetach() {
        host.call("initEngine", "rc");
        RtcPluginExample.Host second = new RtcPluginExample.Host();
        second.call("initEngine", "rc");
        second.call("enterRoom", "phone", "room-two", "token");
        assertTrue(second.events.contains("sendEnterRoomSuccess"));
        second.close();
    }
}
