/*
 * Gives every item the same empty margin on all four sides, half the given space on each, so two
 * neighbouring items end up about the given space apart.
 */
package cn.synenia.jkf.multimedia.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Integer division: 14 gives 7 per side and a gap of 14 between items; 15 also gives 7, so
        // its gap is 14 too.
        outRect.bottom = space / 2;
        outRect.top = space / 2;
        outRect.right = space / 2;
        outRect.left = space / 2;
        //条目间存在间距
    }

}
