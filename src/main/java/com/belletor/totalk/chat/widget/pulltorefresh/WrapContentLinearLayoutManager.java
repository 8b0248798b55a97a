/*
 * Lays out a RecyclerView as a LinearLayoutManager does, except that an IndexOutOfBoundsException
 * thrown during a layout pass is caught. It also reports how far down the laid-out rows reach.
 */
package com.belletor.totalk.chat.widget.pulltorefresh;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A LinearLayoutManager that survives a layout pass over a list that changed before the adapter
 * was told (the chat's older pages are merged off the UI thread); the notification that follows
 * lays it out again.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The exception is printed and the pass ends with whatever rows were already placed; it is
        // not rethrown to the RecyclerView.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bottom of the shown content in px: the bottom of the last laid-out row, 0 with none.
     */
    public int getContentBottom() {
        int count = getChildCount();
        if (count == 0) {
            return 0;
        }
        // The child with the highest index is taken as the last row. Its decorated bottom includes
        // any item decoration inset below it.
        View last = getChildAt(count - 1);
        return getDecoratedBottom(last);
    }
}
