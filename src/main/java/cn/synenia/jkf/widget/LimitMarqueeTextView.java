/*
 * A text view that always reports itself focused and ignores focus changes, so focus moving
 * elsewhere never stops its marquee.
 */
package cn.synenia.jkf.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

public class LimitMarqueeTextView extends AppCompatTextView {
    //解决marquee获取不到焦点的问题
    public LimitMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public boolean isFocused() {
        return true;
    }

    /**
     * Neither focus callback passes on to the superclass, so these changes are only logged.
     */
    @Override protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        //不调用 super，屏蔽焦点变化
        Log.d("temps","change focused "+focused);

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Log.d("temps","change windowsfocused "+hasWindowFocus);
    }
}
