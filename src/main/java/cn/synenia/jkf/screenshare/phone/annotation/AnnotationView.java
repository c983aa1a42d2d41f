/*
 * Lets the user draw freehand strokes over the view. Touch down starts a path, moves extend it
 * with smoothed curves, and touch up paints the path onto an offscreen bitmap and clears it.
 * Finished strokes therefore live in the bitmap, and only the stroke in progress lives in path.
 * onDraw paints the bitmap first and the live path on top, using the bitmap that onSizeChanged
 * creates.
 */
package cn.synenia.jkf.screenshare.phone.annotation;

import app.attrs.ColorIds;
import app.attrs.DimenIds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

public class AnnotationView extends View {
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Paint paint;
    private Paint bitmapPaint;
    private Path path;
    private float lastX;
    private float lastY;

    public AnnotationView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnnotationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(ContextCompat.getColor(context, ColorIds.annotationPaint));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(getResources().getDimensionPixelSize(DimenIds.annotationStrokeWidth));
        path = new Path();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    private void onTouchMove(float x, float y) {
        float absX = Math.abs(x - lastX);
        float absY = Math.abs(y - lastY);
        // Moves under 4 px on both axes are dropped, and lastX/lastY stay put, so small moves add
        // up until one crosses the threshold. The curve uses the last point as control and ends
        // halfway to the new point: from (10,10) to (20,10) it ends at (15,10).
        if (absX >= 4.0f || absY >= 4.0f) {
            this.path.quadTo(this.lastX, this.lastY, (x + this.lastX) / 2.0f, (y + this.lastY) / 2.0f);
            this.lastX = x;
            this.lastY = y;
        }
    }

    private void onTouchStart(float x, float y) {
        this.path.moveTo(x, y);
        this.lastX = x;
        this.lastY = y;
    }

    private void onTouchUp() {
        // The curve stops halfway, so finish at the last point; the stroke is then committed to
        // the bitmap, and the path is reset so it is not drawn twice.
        this.path.lineTo(this.lastX, this.lastY);
        this.bitmapCanvas.drawPath(this.path, this.paint);
        this.path.reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(this.bitmap, 0.0f, 0.0f, this.bitmapPaint);
        canvas.drawPath(this.path, this.paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A fresh, empty bitmap replaces the old one, so strokes drawn before a size change are
        // not kept.
        this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        this.bitmapCanvas = new Canvas(this.bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        // Other actions only trigger a redraw.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_MOVE) {
                    onTouchMove(x, y);
                }
            } else {
                onTouchUp();
            }
        } else {
            onTouchStart(x, y);
        }
        invalidate();
        // Returning true keeps the gesture coming to this view, so MOVE and UP events follow DOWN.
        return true;
    }

    public void setPaintColor(int color) {
        // Affects the stroke in progress and later ones; strokes already in the bitmap keep their
        // colour.
        paint.setColor(color);
    }
}
