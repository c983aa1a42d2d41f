/*
 * Lets the user pan and pinch-zoom a view that is at least as large as its parent, and keeps its
 * edges from pulling inside the parent. onTouch sorts events by action. A first finger starts a
 * drag and a second finger switches to pinch. Each move either pans through drag or resizes
 * through applyScale, and lifting the last finger snaps the view back within range. A pre-draw
 * listener on the parent keeps the bounds and parent size current, and the DragCallback hears each
 * down, move, scale and up.
 */
package floatwindow;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * 自定义浮动窗口触摸监听Listener
 */

public class FloatingViewTouchListener implements View.OnTouchListener {
    /**
     * Bounds are in the parent's own coordinates, from 0 to its width and height, and are
     * refreshed before each frame.
     */
    private int                          boundLeft;                        // 左边界
    private int                          boundTop;                         // 上边界
    private int                          boundRight;                       // 右边界
    private int                          boundBottom;                      // 下边界
    private int                          lastRawY;
    private int                          lastRawX;
    private int                          touchMode          = 0;           // 0:其他  32:单指拖动  33:多个手指缩放
    private boolean                      scaleEnabled       = true;        // 是否开启缩放；默认true；
    private boolean                      dragBlocked        = false;       // 是否阻止拖动;默认false,允许拖动
    /**
     * The last accepted zoom ratio of the current pinch, relative to the finger distance at its
     * start; it is reset to 1 on each finger down.
     */
    private float                        scale              = 1.0f;
    private float                        scaleStartDistance = 0f;          // 缩放开始时两指的距离
    /**
     * Both stay 0 until the parent's first pre-draw, and while either is 0 the clamping in drag
     * and on finger up is skipped.
     */
    private int                          parentHeight       = 0;
    private int                          parentWidth        = 0;
    private boolean                      throttle;
    private DragCallback                 callback;                         // 拖动回调

