/*
 * Drives ScreenCastingPlugin over an in-process method channel the way a Flutter app and its Dart
 * side would, with a TvBoxProcess serving as the box on a local port and a SystemProjection
 * granting capture consent. Host builds the activity, hands the bind of ScreenService a real
 * binder, registers the plug-in and records each method name the plug-in sends back to Dart in
 * events. Tests call channel methods, run the main looper until an expected event arrives, and
 * answer the activities the plug-in starts. The scan port system property and the SessionManager
 * and ScreenShareHelper singletons outlive a test, so close resets them. The single test walks
 * connect, sharing started by the app and by the box, the share screens and disconnect, and ends
 * by checking the exact event order.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import app.screenshare.ScreenShareHelper;
import app.settings.AppSettings;
import cn.synenia.jkf.multimedia.AudioActivity;
import cn.synenia.jkf.multimedia.FileActivity;
import cn.synenia.jkf.multimedia.PhotoActivity;
import cn.synenia.jkf.multimedia.VideoActivity;
import cn.synenia.jkf.screenshare.phone.SystemProjection;
import cn.synenia.jkf.screenshare.phone.TvBoxProcess;
import cn.synenia.jkf.screenshare.phone.service.ScreenService;
import screencast.ScreenCastingPlugin;
import session.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.InProcessMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * ScreenCastingPlugin registered as a Flutter app registers it, its channel called as Dart calls it,
 * against the TV box stand-in on this machine. Run: mvn -B -o test -Dtest=examples.ScreenCastingExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCastingExample {
    /**
     * The MAC that connect succeeds with; any other address, such as the one ending in 99 below,
     * ends in onDeviceNotFound instead.
     */
    public static final String BOX_MAC = "02:00:00:00:00:01";

    /** The Flutter host's part: the app's FlutterActivity, the engine's messenger and Dart's end of the channel. */
    public static class Host {
        public final FlutterActivity activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        /**
         * Method names received on Dart's side, in arrival order; a CopyOnWriteArrayList so the
         * waitFor conditions can read it while the handler appends.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public final TvBoxProcess box = new TvBoxProcess();
        public final SystemProjection system = new SystemProjection();
        private final InProcessMessenger messenger = new InProcessMessenger();
        /**
         * Built on the messenger's peer, the side opposite the one the plug-in registers on, so
         * invokeMethod here reaches the plug-in and the plug-in's calls land in the handler set in
         * the constructor.
         */
        private final MethodChannel dart = new MethodChannel(messenger.peer(), "kshare.flutter/start");

        public Host() throws Exception {
            // Points the plug-in's scan at the box's port; close clears it again so it does not
            // carry into the next test.
            System.setProperty("jkf.scan.port", String.valueOf(box.port));
            // The system's part of bindService: the ScreenService it creates for the app.
            ScreenService service = Robolectric.buildService(ScreenService.class).create().get();
            // Robolectric does not create services on bindService, so the binder of a
            // ScreenService created here is registered for that component and any bind to it
            // receives this binder.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(activity, ScreenService.class), service.onBind(null));
            // The phone's shared storage, without all-files access until the user allows it.
            ShadowEnvironment.addExternalDir("emulated");
            // Starts with MODE_DEFAULT so that shareFile first opens the all-files settings screen
            // rather than the file screen.
            allFilesAccess(AppOpsManager.MODE_DEFAULT);
            // Each call from the plug-in is recorded and then answered with success(null), so the
            // plug-in's own call completes.
            dart.setMethodCallHandler((call, result) -> {
                events.add(call.method);
                System.out.println("Dart <- " + call.method);
                result.success(null);
            });
            // What the app's FlutterActivity does when its engine is configured.
            ScreenCastingPlugin.registerWith(activity, messenger);
        }

        /** The all-files access switch of the system's settings screen. */
        public void allFilesAccess(int mode) {
            activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                    Process.myUid(), activity.getPackageName(), mode);
        }

        /** A channel call as Dart makes it; the answer, "error code: message" or "not implemented". */
        public Object call(String method, Object arguments) {
            // Single-element arrays let the anonymous Result write to values the enclosing method
            // reads; the separate flag tells a success carrying null apart from no answer yet.
            Object[] answer = new Object[1];
            boolean[] answered = {false};
            dart.invokeMethod(method, arguments, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    answer[0] = result;
                    answered[0] = true;
                }

                @Override
                public void error(String code, String message, Object details) {
                    answer[0] = "error " + code + ": " + message;
                    answered[0] = true;
                }

                @Override
                public void notImplemented() {
                    answer[0] = "not implemented";
                    answered[0] = true;
                }
            });
            // Answers may be posted to the main looper, so this runs it until one arrives; if none
            // comes within the limit, the method returns null just as a null success would.
            waitFor(() -> answered[0]);
            System.out.println("Dart -> " + method + (arguments == null ? "" : " " + arguments) + " = " + answer[0]);
            return answer[0];
        }

        /**
         * Sends the argument as a one-entry map under the key "mac".
         */
        public Object connect(String mac) {
            return call("connect", Collections.singletonMap("mac", mac));
        }

        /** The app's FlutterActivity.onActivityResult, handed on as the plug-in asks. */
        public void activityResult(int requestCode, int resultCode, Intent data) {
            ScreenCastingPlugin.onActivityResult(requestCode, resultCode, data);
            // The condition already holds, so the loop never runs and only the final idle does,
            // draining the tasks onActivityResult posted.
            waitFor(() -> true);
        }

        /** The consent screen the plug-in opened, answered as the user allows it. */
        public void allowCapture() {
            answerCapture(Activity.RESULT_OK, system.grant());
        }

        public void answerCapture(int resultCode, Intent data) {
            ShadowActivity.IntentForResult[] consent = {null};
            waitFor(() -> {
                // Drains every activity started for a result and keeps the last one with request
                // code 5001; any others are dropped, and the drain repeats each round until a
                // match appears.
                for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                    consent[0] = next.requestCode == 5001 ? next : consent[0];
                }
                return consent[0] != null;
            });
            // If no match arrived within the wait, consent[0] is still null and the test fails
            // here.
            assertEquals(5001, consent[0].requestCode);
            // Answers under the same request code the plug-in used to start the consent screen.
            activityResult(5001, resultCode, data);
        }

        /** The last screen the plug-in opened since the previous look. */
        public String opened() {
            String last = null;
            // Drains all started activities, so the next call reports only newer ones; an intent
            // without a component, such as the settings screen, is reported by its action.
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                last = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
            }
            System.out.println("opened: " + last);
            return last;
        }

        /** Runs the main looper until the condition holds (at most 15 s). */
        public void waitFor(BooleanSupplier condition) {
            // At most 300 rounds of 50 ms looper time each, giving 15 s; the real sleep between
            // rounds lets work on other threads, such as the box connection, move on.
            for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt stops the wait at once and also skips the final idle.
                    return;
                }
            }
            // Runs whatever the last change of the condition posted, so callers see its effects
            // too.
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** Ends the plug-in as the app does when it leaves, and leaves the session for whoever runs next. */
        public void close() {
            // The helper and session are singletons shared by every test in the run, so their
            // state is torn down here before the box is closed.
            ScreenShareHelper.destroyInstance();
            SessionManager session = SessionManager.getInstance();
            session.getServer().init();
            session.getServer().setMessageProcessor(null);
            session.getServer().setSpeakerControlProcessor(null);
            session.setCurrentDevice(null);
            session.setClientId(0);
            System.clearProperty("jkf.scan.port");
            box.close();
        }
    }

    private Host host;

    @After
    public void leave() {
        // host is assigned inside the test, so this closes whatever that test built.
        host.close();
    }

    @Test
    public void connectShareTheScreenAndOpenEachShareScreen() throws Exception {
        host = new Host();
        // An empty MAC is refused with an error, which call renders as "error code: message".
        assertEquals("error 发生错误: The deviceMac is empty", host.connect(""));
        // An unknown MAC is answered with null at once; the failure arrives later, as the
        // onDeviceNotFound event.
        assertEquals(null, host.connect("02:00:00:00:00:99"));
        host.waitFor(() -> host.events.contains("onDeviceNotFound"));
        assertEquals(false, host.call("isConnected", null));
        host.connect(BOX_MAC);
        host.waitFor(() -> host.events.contains("onConnectSuccess"));
        assertEquals(true, host.call("isConnected", null));
        host.box.expect("recv 0x5 ");

        // Granted before startScreen, since starting the sharing is what needs them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES);
        host.call("startScreen", null);
        // Answers the consent screen with RESULT_OK and the Intent from system.grant().
        host.allowCapture();
        host.waitFor(() -> host.events.contains("onScreenShareStart"));
        assertEquals(true, host.call("isScreening", null));
        host.call("stopScreen", null);
        host.waitFor(() -> host.events.contains("onScreenShareStop"));
        assertEquals(false, host.call("isScreening", null));

        // The box asks for the mirror itself (taken without asking, the app's default), then stops it.
        AppSettings.getInstance(host.activity).setAcceptInvitationManually(false);
        host.box.type("mirror");
        host.allowCapture();
        // Five events here are onDeviceNotFound, onConnectSuccess, one start, one stop and this
        // second start.
        host.waitFor(() -> host.events.size() == 5);
        assertEquals(true, host.call("isScreening", null));
        host.box.type("stop");
        host.waitFor(() -> host.events.size() == 6);
        assertEquals(false, host.call("isScreening", null));

        // Drains the activities started so far, so the checks below see only what each share call
        // opens.
        host.opened();
        host.call("shareVideo", null);
        assertEquals(VideoActivity.class.getName(), host.opened());
        host.call("shareAudio", null);
        assertEquals(AudioActivity.class.getName(), host.opened());
        host.call("sharePhoto", null);
        assertEquals(PhotoActivity.class.getName(), host.opened());
        host.call("shareFile", null);
        // Without all-files access, shareFile opens the settings screen by action only, so opened
        // returns the action instead of a class name.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, host.opened());
        // The user allows all-files access in the settings screen.
        host.allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // Passes the result on under request code 5009; with access now allowed, the plug-in opens
        // FileActivity.
        host.activityResult(5009, Activity.RESULT_OK, null);
        assertEquals(FileActivity.class.getName(), host.opened());

        // A method the plug-in does not handle is answered with notImplemented.
        assertEquals("not implemented", host.call("shareLocation", null));
        assertEquals("断开连接成功", host.call("disconnect", null));
        host.waitFor(() -> host.events.contains("onDisConnect"));
        assertEquals(false, host.call("isConnected", null));
        assertEquals(Arrays.asList("onDeviceNotFound", "onConnectSuccess", "onScreenShareStart", "onScreenShareStop",
                "onScreenShareStart", "onScreenShareStop", "onDisConnect"), host.events);
        // Confirms the projection that SystemProjection granted was stopped once sharing ended.
        assertTrue(host.system.stopped);
    }
}
