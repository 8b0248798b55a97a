/*
 * A RecyclerView whose only addition is getFirstVisibleItemPosition, read from its layout manager.
 */
package com.belletor.totalk.chat.widget.pulltorefresh;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The list that PullToRefreshLayout holds in the chat screen; it needs a LinearLayoutManager.
 */
public class PullToRefreshRecyclerView extends RecyclerView {

    public PullToRefreshRecyclerView(Context context) {
        super(context);
    }

    public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getFirstVisibleItemPosition() {
        // Throws ClassCastException if a different kind of layout manager is set; with no visible
        // items it returns RecyclerView.NO_POSITION.
        return ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
    }
}
