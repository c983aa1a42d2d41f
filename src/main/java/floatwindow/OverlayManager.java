/*
 * Keeps one process-wide drawing overlay and relays stroke calls into it. attach takes an
 * activity's window manager. show adds a DrawingView window that takes neither focus nor touches,
 * so input reaches the activity below. The three stroke methods feed it points. One pointer at a
 * time owns the stroke, and strokes are ignored until a view is shown and setSize has given both
 * dimensions positive values.
 */
package floatwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import app.attrs.ColorIds;

public class OverlayManager {
  private static OverlayManager instance;
  private Context context;
  private WindowManager windowManager;
  private DrawingView view;
  private int width = -1;
  private int height = -1;
  /**
   * The id of the pointer drawing the current stroke, or -1 when there is none.
   */
  private int pointerId = -1;

  /**
   * The instance is built from the application context on the first call; later calls return it
   * and ignore their argument.
   */
  public static OverlayManager getInstance(Context context) {
    if (instance == null) {
      synchronized (OverlayManager.class) {
        if (instance == null) {
          instance = new OverlayManager(context.getApplicationContext());

        }
      }
    }

    return instance;
  }

  public void clear() {
    if (view != null) {
      view.clearCanvas();
    }
  }

  public void remove() {
    if (view != null) {
      if (windowManager != null) {
        windowManager.removeView(view);
      }

      view = null;
      // A stroke cut off by the removal no longer owns the next one.
      pointerId = -1;
    }
  }

  public OverlayManager(Context context) {
    this.context = context;
  }

  public void attach(Activity activity) {
    // Takes the view off the previous window manager before switching to the new activity's; a
    // view shown before any attach was never added and is dropped too.
    if (windowManager != null || view != null) {
      remove();
    }

    windowManager = activity.getWindowManager();
  }

  public void setSize(int w, int h) {
    width = w;
    height = h;
  }

  public void show() {
    if (view == null) {
      view = new DrawingView(context);
      WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
      params.gravity = Gravity.CENTER;
      params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
          | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
      params.format = PixelFormat.RGBA_8888;
      // A non-positive size falls back to MATCH_PARENT.
      if (width > 0) {
        params.width = width;
      } else {
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
      }

      if (height > 0) {
        params.height = height;
      } else {
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
      }

      // The stroke colour is read again from resources for each new view.
      int color = ContextCompat.getColor(context, ColorIds.strokeColor);
      view.setPaintColor(color);
      if (windowManager != null) {
        windowManager.addView(view, params);
      }


    }
  }

  public void startStroke(int x, int y, int pointerId) {
    // While a pointer owns a stroke, a start from any other pointer is ignored.
    if (this.pointerId >= 0) {
      ;
    } else {
      if (view != null && width > 0 && height > 0) {
        this.pointerId = pointerId;
        view.startAt(x, y);
      }

    }
  }

  public void continueStroke(int  x, int y, int pointerId) {
    // Points from any pointer other than the owner are dropped.
    if (pointerId != this.pointerId) {
      ;
    } else {
      if (view != null && width > 0 && height > 0) {
        view.drawTo(x, y);
      }

    }
  }

  public void endStroke(int pointerId) {
    if (this.pointerId != pointerId) {
      ;
    } else {
      if (view != null && width > 0 && height > 0) {
        // Ownership is released only when the view exists and the size is set; otherwise the owner
        // stays.
        this.pointerId = -1;
        view.finishStroke();
      }

    }
  }
}
