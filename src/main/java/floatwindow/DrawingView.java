/*
 * Draws strokes that arrive through method calls, not touch events, and wipes them shortly after
 * each stroke ends. The stroke in progress is held in a Path, and onDraw paints it over an
 * offscreen bitmap. finishStroke bakes the path into that bitmap through its Canvas and queues a
 * clear. Calls go startAt, then drawTo any number of times, then finishStroke, and the view must
 * already be sized so the bitmap and canvas exist.
 */
package floatwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.attrs.ColorIds;
import app.attrs.DimenIds;

public class DrawingView extends View {
  private Bitmap bitmap;
  private Canvas canvas;
  private Path path;
  private Paint bitmapPaint;
  private Paint strokePaint;
  private float lastX;
  private float lastY;
  /**
   * It is built without a Looper argument, so it handles messages on the thread that creates the
   * view; message 1 clears the drawing.
   */
  private Handler fadeHandler;

  public DrawingView(Context context) {
    this(context, null);
  }

  public DrawingView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DrawingView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.strokePaint = new Paint();
    this.strokePaint.setStyle(Paint.Style.STROKE);
    this.strokePaint.setAntiAlias(true);
    this.strokePaint.setDither(true);
    this.strokePaint.setColor(ContextCompat.getColor(context, ColorIds.strokeColor));
    this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
    this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
    this.strokePaint.setStrokeWidth(this.getResources().getDimensionPixelSize(DimenIds.strokeWidth));
    this.path = new Path();
    this.bitmapPaint = new Paint(Paint.DITHER_FLAG);
    this.fadeHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1) {
          DrawingView.this.clearCanvas();
        }

      }
    };
  }

  public void clearCanvas() {
    if (this.path != null) {
      this.path.reset();
    }

    if (this.canvas != null) {
      // CLEAR mode sets the pixels to full transparency instead of blending transparent over them.
      this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
      this.invalidate();
    }

  }

  public void drawTo(float x , float y) {
    float dx = Math.abs(x - this.lastX);
    float dy = Math.abs(y - this.lastY);
    // Moves under 4 px on both axes are skipped, so tiny jitters add no segments. The curve uses
    // the old point as control and ends at the midpoint: from (10,10) to (20,10) it draws to
    // (15,10), and (20,10) becomes the last point.
    if (dx >= 4.0F || dy >= 4.0F) {
      this.path.quadTo(this.lastX, this.lastY, (x + this.lastX) / 2.0F, (y + this.lastY) / 2.0F);
      this.lastX = x;
      this.lastY = y;
    }

    this.invalidate();
  }

  public void startAt(float x, float y) {
    // Cancelling a pending clear keeps strokes finished less than 1.5 s ago visible alongside the
    // new one.
    this.fadeHandler.removeMessages(1);
    this.path.moveTo(x, y);
    this.lastX = x;
    this.lastY = y;
    this.invalidate();
  }

  public void finishStroke() {
    this.path.lineTo(this.lastX, this.lastY);
    this.canvas.drawPath(this.path, this.strokePaint);
    this.path.reset();
    this.invalidate();
    // clear the drawing after a delay
    this.fadeHandler.sendEmptyMessageDelayed(1, 1500L);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    this.fadeHandler.removeCallbacksAndMessages(null);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawBitmap(this.bitmap, 0.0F, 0.0F, this.bitmapPaint);
    canvas.drawPath(this.path, this.strokePaint);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    this.canvas = new Canvas(this.bitmap);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning false passes touches to whatever lies below.
    return false;
  }

  public void setPaintColor(int color) {
    this.strokePaint.setColor(color);
  }
}
