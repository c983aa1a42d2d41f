/*
 * Relays touchpad gestures as mouse commands over the shared session: moves are scaled by the
 * current sensitivity setting, and button events are sent with zero deltas. Every send is queued
 * on the thread pool. The sensitivity is read from settings on each move, so a value saved by the
 * sensitivity dialog applies from the next move on.
 */
package cn.synenia.jkf.controller.fragment;

import app.utils.ByteUtils;
import app.utils.ThreadPoolManager;

import app.settings.AppSettings;

import session.SessionManager;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.synenia.jkf.widget.MouseTouchpadView;

import mouse.MouseEventListener;
import mouse.MouseManager;

import app.attrs.LayoutIds;
import app.attrs.ViewIds;

public class MouseFragment extends BaseFragment {

    private MouseTouchpadView touchpad;

    private ImageView touchPointView;

    private MouseEventListener mouseListener = new MouseEventListener() {
        @Override
        public void onMove(float dx, float dy) {
            // Adding one makes sensitivity 0 scale by 1, so the touchpad delta passes through
            // unchanged apart from truncation.
            int n = AppSettings.getInstance(getContext()).getMouseSensitivity() + 1;
            // Scaled before truncating: dx 2.7 at sensitivity 2 sends 8, and dx 0.9 sends 2.
            int sendDx = (int) (dx * n);
            int sendDy = (int) (dy * n);
            // Id 16387 carries moves; AirMouseFragment uses the same id for its gyroscope steps.
            sendCommandAsync(16387, sendDx, sendDy);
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
    }

    /**
     * The payload is always 8 bytes, dx then dy as big-endian ints, even for button commands that
     * carry zeros.
     */
    private static void sendMouseCommand(int dx, int dy, int command) {
        byte[] content = new byte[8];
        ByteUtils.writeBigEndianInt(dx, content, 0);
        ByteUtils.writeBigEndianInt(dy, content, 4);
        SessionManager.getInstance().sendMessage(command, content, 0, content.length);
    }

    public static MouseFragment newInstance() {
        return new MouseFragment();
    }

    private void sendCommandAsync(int command, int dx, int dy) {
        ThreadPoolManager.getInstance().execute(() -> sendMouseCommand(dx, dy, command));
    }

    @Override
    protected void setupViews(View view) {
        findViews(view);

        MouseManager mgr = new MouseManager(getContext());
        mgr.setMouseListener(mouseListener);
        touchpad.setMouseManager(mgr);
        touchpad.setTouchPoint(touchPointView);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.fragmentMouse;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
