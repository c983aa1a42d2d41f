/*
 * Turns gyroscope readings into relative mouse moves sent through the shared session, while the
 * touchpad view supplies left, middle and right button events. The gyroscope listener is
 * registered in onResume and removed in onPause, using the manager and sensor fetched in onCreate.
 * Each reading is scaled, split into ten equal steps and handed to the thread pool. Button and
 * reset commands go through the same pool.
 */
package cn.synenia.jkf.controller.fragment;

import app.utils.ByteUtils;
import app.utils.ThreadPoolManager;

import app.settings.AppSettings;

import session.SessionManager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.synenia.jkf.widget.MouseTouchpadView;

import mouse.MouseEventListener;
import mouse.MouseManager;

import app.attrs.LayoutIds;
import app.attrs.ViewIds;

public class AirMouseFragment extends BaseFragment implements SensorEventListener {

    private MouseTouchpadView touchpad;

    private ImageView touchPointView;

    private ImageView centerButton;

    private SensorManager manager;
    private Sensor sensor;

    private MouseEventListener mouseListener = new MouseEventListener() {
        @Override
        public void onMove(float dx, float dy) {
        }

        @Override
        public void onLeftPress() {
            sendCommandAsync(16389, 0, 0);
        }

        @Override
        public void onMiddleClick() {
            sendCommandAsync(16388, 0, 0);
        }

        @Override
        public void onRightRelease() {
            sendCommandAsync(16386, 0, 0);
        }
    };

    private void findViews(View decorView) {
        touchpad = decorView.findViewById(ViewIds.touchpad);
        touchPointView = decorView.findViewById(ViewIds.touchPoint);
        centerButton = decorView.findViewById(ViewIds.centerButton);
    }

    /**
     * Packs dx and dy as two big-endian 4-byte ints into an 8-byte payload and sends it under the
     * given command id.
     */
    private static void sendMouseCommand(int dx, int dy, int cmdId) {
        byte[] content = new byte[8];
        ByteUtils.writeBigEndianInt(dx, content, 0);
        ByteUtils.writeBigEndianInt(dy, content, 4);
        SessionManager.getInstance().sendMessage(cmdId, content, 0, content.length);
    }

    /**
     * Sends count separate messages under id 16387, the id MouseFragment uses for touchpad moves.
     * Each message carries the same step, so the receiver sees the total as count small moves.
     */
    private static void sendMoveRepeat(int count, int x, int y) {
        byte[] content = new byte[8];
        for (int i = 0; i < count; i++) {
            ByteUtils.writeBigEndianInt(x, content, 0);
            ByteUtils.writeBigEndianInt(y, content, 4);
            SessionManager.getInstance().sendMessage(16387, content, 0, content.length);
        }
    }

    public static AirMouseFragment newInstance() {
        return new AirMouseFragment();
    }

    private void sendCommandAsync(int command, int dx, int dy) {
        ThreadPoolManager.getInstance().execute(() -> sendMouseCommand(dx, dy, command));
    }

    // Splits the movement into `digit` equal steps sent one after another.
    private void sendMoveAsync(int dx, int dy, int digit) {
        // Both deltas are ints here, so this returns only when both are zero.
        if (Math.abs(dx) < 1 && Math.abs(dy) < 1) return;
        // Integer division drops the remainder: dx 24 over 10 steps gives 2 per step, 20 in all.
        int x = dx / digit;
        int y = dy / digit;
        ThreadPoolManager.getInstance().execute(() -> sendMoveRepeat(digit, x, y));
    }

    @Override
    protected void setupViews(View view) {
        findViews(view);
        MouseManager mgr = new MouseManager(getContext());
        mgr.setMouseListener(mouseListener);
        touchpad.setMouseManager(mgr);
        touchpad.setTouchPoint(touchPointView);
        centerButton.setOnClickListener(new View.OnClickListener() {
            private static void sendResetCommand() {
                byte[] content = new byte[16];
                ByteUtils.writeBigEndianInt(-1, content, 0);
                ByteUtils.writeBigEndianInt(-1, content, 4);
                ByteUtils.writeBigEndianInt(-1, content, 8);
                ByteUtils.writeBigEndianInt(-1, content, 12);
                SessionManager.getInstance().sendMessage(16640, content, 0, content.length);
            }

            @Override
            public void onClick(View view) {
                // Like every other send in this class, the reset is handed to the thread pool
                // rather than sent from the click handler itself.
                ThreadPoolManager.getInstance().execute(() -> sendResetCommand());
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.fragmentAirMouse;
    }

    @Override
    public void onAccuracyChanged(Sensor s, int a) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensor = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    @Override
    public void onPause() {
        super.onPause();
        manager.unregisterListener(this, sensor);
    }

    @Override
    public void onResume() {
        super.onResume();
        manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onSensorChanged(SensorEvent e) {

        float[] values = e.values;
        float x = values[0];
        float y = values[1];
        float z = values[2];

        // Readings with both the x and z rates under 0.0005 in magnitude are dropped. The y rate
        // is only logged and never used for movement.
        if (Math.abs(x) < 0.0005f && Math.abs(z) < 0.0005f) return;

        // Only negative x rates are boosted by 1.15, so turning one way moves the pointer slightly
        // further than the same rate in the other direction.
        if (x < 0) {
            x = x * 1.15f;
        }

        Log.d("AirMouse", "x: " + x + ", y: " + y + ", z: " + z + ", a: " + e.accuracy);

        // Gyroscope rates are scaled to screen size and sensitivity.
        int n = AppSettings.getInstance(getContext()).getMouseSensitivity() + 1;
        // Example at sensitivity 4 (n is 5): z -0.5 and x 0.2 give a 960 and b -216. Multiplying
        // by n gives 4800 and -1080, and dividing by 200 gives 24 and -5. sendMoveAsync turns
        // these into ten steps of (2, 0).
        int a = (int) (-z * 1920);
        int b = (int) (-x * 1080);

        a *= n;
        b *= n;

        int sendDx = a / 200, sendDy = b / 200;

        sendMoveAsync(sendDx, sendDy, 10);
    }
}
