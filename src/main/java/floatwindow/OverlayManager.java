package floatwindow;

import android.app.Activity;
import android.content.Context;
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
  private int pointerId = -1;

  public static OverlayManager getInstance(Context context) {
    if (instance == null) {
      synchronized (OverlayManager.class) {
        if (instance == null) {
          // Keeps the application context, so the instance holds no Activity.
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

  /**
   * Public, so instances other than the one from getInstance can exist.
   */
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
      params.type = 2;
      params.gravity = 17;
      params.flags = 67108920;
      params.format = 1;
      // A non-positive size falls back to -1, MATCH_PARENT.
      if (width > 0) {
        params.width = width;
      } else {
        params.width = -1;
      }

      if (height > 0) {
        params.height = height;
      } else {
        params.height = -1;
      }

      int color = ContextCompat.getColor(context, ColorIds.strokeColor);
      view.setPaintColor(color);
      // Without a window manager the view is created but not added, and later show calls do
      // nothing because view is no longer null.
      if (windowManager != null) {
        windowManager.addView(view, params);
      }


    }
  }

  public void startStroke(int x, int y, int pointerId) {
    // Only one stroke at a time: the first pointer owns it until endStroke is called with the same
    // id.
    if (this.pointerId >= 0) {
      ;
    } else {
      // Strokes are ignored until setSize gives positive sizes.
      if (view != null && width > 0 && height > 0) {
        this.pointerId = pointerId;
        view.startAt((float)x, (float)y);
      }

    }
  }

  public void continueStroke(int  x, int y, int pointerId) {
    if (pointerId != this.pointerId) {
      ;
    } else {
      if (view != null && width > 0 && height > 0) {
        view.drawTo((float)x, (float)y);
      }

    }
  }

  public void endStroke(int pointerId) {
    if (this.pointerId != pointerId) {
      ;
    } else {
      if (view != null && width > 0 && height > 0) {
        this.pointerId = -1;
        view.finishStroke();
      }

    }
  }
}
