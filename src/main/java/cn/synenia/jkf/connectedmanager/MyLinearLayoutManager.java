/*
 * Subclasses LinearLayoutManager and passes orientation and reverseLayout straight through. It
 * adds no behavior of its own.
 */
package cn.synenia.jkf.connectedmanager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The layout manager of the connected-users list in the float panel.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
