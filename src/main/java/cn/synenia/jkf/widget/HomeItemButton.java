/*
 * A LinearLayout that inflates a fixed icon-and-title layout into itself and fills it from two XML
 * attributes: a drawable and a title text.
 */
package cn.synenia.jkf.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.attrs.LayoutIds;
import app.attrs.StyleableIds;
import app.attrs.ViewIds;

public class HomeItemButton  extends LinearLayout {
    public HomeItemButton(Context context, @Nullable AttributeSet attrs){
        this(context,attrs,0);
    }

    public HomeItemButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }
    private void initView(AttributeSet attrs){
        // attachToRoot true makes the inflated views children of this layout, so the findViewById
        // calls below can reach them.
        LayoutInflater.from(getContext()).inflate(LayoutIds.homeItemButton,this,true);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.homeItemButton);
        Drawable src = typedArray.getDrawable(StyleableIds.homeItemButtonSrc);
        CharSequence title = typedArray.getText(StyleableIds.homeItemButtonTitle);
        // Values are read before recycle. An absent attribute yields null, which leaves the icon
        // without an image and the title empty.
        typedArray.recycle();
        ImageView imageView = findViewById(ViewIds.homeItemIcon);
        imageView.setImageDrawable(src);
        TextView textView = findViewById(ViewIds.homeItemTitle);
        textView.setText(title);
    }
}
