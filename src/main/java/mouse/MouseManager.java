/*
 * Classifies each gesture once, on release. onTouchDown resets the state, and onTouchMove either
 * stays inside the slop, streams deltas as a drag, or marks the gesture as multi-touch. onTouchUp
 * turns whatever is left into one click.
 */
package mouse;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns a touchpad's touch stream into mouse events. A gesture that stays within the touch slop
 * is a click: one finger quick is a left press, one finger held past the long-press time a right
 * release, two or more fingers a middle click. Past the slop, each move of the first finger is a
 * relative move; once a second finger lands the gesture sends no more moves.
 */
public class MouseManager {
    private final int touchSlop;
    private final long longPressTime = ViewConfiguration.getLongPressTimeout();
    private MouseEventListener listener;
    private float downX, downY, lastX, lastY;
    private long downTime;
    private boolean dragging;
    private boolean multiTouch;

    public MouseManager(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMouseListener(MouseEventListener listener) {
        this.listener = listener;
    }

    public void onTouchDown(MotionEvent event) {
        downX = lastX = event.getX();
        downY = lastY = event.getY();
        downTime = SystemClock.uptimeMillis();
        dragging = false;
        // The flags hold for the whole gesture: once a second finger is seen, the gesture is
        // multi-touch until the next down.
        multiTouch = event.getPointerCount() > 1;
    }

    public void onTouchMove(MotionEvent event) {
        if (event.getPointerCount() > 1) multiTouch = true;
        if (multiTouch) return;
        float x = event.getX(), y = event.getY();
        // The slop is a straight-line distance from the down point. With slop 8, a move of (5, 5)
        // is 7.07 and is ignored.
        if (!dragging && Math.hypot(x - downX, y - downY) <= touchSlop) return;
        dragging = true;
        // The first delta is measured from the down point, so the distance inside the slop is not
        // lost.
        if (listener != null) listener.onMove(x - lastX, y - lastY);
        lastX = x;
        lastY = y;
    }

    public void onTouchUp() {
        // Any drag, including one that a cancel has set, sends no click.
        if (dragging || listener == null) return;
        if (multiTouch) {
            listener.onMiddleClick();
        } else if (SystemClock.uptimeMillis() - downTime >= longPressTime) {
            listener.onRightRelease();
        } else {
            listener.onLeftPress();
        }
    }

    /** A cancelled gesture clicks nothing. */
    public void onTouchCancel() {
        dragging = true;
    }
}
