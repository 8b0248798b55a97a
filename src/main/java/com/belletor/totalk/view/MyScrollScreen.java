/*
 * Lays out its children side by side, each one this view's size, and shows one page at a time by
 * scrolling. Touches go first through onInterceptTouchEvent. Taps and vertical moves stay with the
 * child, while a horizontal drag is taken over and handled in onTouchEvent, which follows the
 * finger and then snaps to a page. snapToScreen slides with the Scroller, whose steps
 * computeScroll applies frame by frame. setToScreen jumps at once. currentScreen is shared by all
 * of these and by onLayout.
 */
package com.belletor.totalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager: every screen added with addScreen is as wide as this view, and a swipe or
 * setToScreen moves to one of them. Each settled move is reported to the OnScreenChangedListener.
 */
public class MyScrollScreen extends ViewGroup {
    /**
     * A fling faster than this (pixels per second) turns the page even when it moved less than
     * half a screen.
     */
    private static final int SNAP_VELOCITY = 600;

    private Scroller scroller;
    private VelocityTracker velocityTracker;
    /**
     * A horizontal move shorter than this platform distance never starts a page drag.
     */
    private int touchSlop;
    /**
     * Where the previous drag step ended; each move scrolls by the distance from here.
     */
    private float lastMotionX;
    private float downX;
    private float downY;
    /**
     * Set while a page drag is in progress; onInterceptTouchEvent returns it to claim the gesture.
     */
    private boolean dragging = false;
    private int currentScreen = 0;
    private OnScreenChangedListener listener;

    public interface OnScreenChangedListener {
        void onScreenChanged(int screenIndex);
    }

    public MyScrollScreen(Context context) {
        this(context, null);
    }

    public MyScrollScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addScreen(View screen) {
        addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnScreenChangedListener(OnScreenChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Jumps to the screen at once, without a slide, and reports it.
     */
    public void setToScreen(int screenIndex) {
        // The index is clamped to the pages that exist. With no children the bounds give -1 and
        // then 0, so currentScreen stays 0.
        screenIndex = Math.max(0, Math.min(screenIndex, getChildCount() - 1));
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        currentScreen = screenIndex;
        // Before the first layout the width is 0, so this scroll is 0; onLayout later scrolls to
        // the right page.
        scrollTo(screenIndex * getWidth(), 0);
        if (listener != null) {
            listener.onScreenChanged(currentScreen);
        }
    }

    private void snapToScreen(int screenIndex) {
        screenIndex = Math.max(0, Math.min(screenIndex, getChildCount() - 1));
        // The slide takes one millisecond per pixel of distance, so a 540 px snap lasts 540 ms and
        // a zero-distance snap ends at once.
        int dx = screenIndex * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
        boolean changed = screenIndex != currentScreen;
        currentScreen = screenIndex;
        invalidate();
        // A swipe that springs back to the same screen reports nothing.
        if (changed && listener != null) {
            listener.onScreenChanged(currentScreen);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every child is forced to exactly this view's measured size, so each page is as wide as
        // the pager.
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Page i starts at i × width. Scrolling to currentScreen × width therefore shows
            // exactly that page.
            child.layout(i * width, 0, (i + 1) * width, b - t);
        }
        // setToScreen may run before the first layout, when the width is still 0.
        if (scroller.isFinished()) {
            // Skipped while a slide runs, so a layout pass does not cut a snap short; otherwise it
            // realigns the page after a size change.
            scrollTo(currentScreen * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        // Runs during drawing. postInvalidate asks for the next frame until the Scroller reports
        // it has finished.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastMotionX = downX;
                // A touch during a slide is claimed at once, so onTouchEvent gets the DOWN and can
                // stop the slide where it is.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                // Only a mainly horizontal move is taken from the list inside a screen.
                if (dx > touchSlop && dx > dy) {
                    dragging = true;
                    // Restarting from the intercept point keeps the first scroll step from jumping
                    // by the slop already travelled.
                    lastMotionX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true makes the child receive a cancel, and the rest of the gesture goes to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            // Created at the first event that reaches this view and recycled when the gesture
            // ends.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastMotionX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left gives a positive delta and scrolls toward the next page.
                int delta = (int) (lastMotionX - event.getX());
                lastMotionX = event.getX();
                // The scroll is clamped between the first page and the last page's left edge, so
                // the view cannot be dragged past either end.
                int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
                int newX = Math.max(0, Math.min(getScrollX() + delta, maxX));
                scrollTo(newX, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) velocityTracker.getXVelocity();
                int target;
                // A positive velocity means the finger swept right, so the fling goes to the
                // previous page; a leftward fling goes to the next one.
                if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
                    target = currentScreen - 1;
                } else if (velocityX < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
                    target = currentScreen + 1;
                } else {
                    int width = Math.max(1, getWidth());
                    // A slow release snaps to the nearest page. With width 1080, scrollX 600 gives
                    // (600 + 540) / 1080 = 1, while scrollX 500 gives 0. The max guard keeps a
                    // zero width from dividing by zero.
                    target = (getScrollX() + width / 2) / width;
                }
                snapToScreen(target);
                // Recycled at every end of gesture; the next event creates a fresh tracker.
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                break;
        }
        return true;
    }
}
