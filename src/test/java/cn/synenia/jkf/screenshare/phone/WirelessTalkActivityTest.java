/*
 * Tests WirelessTalkActivity with two Robolectric cameras: back, oriented 90, and front, oriented
 * 270. Camera and microphone permissions are granted in setUp and the talk setting is turned on.
 * The first test opens the screen from MainActivity connected to the box and follows the talk
 * through its box output in order: start, camera angles, audio, stop, photo upload, then the box
 * reporting it cannot talk. The other tests build the activity directly, without a box, to check
 * releasing and leaving, the setting turned off and a refused permission. tearDown destroys only
 * what each test created.
 */
package cn.synenia.jkf.screenshare.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.attrs.ViewIds;
import app.settings.AppSettings;
import cn.synenia.jkf.multimedia.bean.PhotoBean;
import flutter.camera.camera2.Camera2Controller;
import session.SessionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Wireless talk with the host's camera and microphone as Robolectric gives them, against the box
 * stand-in (stubs/tvbox) for the job.
 */
@RunWith(RobolectricTestRunner.class)
public class WirelessTalkActivityTest {
    /**
     * Shared by setUp and the tests for permissions, cameras and AppSettings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from the box's output by the reader thread in the first test and consumed by
     * expect().
     */
    private final BlockingQueue<String> boxOutput = new LinkedBlockingQueue<>();
    private Process box;
    private ActivityController<WirelessTalkActivity> controller;
    private ActivityController<MainActivity> mainController;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Ids "0" and "1", so the box's reported angle shows which camera is in use: 90 for the
        // back camera and 270 for the front one.
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270));
        AppSettings.getInstance(app).setWirelessTalk(true);
    }

    @After
    public void tearDown() {
        // Each controller is null unless its test built it. The box part runs only in the test
        // that started one.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (mainController != null) {
            mainController.pause();
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        if (box != null) {
            SessionManager.getInstance().disconnect();
            SessionManager.getInstance().setCurrentDevice(null);
            box.destroy();
        }
    }

    private static CameraCharacteristics camera(int facing, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        return characteristics;
    }

    @Test
    public void fromTheMainScreenTalkSendsAudioAndAPhotoReachesTheBox() throws Exception {
        box = new ProcessBuilder("bash", "stubs/tvbox/run.sh", "0").redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(box.getInputStream()));
        new Thread(() -> {
            try {
                reader.lines().forEach(boxOutput::add);
            } catch (UncheckedIOException closed) {
                // the box was stopped
            }
        }).start();
        System.setProperty("jkf.scan.port", expect("listening 127.0.0.1:", 60).replaceAll(".*:(\\d+) .*", "$1"));
        AppStart.onWifi();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView list = picker.findViewById(R.id.rvDevices);
        // Waits up to 200 × 50 ms for the picker's first row. If none arrives, getChildAt(0) is
        // null and the click below fails.
        for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
            AppStart.waitMain(50);
        }
        ((View) list.getChildAt(0).findViewById(R.id.deviceName).getParent()).performClick();
        picker.findViewById(R.id.btnConfirm).performClick();
        expect("connected /127.0.0.1:");
        AppStart.waitMain(500);

        main.findViewById(R.id.smart_talk_btn).performClick();
        // The talk button's message reaches the box, and ScreenshotActivity-style intent capture
        // follows: each poll drains all started intents and keeps the one for
        // WirelessTalkActivity.
        expect("recv 0xc ");
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            AppStart.waitMain(50);
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(WirelessTalkActivity.class.getName())) {
                    started = next;
                }
            }
        }
        // Robolectric does not launch it, so the activity is built from the captured intent.
        controller = Robolectric.buildActivity(WirelessTalkActivity.class, started).setup();
        WirelessTalkActivity talk = controller.get();

        talk.findViewById(ViewIds.screenshare_btn_wireless_talk).performClick();
        AppStart.waitMain(300);
        // Starting talk opens the back camera first, at angle 90. The capture button then switches
        // to the front camera, at 270.
        expect("talk start");
        expect("camera angle 90");
        talk.findViewById(ViewIds.screenshare_ib_capture_wireless_talk).performClick();
        AppStart.waitMain(300);
        expect("camera angle 270");
        View press = talk.findViewById(ViewIds.screenshare_view__wireless_talk);
        // Holding the press view starts talk, and its first audio frame must end in ADTS.
        // Releasing it stops talk after the 800 ms wait.
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        expect("talk start");
        assertTrue(expect("audio frame 1: ").endsWith("ADTS"));
        press.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 10, 0));
        AppStart.waitMain(800);
        expect("talk stop");

        // The preview surface comes up, the photo button starts the still capture, and the camera's
        // capture ends in onPictureSaved with the saved JPEG.
        TextureView preview = talk.findViewById(ViewIds.texture_view);
        // Gives the preview a surface and reports it available at 720x1280, as the view would on
        // screen.
        preview.setSurfaceTexture(new SurfaceTexture(0));
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 720, 1280);
        talk.findViewById(ViewIds.screenshare_ib_settings_wireless_talk).performClick();
        AppStart.waitMain(300);
        File folder = talk.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File jpeg = new File(folder, "IMG_1.jpg");
        // Seven bytes framed by the JPEG start (0xFF 0xD8) and end (0xFF 0xD9) markers. The box's
        // "fetched 0 7 bytes" line confirms it got the whole file.
        Files.write(jpeg.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        // The capture's completion is simulated by calling the activity's pictureCallback field
        // directly with this file.
        Camera2Controller.PictureCallback camera = ReflectionHelpers.getField(talk, "pictureCallback");
        camera.onPictureSaved(new PhotoBean(jpeg.getPath(), jpeg.getName(), "", folder.getName(), jpeg.lastModified()));
        AppStart.waitMain(100);
        assertEquals(talk.getString(R.string.screenshare_access_photo_path, jpeg.getPath()), ShadowToast.getTextOfLatestToast());
        expect("index version");
        assertTrue(expect("fetched 0 ").startsWith("fetched 0 7 bytes"));
        assertEquals(View.VISIBLE, talk.findViewById(ViewIds.screenshare_iv_photo_wireless_talk).getVisibility());

        // A box without talk says so: the tip shows and the setting goes off.
        new PrintStream(box.getOutputStream(), true).println("intercom unsupported");
        for (int i = 0; i < 100 && AppSettings.getInstance(app).isWirelessTalk(); i++) {
            AppStart.waitMain(50);
        }
        AppStart.waitMain(100);
        assertFalse(AppSettings.getInstance(app).isWirelessTalk());
        assertEquals(talk.getString(R.string.screenshare_connect_client_tips),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(ViewIds.tvContent)).getText().toString());
    }

    @Test
    public void leavingRightAfterReleasingTheTalkButtonStopsTalking() {
        // Built without a box or session, this test checks only the mTalk flag: true while
        // pressed, and false once the activity has paused and stopped right after release.
        controller = Robolectric.buildActivity(WirelessTalkActivity.class).setup();
        WirelessTalkActivity talk = controller.get();
        View press = talk.findViewById(ViewIds.screenshare_view__wireless_talk);
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(ReflectionHelpers.<Boolean>getField(talk, "mTalk"));
        press.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 10, 0));
        controller.pause().stop();
        AppStart.waitMain(800);
        assertFalse(ReflectionHelpers.<Boolean>getField(talk, "mTalk"));
        controller.destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        controller = null;
    }

    @Test
    public void withTheSettingOffTheStartButtonShowsTheTip() {
        // With the setting off, the start button shows the tip but stays visible, and confirming
        // the tip finishes the activity.
        AppSettings.getInstance(app).setWirelessTalk(false);
        controller = Robolectric.buildActivity(WirelessTalkActivity.class).setup();
        WirelessTalkActivity talk = controller.get();
        talk.findViewById(ViewIds.screenshare_btn_wireless_talk).performClick();
        AppStart.waitMain(100);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(talk.getString(R.string.screenshare_connect_client_tips),
                ((TextView) tip.findViewById(ViewIds.tvContent)).getText().toString());
        assertEquals(View.VISIBLE, talk.findViewById(ViewIds.screenshare_btn_wireless_talk).getVisibility());
        tip.findViewById(ViewIds.btnConfirm).performClick();
        assertTrue(talk.isFinishing());
    }

    @Test
    public void aDeniedPermissionClosesTheScreenWithItsToast() {
        // A refused RECORD_AUDIO makes setup request it. The denial is then delivered with request
        // code 5003, and the screen must show its toast and finish.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(WirelessTalkActivity.class).setup();
        WirelessTalkActivity talk = controller.get();
        String[] asked = shadowOf(talk).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        assertFalse(talk.isFinishing());
        talk.onRequestPermissionsResult(5003, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(talk.getString(R.string.screenshare_reject_permissions), ShadowToast.getTextOfLatestToast());
        assertTrue(talk.isFinishing());
    }

    private String expect(String start) throws InterruptedException {
        return expect(start, 10);
    }

    /**
     * Each poll waits up to the given seconds for the next line, and non-matching lines are
     * dropped. Silence for that long fails the test.
     */
    private String expect(String start, int seconds) throws InterruptedException {
        for (String line; (line = boxOutput.poll(seconds, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(start)) {
                return line;
            }
        }
        throw new AssertionError("no " + start);
    }
}
