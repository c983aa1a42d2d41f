/*
 * Draws a round badge holding the number of connected users, read from ConnectedUserManager each
 * time the view is drawn. When there is at least one user it paints an outer circle, a smaller
 * inner circle of another color on top so a thin ring shows, and the count centered in white. With
 * zero users nothing is painted, so the badge looks empty.
 */
package floatwindow2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.attrs.ColorIds;
import app.attrs.DimenIds;

/**
 * Round badge showing the number of connected users.
 */
public class BadgeView extends View {

    private Context mContext;

    private Paint paint;


    public BadgeView(Context context) {
        super(context);
        mContext = context;
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The count is read only here, at draw time, so the badge shows a new count only after
        // someone calls invalidate().
        int count = ConnectedUserManager.getInstance(getContext()).getUsers().size();

        if (count > 0) {
            // The Paint is created on the first draw that has users and reused after that. Its
            // color and text size are set again on each draw.
            if (paint == null) {
                paint = new Paint();
            }
            paint.setAntiAlias(true);

            canvas.drawColor(ContextCompat.getColor(getContext(), ColorIds.transparent));
            paint.setColor(ContextCompat.getColor(getContext(), ColorIds.app_Red2));
            canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth() * 0.5f, paint);
            paint.setColor(ContextCompat.getColor(getContext(), ColorIds.app_Red1));
            // The inner circle is smaller than the outer one by the _1_0 dimension, so a ring of
            // that width keeps the app_Red2 color.
            canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth() * 0.5f - mContext.getResources().getDimensionPixelOffset(DimenIds._1_0), paint);
            paint.setColor(ContextCompat.getColor(getContext(), ColorIds.app_white2));
            paint.setTextSize(mContext.getResources().getDimension(DimenIds._10_0));
            String countStr = String.valueOf(count);
            float textWidth = paint.measureText(countStr);
            float x = (this.getMeasuredWidth() - textWidth) / 2;
            // Computes the baseline that centers the text box vertically. For a height of 90, a
            // descent of 6 and an ascent of -22, the box is 28 tall, its top is (90-28)/2 = 31,
            // and the baseline is 31+22 = 53.
            float y = (this.getMeasuredHeight() - (paint.descent() - paint.ascent())) / 2 - paint.ascent();
            canvas.drawText(countStr, x, y, paint);
        }
    }

}
