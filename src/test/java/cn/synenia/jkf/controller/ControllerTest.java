/*
 * Runs the controller screens against an external box process over the app's own SessionManager
 * and checks each action by the line the box prints. The box is started once for the class, and a
 * reader thread feeds its output into boxOutput. Before each test the session connects again and a
 * gyroscope is registered; after each test it disconnects and waits for the box to report the
 * close. Tests drive views on the main looper, and expect waits for the matching line, discarding
 * any lines in between.
 */
package cn.synenia.jkf.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.attrs.ViewIds;
import app.device.DeviceInfo;
import app.settings.AppSettings;
import cn.synenia.jkf.controller.dialog.MouseSensitivityDialog;
import cn.synenia.jkf.controller.fragment.AirMouseFragment;
import cn.synenia.jkf.controller.fragment.MouseFragment;
import cn.synenia.jkf.controller.fragment.PressKeyFragment;
import cn.synenia.jkf.controller.fragment.TouchFragment;
import session.MessageProcessor;
import session.SessionManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

/**
 * The controller screens against the box stand-in (stubs/tvbox) over the app's own session, on
 * 127.0.0.1. Each check waits for the line the box prints for what it received.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    private static Process box;
    /**
     * Writes commands to the box's standard input with auto-flush, so each println reaches the box
     * at once.
     */
    private static PrintStream typed;
    private static int port;
    /**
     * Collects the box's output lines, stdout and stderr merged, from the reader thread. expect
     * consumes them in order.
     */
    private static final BlockingQueue<String> boxOutput = new LinkedBlockingQueue<>();
    private final SessionManager session = SessionManager.getInstance();
    private Sensor gyroscope;

    @Before
    public void connect() throws Exception {
        if (box == null) {
            // The error stream is merged so the single reader thread sees everything the box
            // prints.
            box = new ProcessBuilder("bash", "stubs/tvbox/run.sh", "0").redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(box.getInputStream()));
            new Thread(() -> reader.lines().forEach(boxOutput::add)).start();
            port = Integer.parseInt(expect("listening 127.0.0.1:").replaceAll(".*:(\\d+) .*", "$1"));
            typed = new PrintStream(box.getOutputStream(), true);
        }
        // An anonymous MessageProcessor that overrides nothing, so replies from the box get the
        // interface's default handling.
        session.getServer().setMessageProcessor(new MessageProcessor() {});
        // The id that connect returns is stored on the session so later messages go out as this
        // client.
        session.setClientId(session.connect("127.0.0.1", port));
        session.setCurrentDevice(new DeviceInfo("TVBox", "127.0.0.1", port));
        expect("connected /127.0.0.1:");
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        // The gyroscope is created in each test and kept so the air-mouse test can address its
        // events to it.
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
    }

    @After
    public void disconnect() throws Exception {
        // Tests that end with the box closing the link reconnect first, so this disconnect always
        // has a connection and the box prints the closed line.
        session.disconnect();
        expect("closed /127.0.0.1:");
    }

    @AfterClass
    public static void stopBox() {
        box.destroy();
    }

    @Test
    public void opensOnTheBoxAnswersShowsItsAppsLaunchesOneAndClosesOnDisconnect() throws Exception {
        ActivityController<ControllerActivity> screen = Robolectric.buildActivity(ControllerActivity.class).setup();
        ControllerActivity activity = screen.get();
        // On setup the activity reports its display area and sends two requests, which the box
        // prints as received types 0x400b and 0x400e.
        expect("control: display area 0 ");
        expect("recv 0x400b 0");
        expect("recv 0x400e 0");
        SeekBar bar = activity.findViewById(ViewIds.sensitivitySeekBar);
        // The bar's starting progress is 5 on a device without a brand set.
        await(() -> bar.getProgress() == 5);

        ((RadioGroup) activity.findViewById(ViewIds.pageTabGroup)).check(ViewIds.fifthPageTab);
        RecyclerView grid = activity.findViewById(ViewIds.appList);
        // The app page lists four apps from the box, with "Music" at index 1.
        await(() -> grid.getChildCount() == 4);
        assertEquals("Music", ((TextView) grid.getChildAt(1).findViewById(ViewIds.appName)).getText().toString());
        expect("control: icon ");
        grid.getChildAt(1).performClick();
        expect("control: launch com.example.music");
        // A list the box sends while the page shows replaces the grid's.
        typed.println("text 0x400E [{\"name\":\"Radio\",\"packageName\":\"com.example.radio\",\"url\":\":1\"}]");
        await(() -> grid.getChildCount() == 1);
        assertEquals("Radio", ((TextView) grid.getChildAt(0).findViewById(ViewIds.appName)).getText().toString());

        // The box closes the link, which finishes the activity. The session reconnects so @After
        // has something to disconnect.
        typed.println("close");
        await(activity::isFinishing);
        session.setClientId(session.connect("127.0.0.1", port));
        expect("connected /127.0.0.1:");
    }

    @Test
    public void sensitivityBarAndVolumeKeysSendTheirValues() throws Exception {
        ControllerActivity activity = Robolectric.buildActivity(ControllerActivity.class).setup().get();
        SeekBar bar = activity.findViewById(ViewIds.sensitivitySeekBar);
        await(() -> bar.getProgress() == 5);
        // The bar starts at 5; each button moves it one step, and the box prints 60 and then 50,
        // so this bar's value goes out as ten times its progress.
        activity.findViewById(ViewIds.sensitivityUpButton).performClick();
        expect("control: sensitivity 60");
        activity.findViewById(ViewIds.sensitivityDownButton).performClick();
        expect("control: sensitivity 50");
        activity.findViewById(ViewIds.primaryKeyButton).performClick();
        expect("control: key 0xf704");
        activity.findViewById(ViewIds.secondaryKeyButton).performClick();
        expect("control: key 0xf706");

        // A kgzn box's bar runs 0 to 100 and sends the value as it is.
        ShadowBuild.setBrand("kgzn");
        ControllerActivity kgzn = Robolectric.buildActivity(ControllerActivity.class).setup().get();
        SeekBar kgznBar = kgzn.findViewById(ViewIds.sensitivitySeekBar);
        await(() -> kgznBar.getProgress() == 50);
        kgzn.findViewById(ViewIds.sensitivityUpButton).performClick();
        // On this brand, one step up from 50 is sent as 51.
        expect("control: sensitivity 51");
    }

    @Test
    public void eachPageSendsItsMessages() throws Exception {
        ControllerActivity activity = Robolectric.buildActivity(ControllerActivity.class).setup().get();
        RadioGroup tabs = activity.findViewById(ViewIds.pageTabGroup);

        // Air mouse: a rotation moves in ten steps, scaled by (sensitivity + 1); the centre
        // button re-centres.
        AppSettings.getInstance(activity).setMouseSensitivity(0);
        View air = page(activity, AirMouseFragment.class);
        // A single gyroscope event; the box must print ten identical moves of "2 1".
        shadowOf((SensorManager) context().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[]{-2f, 0f, -2.5f}).build());
        for (int k = 0; k < 10; k++) expect("control: mouse move 2 1");
        air.findViewById(ViewIds.centerButton).performClick();
        expect("control: air mouse centre");

        tabs.check(ViewIds.secondPageTab);
        View keys = page(activity, PressKeyFragment.class);
        int[] buttons = {ViewIds.keyButton1, ViewIds.keyButton2, ViewIds.keyButton3, ViewIds.keyButton4,
                ViewIds.keyButton5, ViewIds.keyButton6, ViewIds.keyButton7};
        String[] codes = {"ef0d", "ef52", "ef51", "ef54", "ef53", "ef5b", "ef5c"};
        for (int k = 0; k < 7; k++) {
            keys.findViewById(buttons[k]).performClick();
            expect("control: key 0x" + codes[k]);
        }

        tabs.check(ViewIds.thirdPageTab);
        View touch = page(activity, TouchFragment.class);
        // Down and move send their coordinates; both up and cancel send "up" with zero
        // coordinates.
        touch.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 40, 50));
        expect("control: touch down 40 50 0 0");
        touch.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 45, 60));
        expect("control: touch move 45 60 0 0");
        touch.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 45, 60));
        expect("control: touch up 0 0 0 0");
        touch.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 40, 50));
        expect("control: touch down 40 50 0 0");
        touch.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, 40, 50));
        expect("control: touch up 0 0 0 0");

        // Touchpad mouse: a drag moves by its distance times (sensitivity + 1); a tap clicks.
        AppSettings.getInstance(activity).setMouseSensitivity(2);
        tabs.check(ViewIds.fourthPageTab);
        View pad = page(activity, MouseFragment.class).findViewById(ViewIds.touchpad);
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 130, 120));
        expect("control: mouse move 90 60");
        // Whatever this up prints isn't asserted, because expect discards lines that don't match.
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 130, 120));
        // A down and up at the same point with no move in between is a tap and sends a left click.
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 10, 10));
        expect("control: mouse left");
    }

    @Test
    public void typedTextAndDeleteArriveAndADisconnectClosesTheInput() throws Exception {
        RemoteInputActivity input = Robolectric.buildActivity(RemoteInputActivity.class).setup().get();
        TextView field = input.findViewById(ViewIds.remoteEditText);
        field.append("你好 tv");
        // Appended text goes out as one message, and the field is then cleared.
        expect("control: text 你好 tv");
        assertEquals("", field.getText().toString());
        // Delete on the field is sent as a key with code 0xef5d.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        expect("control: key 0xef5d");

        typed.println("close");
        await(input::isFinishing);
        session.setClientId(session.connect("127.0.0.1", port));
        expect("connected /127.0.0.1:");
    }

    @Test
    public void mouseSensitivityDialogShowsAndKeepsTheValue() {
        AppSettings.getInstance(context()).setMouseSensitivity(3);
        MouseSensitivityDialog dialog = new MouseSensitivityDialog(context());
        dialog.show();
        SeekBar bar = dialog.findViewById(ViewIds.sensitivitySeekBar);
        TextView value = dialog.findViewById(ViewIds.sensitivityValue);
        assertEquals("3", value.getText().toString());
        // The label follows the bar while it moves; the stored value changes only after the
        // stop-tracking callback below.
        bar.setProgress(7);
        assertEquals("7", value.getText().toString());
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(7, AppSettings.getInstance(context()).getMouseSensitivity());
    }

    private static Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /**
     * Waits for a resumed fragment of the given type and returns its view, since switching tabs
     * makes the page appear only after the main looper runs. The one-element array carries the
     * result out of the lambda.
     */
    private static View page(ControllerActivity activity, Class<? extends Fragment> type) throws Exception {
        View[] view = new View[1];
        await(() -> {
            for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(page) && page.isResumed()) view[0] = page.getView();
            }
            return view[0] != null;
        });
        return view[0];
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and meta state is 0, which is enough for the
        // views' touch handling.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /**
     * Runs pending main-looper work before each 25 ms sleep, for about 5 seconds at most; the
     * final assert turns a timeout into a failure.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int k = 0; k < 200 && !condition.getAsBoolean(); k++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the main looper so queued UI work can send its messages, then drains the box's lines,
     * each poll waiting up to 100 ms. Lines that don't start with the prefix are dropped, so a
     * line consumed while waiting for an earlier one can't be matched later. Gives up after 300
     * rounds, at least 30 seconds.
     */
    private static String expect(String start) throws InterruptedException {
        for (int k = 0; k < 300; k++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line; (line = boxOutput.poll(100, TimeUnit.MILLISECONDS)) != null; ) {
                if (line.startsWith(start)) return line;
            }
        }
        throw new AssertionError("the box printed no " + start);
    }
}
