/*
 * An edit text whose onDraw is empty, so its text, hint and cursor are not drawn, and which keeps
 * a collapsed cursor at the end of the text.
 */
package cn.synenia.jkf.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Objects;

import app.attrs.ArrayIds;

public class RemoteEditText extends AppCompatEditText {
    public RemoteEditText(Context context, AttributeSet attrs) {
        this(context, attrs, ArrayIds.editTextStyle);
    }

    public RemoteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override protected void onDraw(Canvas canvas) {}

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // A range selection is left alone; only a collapsed cursor is forced to the end.
        if(selStart==selEnd) setSelection(Objects.requireNonNull(getText()).length());
    }
}
