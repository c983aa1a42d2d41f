/*
 * An image view that places its drawable purely through a Matrix. The first layout with a drawable
 * fits and centres the image and derives three zoom levels. Pinching scales between the lowest and
 * highest levels, a double tap animates to the middle level or back to the lowest, and dragging
 * pans an image larger than the view. Every change updates the shared matrix, is corrected by
 * centerImage or keepInBounds, and is pushed with setImageMatrix. Inside a ViewPager, the view
 * stops the pager from intercepting touches while the image is larger than the view.
 */
package cn.synenia.jkf.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

public class ZoomImageView extends AppCompatImageView
        implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener, ViewTreeObserver.OnGlobalLayoutListener {
    // 矩阵，由于单个像素来控制图片的大小位置等，这里使用一个3*3的矩阵
    private Matrix matrix = new Matrix();

    // 是否是第一次进入
    private boolean initialized = false;

    // 初始化时的缩放比例，如果图片宽或高大于屏幕，此值将小于1
    private float minScale;

    // 双击时的缩放比例
    private float mediumScale;

    // 最大缩放比例
    private float maxScale;

    // 用于拖动图片
    private float lastFocusX;

    /**
     * Together with lastFocusX, holds the average pointer position of the previous touch event;
     * each drag step moves the image by the difference from it.
     */
    private float lastFocusY;

    // 拖动的手指个数
    private int pointerCount;

    // 系统认为是拖动的最小距离
    private float touchSlop;

    // 检测用户的拖动
    private boolean isDragging;

    // 判断是否纵移动或横向移动
    private boolean canMoveVertically;

    /**
     * Set on every drag step, and false for an axis where the image is smaller than the view;
     * keepInBounds corrects only the axes still marked true.
     */
    private boolean canMoveHorizontally;

    /**
     * 用于双击缩放，看是否允许双击缩放，当缩放未结束的时候不允许再缩放，因为缩放需要一定的时间，
     * 如果当前缩放动画是放大操作，而在缩放动画播放过程中进行缩小操作，那么就会连着缩小两次，这样就和预期有很大差距了。
     * 为了防止多个缩放动画层叠播放，在每个缩放动画真正开始执行前，判断一下当前是否允许缩放操作。
     */
    private boolean animating;

    // 缩放工具类
    private ScaleGestureDetector scaleDetector;

    /**
     * Sees every touch event first; when it consumes one, the scale detector and the drag code
     * skip that event.
     */
    private GestureDetector gestureDetector;

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // 设置缩放类型
        this.setScaleType(ImageView.ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, this);
        this.setOnTouchListener(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        gestureDetector = new GestureDetector(//
                context,//
                new GestureDetector.SimpleOnGestureListener() {
                    /**
                     * 事件发生在双击的第二下期间，在这里双击分两种情况，分别为放和缩小
                     */
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {

                        // 如果当前不允许缩放则不进行缩放操作
                        if (animating) return true;

                        float x = e.getX();
                        float y = e.getY();

                        // Example with minScale 0.5, so mediumScale is 1.0: a tap at scale 0.7
                        // zooms in to 1.0. A tap at 1.0 or above, even at 1.8 after pinching,
                        // zooms back to 0.5.
                        if (getScale() < mediumScale) {
                            // Each animation starts after a 16 ms delay, about one frame, and
                            // scales about the tapped point.
                            postDelayed(new AnimatedZoom(mediumScale, //
                                    x, y), 16);
                            animating = true;
                        } else {
                            postDelayed(new AnimatedZoom(minScale, //
                                    x, y), 16);
                            animating = true;
                        }

                        return true;
                    }
                });
    }

    /**
     * 执行双击时的放大缩小动画
     *
     */
    private class AnimatedZoom implements Runnable {
        private float targetScale;

        private float focusX;

        private float focusY;

        private float zoomFactor;

        /**
         * Zooming in grows 7% per frame and zooming out shrinks 3%, so zooming out takes more
         * frames for the same range.
         */
        public AnimatedZoom(float targetScale, float focusX, float focusY) {
            this.targetScale = targetScale;
            this.focusX = focusX;
            this.focusY = focusY;

            if (getScale() < targetScale) {
                zoomFactor = 1.07f;
            }
            if (getScale() > targetScale) {
                zoomFactor = 0.97f;
            }
        }

        @Override
        public void run() {
            // Example from 0.5 to 1.0: 1.07 to the tenth power is about 1.97, so after ten frames
            // the scale is about 0.98 and another frame is posted. The eleventh frame leaves about
            // 1.05 and ends the loop.
            matrix.postScale(zoomFactor,//
                    zoomFactor, focusX, focusY);
            centerImage();
            setImageMatrix(matrix);

            float scale = getScale();

            if (//
                    (zoomFactor > 1.0f && scale < targetScale)//
                            || (zoomFactor < 1.0f && scale > targetScale)) {
                postDelayed(this, 16);
            } else {
                /**
                 * 这里设置这个的原因是双击的时候判断是放大还是缩小，是根据图片当前缩放值的大小决定的，
                 * 而前面的算法只是近似相等，所以当这个缩放真正结束的时候，这里手动设置一下，
                 * 因为如果不手动设置可能会出现虽然缩放结束，但根据getScale 方法还是小于或大于设置的值，
                 * 这样就会出现已经不能缩小或者放大了的时候还是会执行缩放语句。
                 */
                animating = false;
                // Continuing the example, used is about 1.0 / 1.05 = 0.95, which brings the scale
                // to the exact target.
                float used = targetScale / scale;
                matrix.postScale(used, used, focusX, focusY);
                centerImage();
                setImageMatrix(matrix);
            }
        }

    }

    /**
     * 将当前的图片放大或缩小到预设的大小以后，进行位置的微调
     */
    private void centerImage() {
        // Only adds a translation to matrix; callers must push it with setImageMatrix afterwards.
        RectF rect = getMatrixRectF();

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // x,y表示，图片如果超出屏幕，那么下一步移动屏幕的距离
        float x = 0, y = 0;
        // When the image is at least as wide as the view, at most one side can show a gap, and the
        // shift closes that gap.
        if (rect.width() >= viewWidth) {
            /*
             * 下面的消息就是用与保证图片在屏幕之内，如果图片左上角坐标大于屏幕左上角坐标，
             * 那么作向右或向上移动，如果图片的右下角小于屏幕右下角的坐标，那么做向下或向左移动，
             * 这样就保证了图片在屏幕之内
             */
            if (rect.left > 0) {
                x = -rect.left;
            }

            if (rect.right < viewWidth) {
                x = viewWidth - rect.right;
            }
        }
        if (rect.height() >= viewHeight) {
            if (rect.top > 0) {
                y = -rect.top;
            }

            if (rect.bottom < viewHeight) {
                y = viewHeight - rect.bottom;
            }
        }

        /*
         * 在横向或者纵向未填充屏幕的时候，那么让图片居中显示，这里并未使用ScaleType提供的居中功能，
         * 下面的情况一般是在图片被缩放到小于屏幕大小的时候，那么则让图片居中显示，或者在刚开始将大于屏幕
         * 的图片缩小到小于屏幕大小时让其居中显示，当图片由放大变换未小于屏幕的时候，总之只是让其有一个居中显示的动画，
         * 下面的消息就是当当前X或Y轴方向比屏幕小的话，那么让其居于X或Y轴的中间位置。
         */
        if (rect.width() < viewWidth) {
            // Moves the image centre to the view centre. With viewWidth 1000 and the image
            // spanning 100 to 500, x is 500 - 500 + 200 = 200, so the image then spans 300 to 700.
            x = viewWidth * 0.5f - rect.right + 0.5f * rect.width();
        }
        if (rect.height() < viewHeight) {
            y = viewHeight * 0.5f - rect.bottom + 0.5f * rect.height();
        }

        matrix.postTranslate(x, y);
    }

    /**
     * 根据当前矩阵获取图片经过矩阵变换以后当前所处的矩形
     * @return RectF
     */
    private RectF getMatrixRectF() {
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if (d != null) {
            // 初始时，这个矩形是drawable的大小
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // 通过矩阵变换以后，这个矩形就是当前ImageView中图片的大小了
            matrix.mapRect(rect);
        }
        return rect;
    }

    /**
     * 根据xy轴的方向限制
     * 使图片保持在view中
     */
    private void keepInBounds() {
        // Unlike centerImage, it never centres a small image; it only pulls an edge back to the
        // view edge on the axes the last drag allowed to move.
        float dx = 0, dy = 0;
        RectF rect = getMatrixRectF();
        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();

        if (rect.top > 0 && canMoveVertically) {
            dy = -rect.top;
        }
        if (rect.bottom < viewHeight && canMoveVertically) {
            dy = viewHeight - rect.bottom;
        }

        if (rect.left > 0 && canMoveHorizontally) {
            dx = -rect.left;
        }

        if (rect.right < viewWidth && canMoveHorizontally) {
            dx = viewWidth - rect.right;
        }

        // 用于推动图片
        matrix.postTranslate(dx, dy);
    }

    /**
     * 判断两次触点的距离是否大于了最小距离
     *
     * @param dx x轴方向移动的距离
     * @param dy y轴方向移动的距离
     * @return boolean
     */
    private boolean exceedsTouchSlop(float dx, float dy) {
        // Uses Euclidean distance, so dx 6 and dy 8 count as 10 pixels against touchSlop.
        double distance = Math.sqrt(dx * dx + dy * dy);
        /*
         * 当移动的距离大于了此控件的最小允许距离，那么返回true
         */
        return (distance > touchSlop);
    }

    /**
     * Reads only the X scale; every postScale here uses equal X and Y factors, so this value
     * stands for both axes.
     */
    public float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is added on attach and removed on detach, so layout callbacks stop once the
        // view leaves its window.
        this.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * Fits the image only once: later drawable or size changes do not refit it, because
     * initialized stays true.
     */
    public void onGlobalLayout() {

        if(!initialized) {
            // 当前ImageView的宽高
            int width = this.getWidth();
            int height = this.getHeight();

            // 获取当前图片
            Drawable d = this.getDrawable();
            // Returns without setting initialized, so a later layout pass retries once a drawable
            // is present.
            if (d == null) return;

            // 图片的对应宽高
            int iWidth = d.getIntrinsicWidth();
            int iHeight = d.getIntrinsicHeight();
            // Example in a 1080 x 1920 view: a 2160 x 1000 image overflows only the width, giving
            // 0.5. A 540 x 960 image is smaller on both sides and reaches the last branch, giving
            // min(2, 2) = 2, so small images are enlarged.
            float scale = 1.0f;

            /*
             * 如果图片的宽或者高大于屏幕，则缩放至屏幕的宽或者高
             */
            if (width >= iWidth && height < iHeight) {
                scale = height * 1.0f / iHeight;
            } else if (width < iWidth && height >= iHeight) {
                scale = width * 1.0f / iWidth;
            } else if (width != iWidth) {
                scale = Math.min(width * 1.0f / iWidth, height * 1.0f / iHeight);
            }

            minScale = scale;
            mediumScale = scale * 2;
            maxScale = scale * 4;

            // Integer division moves the image centre onto the view centre, possibly off by a
            // pixel; scaling about the view centre afterwards keeps it there.
            int dx = (width / 2 - iWidth / 2);
            int dy = (height / 2 - iHeight / 2);

            /*
             * 将图片移动至当前屏幕的中心
             */
            matrix.postTranslate(dx, dy);

            matrix.postScale(minScale, minScale, width * 0.5f, height * 0.5f);
            setImageMatrix(matrix);
            initialized = true;
        }
    }

    /**
     * A pinch acts only while it moves toward a limit that has not been reached, and the factor is
     * clamped. At scale 1.8 with maxScale 2.0, a factor of 1.2 would give 2.16, so it becomes 2.0
     * / 1.8, about 1.11.
     */
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = getScale();
        float scaleFactor = detector.getScaleFactor();

        if (getDrawable() == null) return true;

        /*
         * 缩放的范围控制
         */
        if ((scale < maxScale && scaleFactor > 1f) || (scale > minScale && scaleFactor < 1f)) {
            /*
             * 最大值最小值判断
             */
            if (scaleFactor * scale > maxScale) {
                scaleFactor = maxScale / scale;
            }

            if (scaleFactor * scale < minScale) {
                scaleFactor = minScale / scale;
            }

            /*
             * 设置缩放比例
             */
            matrix.postScale(scaleFactor, scaleFactor, //
                    detector.getFocusX(), detector.getFocusY());

            // 缩放以后可能导致图片的位置不对，进行微调
            centerImage();
            setImageMatrix(matrix);
        }

        return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    /**
     * The double-tap detector runs first, then the scale detector, then panning from the averaged
     * pointer position. A pinch also produces move events, so it can pan while it scales.
     */
    public boolean onTouch(View v, MotionEvent event) {
        // 控制双击缩放
        if (gestureDetector.onTouchEvent(event)) return true;

        // 缩放控制
        scaleDetector.onTouchEvent(event);

        float x = 0, y = 0;

        // 拿到触摸点的个数
        final int pointerCount = event.getPointerCount();

        // 得到多个触摸点的x与y均值
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x = x / pointerCount;
        y = y / pointerCount;

        /*
         * 每当触摸点发生变化时，重置lastFocusX, lastFocusY, isDragging
         */
        if (this.pointerCount != pointerCount) {
            // Adding or lifting a pointer shifts the average, so the reference point resets and
            // dragging must pass touchSlop again instead of jumping.
            isDragging = false;
            lastFocusX = x;
            lastFocusY = y;
        }
        this.pointerCount = pointerCount;

        // Measured before this event's translation, and used for both the ViewPager check and the
        // per-axis limits.
        RectF rectF = getMatrixRectF();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 当图片垂直或水平方向大于控件宽度时会导致按下时不能传递到父控件
                if (getParent() instanceof ViewPager) {
                    if ((rectF.width() - getWidth() > 0.01) || (rectF.height() - getHeight() > 0.01)) {
                        // 通知父控件不要拦截该控件的事件
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // 当图片垂直或水平方向大于控件宽度时会导致按下时不能传递到父控件
                if (getParent() instanceof ViewPager) {
                    if ((rectF.width() - getWidth() > 0.01) || (rectF.height() - getHeight() > 0.01)) {
                        // 通知父控件不要拦截该控件的事件
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }

                float dx = x - lastFocusX, dy = y - lastFocusY;

                if (!isDragging) {
                    // 看用户滑动的距离是否能够拖动
                    isDragging = exceedsTouchSlop(dx, dy);
                }

                if (isDragging && getDrawable() != null) {
                    // 分别判断能否左右移动和上下移动
                    canMoveVertically = true;
                    canMoveHorizontally = true;

                    // 如果图片实际大小小于控件大小禁止移动
                    if (rectF.width() < getWidth()) {
                        // The image does not move on an axis where it is smaller than the view, so
                        // the centring from centerImage on that axis is kept.
                        dx = 0;
                        canMoveHorizontally = false;
                    }

                    if (rectF.height() < getHeight()) {
                        dy = 0;
                        canMoveVertically = false;
                    }

                    matrix.postTranslate(dx, dy);
                    // 保持图片在控件中
                    keepInBounds();

                    setImageMatrix(matrix);
                }

                // 记录上一次触摸事件的x与y的坐标
                lastFocusX = x;
                // Updated even before dragging starts, so touchSlop is compared with the movement
                // since the previous event, not since the finger went down.
                lastFocusY = y;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Reset to 0 so the next gesture's first event differs in count and resets the
                // reference point.
                this.pointerCount = 0;
                break;
        }

        // Always true, so the view's own onTouchEvent is never called and clicks do not fire.
        return true;
    }
}
