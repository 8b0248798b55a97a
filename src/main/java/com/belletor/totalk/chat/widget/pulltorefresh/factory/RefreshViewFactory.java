/*
 * Turns an integer type code into a ready-sized content view, built with the context given at
 * construction.
 */
package com.belletor.totalk.chat.widget.pulltorefresh.factory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belletor.totalk.chat.widget.pulltorefresh.PullToRefreshRecyclerView;

/**
 * Makes the content views that a PullToRefreshLayout holds.
 */
public class RefreshViewFactory {

    private Context context;

    public RefreshViewFactory(Context context) {
        this.context = context;
    }

    /**
     * Type 1 is a PullToRefreshRecyclerView filling its parent; no other type is made.
     */
    public View createView(int type) {
        // MATCH_PARENT in both directions lets the list take the whole area of the layout it is
        // added to.
        if (type == 1) {
            PullToRefreshRecyclerView view = new PullToRefreshRecyclerView(context);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }
        // Every other code gives null, so a caller has to check the result before adding it.
        return null;
    }
}