    /**
     * 设置触摸拦截监听
     *
     * @param parentView 触摸的父View
     */
    public FloatingViewTouchListener(ViewGroup parentView) {
        if (parentView != null) {
            parentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Returning true lets the frame draw, and the listener stays registered, so
                    // the bounds follow later size changes.
                    parentHeight = parentView.getMeasuredHeight();
                    parentWidth = parentView.getMeasuredWidth();
                    try {
                        boundLeft = 0;
                        boundRight = parentView.getRight() - parentView.getLeft();
                        boundTop = 0;
                        boundBottom = parentView.getBottom() - parentView.getTop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });

        }
        callback = new DragCallback() {
            @Override
            public void onDown(View v) {

            }

            @Override
            public void onUp(View v) {

            }

            @Override
            public void onMove(View v, int l, int t, int r, int b) {

            }

            @Override
            public void onScale(float zoom) {

            }
        };
    }


    /**
     * 拖动
     */
    private void drag(View v, MotionEvent event) {
        // 获取移动的偏移量
        int deltaX  = (int) event.getRawX() - lastRawX;
        int deltaY  = (int) event.getRawY() - lastRawY;
        int newLeft = v.getLeft() + deltaX;
        int newTop  = v.getTop() + deltaY;
        int newRiht = v.getRight() + deltaX;
        int newBtom = v.getBottom() + deltaY;

        // Clamping runs opposite to a usual bounds check because the view must cover the parent. A
        // left edge that moved right of boundLeft is pulled back to it, and likewise for the other
        // edges. For example, with a parent 1000 wide, a 1200-wide view dragged to left 50 is set
        // to 0..1200.
        if (parentWidth != 0 && parentHeight != 0) {
            // 限制在边界范围内
                if (newLeft > boundLeft) {
                    newRiht = boundLeft + v.getWidth();
                    newLeft = boundLeft;
                }
                if (newRiht < boundRight) {
                    newLeft = boundRight - v.getWidth();
                    newRiht = boundRight;
                }
                if (newTop > boundTop) {
                    newBtom = v.getHeight() + boundTop;
                    newTop = boundTop;
                }
                if (newBtom < boundBottom) {
                    newTop = boundBottom - v.getHeight();
                    newBtom = boundBottom;
                }

        }
        // 重绘视图
        v.layout(newLeft, newTop, newRiht, newBtom);
        callback.onMove(v,newLeft, newTop, newRiht, newBtom);
        // 重绘后，本地再记录一下当前的位置
        lastRawX = (int) event.getRawX();
        lastRawY = (int) event.getRawY();
    }

    /**
     * Resizes the view about its centre by the change in ratio times the parent's size, not the
     * view's. For example, with the parent 1000 wide, the view at 0..1000, this.scale 1 and a new
     * ratio of 1.2: f = -0.2 and deltaX = -100, so the view becomes -100..1100.
     */
    private void applyScale(View v, float scale) {
        // 和原始尺子大小比较
        int   width = Math.abs(boundRight - boundLeft);
        int   high  = Math.abs(boundBottom - boundTop);

        float f     = this.scale - scale;
        int deltaX  = (int) (width * f / 2);
        int deltaY  = (int) (high * f / 2);
        int newLeft = v.getLeft() + deltaX;
        int newTop  = v.getTop() + deltaY;
        int newRiht = v.getRight() - deltaX;
        int newBtom = v.getBottom() - deltaY;

        int vWidth  = newRiht - newLeft;
        int vHigh   = newBtom - newTop;

        // A new size is kept only when it is strictly wider and taller than the parent and under
        // five times its size, and only then is the ratio stored. Otherwise a shrinking pinch
        // snaps the view to the parent's bounds exactly, and a growing pinch past the limit is
        // ignored.
        if (vWidth > width && vHigh > high && vWidth < width * 5 && vHigh < high * 5) {
            v.layout(newLeft, newTop, newRiht, newBtom);
            this.scale = scale;
        } else {
            if (this.scale > scale) {
                v.layout(boundLeft, boundTop, boundRight, boundBottom);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // This is requested on every event so that no ancestor intercepts the rest of the gesture.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                callback.onDown(v);
                // 按下的时候获取初始位置
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                touchMode = 32;
                scaleStartDistance = 0f;
                scale = 1f;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                touchMode = 33;
                scaleStartDistance = 0f;
                scale = 1f;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                throttle = !throttle;
                if (event.getPointerCount() == 2) {
                    if (scaleEnabled) {
                        float deltaX = event.getX(0) - event.getX(1);
                        float deltaY = event.getY(0) - event.getY(1);
                        // 触摸点两点距离
                        float zoom   = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                        // The first two-finger move only records the starting distance. Scaling
                        // then waits until the distance differs from it by at least 10 px, and
                        // passes the ratio, for example 220 / 200 = 1.1.
                        if (scaleStartDistance == 0f) {
                            scaleStartDistance = zoom;
                        } else if (zoom - scaleStartDistance >= 10 || zoom - scaleStartDistance <= -10) {
                            zoom = zoom / scaleStartDistance;
                            applyScale(v, zoom);
                            callback.onScale(zoom);
                        }
                    }
                } else if (touchMode == 32) {
                    if (dragBlocked) {
                        return false;
                    }
                    drag(v, event);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                scaleStartDistance = 0f;
                // The same edge rules as in drag are applied to the current frame, so the view
                // ends the gesture covering the parent.
                int newLong = v.getLeft();
                int newTopp = v.getTop();
                int newRigh = v.getRight();
                int newBott = v.getBottom();
                if (parentWidth != 0 && parentHeight != 0) {
                    // 限制在边界范围内
                        if (newLong > boundLeft) {
                            newRigh = boundLeft + v.getWidth();
                            newLong = boundLeft;
                        }
                        if (newRigh < boundRight) {
                            newLong = boundRight - v.getWidth();
                            newRigh = boundRight;
                        }
                        if (newTopp > boundTop) {
                            newBott = boundTop + v.getHeight();
                            newTopp = boundTop;
                        }
                        if (newBott < boundBottom) {
                            newTopp = boundBottom - v.getHeight();
                            newBott = boundBottom;
                        }

                }
                v.layout(newLong, newTopp, newRigh, newBott);
                callback.onUp(v);
                break;
            }
            default:
                // Any other action, such as one finger lifting while another stays down, or a
                // cancel, sets mode 0, so the remaining finger does not drag until a new down.
                touchMode = 0;
                break;
        }
        return true;
    }

    /**
     * 按下、抬起、移动与缩放的回调
     */
    public interface DragCallback {
        void onDown(View v);

        void onUp(View v);

        void onMove(View v, int newLong, int newTopp, int newRigh, int newBott);

        void onScale(float zoom);
    }

}
