/*
 * Draws a radio button as a colour swatch: a disc in the colorRing colour, a smaller disc of the
 * button's own colour inside it, and a check bitmap centred on top when checked. Colour, stroke
 * colour and border width come from XML attributes when present, and the colour is also stored as
 * the view's tag. The paint and any unset width are set up on the first draw with a non-zero size,
 * because the default border depends on the laid-out size.
 */
package cn.synenia.jkf.screenshare.phone.annotation;

import app.attrs.ColorIds;
import app.attrs.DrawableIds;
import res.StyleableIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

public class ColorRadioButton extends AppCompatRadioButton {

    /**
     * A strokeColor of 0 and a negative borderWidth mean the value is worked out on the first draw.
     */
    private int color = Color.WHITE;
    private int strokeColor = 0;
    private float borderWidth = -1;
    private Paint paint;
    private int uncheckedColor;
    private Bitmap checkIcon;

    public ColorRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            //获取自定义的属性的个数和id
            TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.colorRadioButton);
            color = typedArray.getColor(StyleableIds.colorRadioButtonColor, Color.WHITE);
            strokeColor = typedArray.getColor(StyleableIds.colorRadioButtonStrokeColor, 0);
            borderWidth = typedArray.getFloat(StyleableIds.colorRadioButtonBorderWidth, -1);
            typedArray.recycle();//typedArray被复用，回收

        }
        uncheckedColor = ContextCompat.getColor(context, ColorIds.colorRing);
        checkIcon = BitmapFactory.decodeResource(getResources(), DrawableIds.colorChecked);
        setTag(color);
        setBackground(null);
    }

    // 反色；反色接近灰色时改用红色
    private int contrastingColor(int color) {
        int negativeColor = (-1) - color;
        int g = (negativeColor >> 8) & 255;
        int r = (negativeColor >> 16) & 255;
        if (Math.abs(r - g) < 128) {
            int b = negativeColor & 255;
            if (Math.abs(g - b) < 128) {
                return (color & ~0xffffff) | 0xff0000;
            }
        }
        return (color & ~0xffffff) | (negativeColor & 0xffffff);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // The smaller side is the diameter, so the swatch stays a circle in a non-square view;
        // nothing is drawn until the view has a size.
        int width = Math.min(getWidth(), getHeight());
        if (width > 0) {
            if (this.paint == null) {
                this.paint = new Paint();
                this.paint.setAntiAlias(true);

                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);

                if (this.strokeColor == 0) {
                    this.strokeColor = contrastingColor(this.color);
                }
                if (this.borderWidth < 0.0f) {
                    // The default border is a tenth of the diameter: at 40 px the ring is 4 px
                    // wide and the inner disc radius is 20 - 4 = 16.
                    this.borderWidth = width / 10.0f;
                }
            } else {
                this.paint.setAntiAlias(true);
                this.paint.setStyle(Paint.Style.FILL);
            }
            float width2 = width / 2.0f;
            this.paint.setColor(this.uncheckedColor);
            canvas.drawCircle(width2, width2, width2, this.paint);

            float radius = width2 - borderWidth;// 圆心色区的半径
            paint.setColor(color);
            canvas.drawCircle(width2, width2, radius, paint);

            if (isChecked()) {
                // The icon is offset by half the spare space on each axis, which centres it in the
                // swatch.
                canvas.drawBitmap(checkIcon, (width - checkIcon.getWidth()) / 2f, (width - checkIcon.getHeight()) / 2f, paint);
            }
        }
    }
}
