/*
 * Forwards raw multi-touch input from the whole fragment view as touch commands. Pointer down,
 * move and up each have their own command id. Each message carries x, y, pointer index and pointer
 * id as four big-endian ints, and it is queued on the shared thread pool from the view's touch
 * listener.
 */
package cn.synenia.jkf.controller.fragment;

import app.utils.ByteUtils;
import app.utils.ThreadPoolManager;

import session.SessionManager;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import app.attrs.LayoutIds;

public class TouchFragment extends BaseFragment {

    /**
     * Returns true for every event so the view keeps receiving the rest of a gesture after
     * ACTION_DOWN. Coordinates are cast to int, which drops the fraction.
     */
    private boolean onTouch(View view, MotionEvent event) {
        int actIdx = event.getActionIndex();

        // A cancel releases every pointer; other actions send nothing.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // For down events the index comes from getActionIndex, which points at the pointer
                // that changed, and that pointer's real id is sent with it.
                sendTouchAsync(16392, (int)event.getX(actIdx), (int)event.getY(actIdx), actIdx, event.getPointerId(actIdx));
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event can carry several pointers at once, so one message goes out per
                // pointer, with its index and 0 in the id slot.
                for (int iPt = 0; iPt < event.getPointerCount(); iPt++) {
                    sendTouchAsync(16393, (int)event.getX(iPt), (int)event.getY(iPt), iPt, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Up messages send 0 for x, y and id, so the released pointer is identified only
                // by its index.
                sendTouchAsync(16394, 0, 0, actIdx, 0);
                break;
            case MotionEvent.ACTION_CANCEL:
                for (int iPt = 0; iPt < event.getPointerCount(); iPt++) {
                    sendTouchAsync(16394, 0, 0, iPt, 0);
                }
                break;
        }

        return true;
    }

    private static void sendTouchCommand(int x, int y, int touchPointIndex, int touchPointId, int command) {
        byte[] body = new byte[16];
        ByteUtils.writeBigEndianInt(x, body, 0);
        ByteUtils.writeBigEndianInt(y, body, 4);
        ByteUtils.writeBigEndianInt(touchPointIndex, body, 8);
        ByteUtils.writeBigEndianInt(touchPointId, body, 12);
        SessionManager.getInstance().sendMessage(command, body, 0, body.length);
    }

    public static TouchFragment newInstance() {
        return new TouchFragment();
    }

    private void sendTouchAsync(int command, int x, int y, int touchPointIndex, int touchPointId) {
        ThreadPoolManager.getInstance().execute(() -> sendTouchCommand(x, y, touchPointIndex, touchPointId, command));
    }

    @Override
    protected void setupViews(View view) {
        view.setOnTouchListener((v, e) -> onTouch(v, e));
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.fragmentTouch;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
