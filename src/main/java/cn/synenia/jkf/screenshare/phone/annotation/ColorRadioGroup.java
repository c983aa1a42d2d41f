/*
 * A RadioGroup that keeps one RadioButton checked even when the buttons sit inside nested layouts.
 * Each added child is searched for RadioButtons, which get a click handler that checks by id and
 * then calls the stored listener. check walks the whole tree and leaves checked only the button
 * whose id matches.
 */
package cn.synenia.jkf.screenshare.phone.annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ColorRadioGroup extends RadioGroup {
    private OnClickListener clickListener;
    private OnCheckedChangeListener checkedChangeListener;

    public ColorRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        clickListener = (View view) -> {
            ColorRadioGroup.this.onChildClicked(view);
        };
    }

    /**
     * This runs only when a child is added, so buttons put into a nested layout afterwards get no
     * click handler.
     */
    private void attachClickListeners(View view) {
        if (view instanceof RadioButton) {
            view.setClickable(true);
            view.setOnClickListener(clickListener);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                attachClickListeners(group.getChildAt(i));
            }
        }
    }

    private void checkChild(View view, int id) {
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(view.getId() == id);
            view.postInvalidate();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                checkChild(group.getChildAt(i), id);
            }
        }
    }

    private void onChildClicked(View view) {
        check(view.getId());
        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(ColorRadioGroup.this, view.getId());
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        attachClickListeners(child);
        super.addView(child, index, params);
    }

    @Override
    public void check(int id) {
        super.check(id);
        // super.check covers only direct children, so the recursive pass also unchecks buttons in
        // nested layouts.
        checkChild(this, id);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // The listener is kept here rather than passed to RadioGroup, so it runs only after a tap
        // through onChildClicked, not after check is called from code.
        checkedChangeListener = listener;
    }
}
