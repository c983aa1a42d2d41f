/*
 * Draws a string given to setText(String) itself. The string is centred when it fits the measured
 * width. Otherwise a Handler message loop scrolls it left one pixel every 30 ms, starting 2 s
 * after attach or a text change. Near the end of a pass, the outgoing copy keeps scrolling as
 * secondOffsetX while a fresh pass enters from the right edge.
 */
package cn.synenia.jkf.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MarqueeTextView extends AppCompatTextView {
    private String text;
    private int textWidth;
    private int textHeight;
    private int baseline;
    private int offsetX = 0;
    /**
     * Position of the outgoing copy; 0 means there is none.
     */
    private int secondOffsetX = 0;
    private int viewWidth;

    private boolean paused;

    private Handler scrollHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Text that fits does not scroll, and returning here also ends the message chain.
            if(viewWidth > textWidth) return;
            if(msg.what==0) {
                // Example with textWidth 400 and viewWidth 300: after 301 ticks offsetX is -301,
                // which is below -300. That copy moves to secondOffsetX and offsetX restarts at
                // 300. The old copy leaves fully 99 ticks later at -400 and is cleared.
                if (offsetX < -(textWidth*3/4)) {
                    secondOffsetX = offsetX;
                    offsetX = viewWidth;
                } else {
                    offsetX -= 1;
                    if (secondOffsetX != 0) {
                        if (secondOffsetX <= -textWidth) {
                            secondOffsetX = 0;
                        } else {
                            secondOffsetX -= 1;
                        }
                    }
                }
                invalidate();
                // paused is set on detach, so the loop stops when the view leaves its window.
                if(!paused) sendEmptyMessageDelayed(0, 30);
            }
            super.handleMessage(msg);
        }
    };
    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        paused = false;
        if(scrollHandler.hasMessages(0)) scrollHandler.removeMessages(0);
        scrollHandler.sendEmptyMessageDelayed(0,2000);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        paused = true;
        if(scrollHandler.hasMessages(0)) scrollHandler.removeMessages(0);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(TextUtils.isEmpty(text)) return;

        if(viewWidth > textWidth){
            canvas.drawText(text,(viewWidth - textWidth)/2,baseline,getPaint());
        }else{
            canvas.drawText(text, offsetX, baseline, getPaint());
            if(secondOffsetX !=0) canvas.drawText(text, secondOffsetX, baseline, getPaint());
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
    }

    /**
     * Calls whose argument is typed String resolve to this overload; only this path updates the
     * scrolled text and its measurements.
     */
    public void setText(String text) {
        this.text = text;
        Rect bounds = new Rect();
        getPaint().getTextBounds(this.text, 0, this.text.length(), bounds);
        textWidth = bounds.width();
        textHeight = bounds.height();
        Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
        // Places the font box's vertical centre at textHeight / 2 from the top of the view.
        baseline = (textHeight / 2) - (metrics.bottom + metrics.top) / 2;
        // Restarts the 2 s delay without resetting the offsets.
        if(scrollHandler.hasMessages(0)) scrollHandler.removeMessages(0);
        scrollHandler.sendEmptyMessageDelayed(0,2000);
    }
}
