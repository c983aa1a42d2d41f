/*
 * Turns touches on this view into MouseManager calls. It also moves a separate indicator view to
 * the finger, showing it on down and hiding it on up or cancel. Both setters must be called before
 * the first touch, since onTouchEvent uses the two fields without null checks.
 */
package cn.synenia.jkf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import mouse.MouseManager;

public class MouseTouchpadView extends View {
    private MouseManager mouseManager;
    private View touchPoint;

    public MouseTouchpadView(Context context, @Nullable AttributeSet attrs) {
        this(context,attrs,0);
    }

    public MouseTouchpadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void moveTouchPoint(float x,float y){
        touchPoint.setX(x);
        touchPoint.setY(y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Moved on every event, up and cancel included, using coordinates relative to this view.
        moveTouchPoint(event.getX(),event.getY());
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                touchPoint.setVisibility(VISIBLE);
                mouseManager.onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                mouseManager.onTouchMove(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                touchPoint.setVisibility(GONE);
                mouseManager.onTouchCancel();
                break;
            case MotionEvent.ACTION_UP:
                touchPoint.setVisibility(GONE);
                mouseManager.onTouchUp();
                performClick();
                break;
            default:
                break;
        }
        // Always consumes the event, so the whole gesture, moves and up included, keeps arriving
        // here.
        return true;
    }

    /**
     * Adds no behaviour; the click fired on ACTION_UP goes through this override.
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setMouseManager(MouseManager mouseManager) {
        this.mouseManager = mouseManager;
    }

    public void setTouchPoint(View touchPoint) {
        this.touchPoint = touchPoint;
    }
}
