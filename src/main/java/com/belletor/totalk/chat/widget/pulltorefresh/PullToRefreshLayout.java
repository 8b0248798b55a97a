/*
 * Turns a downward drag at the top of the content into a refresh request. onInterceptTouchEvent
 * watches each gesture and takes it over once it becomes a pull. onTouchEvent then moves the
 * header and content by one shared offset through setOffset, and the release either starts a
 * refresh or snaps back. refreshing blocks new pulls until finishRefreshing posts a reset.
 * finishRefreshing and disablePullRefresh change their fields on the main thread through
 * uiHandler.
 */
package com.belletor.totalk.chat.widget.pulltorefresh;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Holds one content view (the slide view) under a refresh header. Pulling down while the content
 * is at its top shows the header; letting go once the header is fully shown calls the
 * RefreshListener and keeps the header until finishRefreshing(). finishRefreshing() and
 * disablePullRefresh() may be called from any thread.
 */
public class PullToRefreshLayout extends FrameLayout {

    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Bound to the main looper, so posted runnables run on the thread that handles touches and
     * reads the same fields.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final FrameLayout header;
    private final int headerHeight;
    private final int touchSlop;
    private View slideView;
    private RefreshListener listener;
    private boolean pullEnabled = true;
    /**
     * True from a release past the threshold until finishRefreshing runs; meanwhile no touch is
     * intercepted and the header stays at headerHeight.
     */
    private boolean refreshing = false;
    private boolean pulling = false;
    /**
     * Where the pull is measured from: the down point at first, then the point where the pull was
     * recognised.
     */
    private float startY;
    /**
     * Current downward shift in px of both header and content, from 0 up to 2 * headerHeight.
     */
    private float offset = 0;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 56 dp rounded to px; for example, 168 at density 3.0, since 56 * 3 + 0.5 is truncated.
        headerHeight = (int) (56 * getResources().getDisplayMetrics().density + 0.5f);

        header = new FrameLayout(context);
        ProgressBar progress = new ProgressBar(context);
        header.addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP));
        // Places the header hidden just above the top edge before any content exists.
        setOffset(0);
    }

    public void setpulltorefreshNotifier(RefreshListener listener) {
        this.listener = listener;
    }

    /**
     * The view goes under the header and fills the layout.
     */
    public void setSlideView(View view) {
        if (slideView != null) {
            removeView(slideView);
        }
        slideView = view;
        // Index 0 draws the content beneath the header; setOffset(offset) gives it the current
        // shift.
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOffset(offset);
    }

    public View getSlideView() {
        return slideView;
    }

    /**
     * Hides the header; the next pull can start a refresh again.
     */
    public void finishRefreshing() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshing = false;
                pulling = false;
                setOffset(0);
            }
        });
    }

    /**
     * No pull starts a refresh any more.
     */
    public void disablePullRefresh() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                pullEnabled = false;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pullEnabled || refreshing || slideView == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                // Every new gesture starts unrecognised.
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A pull starts only from the top of the content.
                if (!pulling && ev.getY() - startY > touchSlop && !slideView.canScrollVertically(-1)) {
                    pulling = true;
                    // Restarting from here means the header starts at 0 instead of jumping by the
                    // slop distance.
                    startY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                break;
        }
        // Returning true takes the rest of the gesture from the content and sends it to
        // onTouchEvent.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pulling) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The header follows at half the finger's distance, up to twice its height.
                setOffset(Math.max(0, Math.min((ev.getY() - startY) / 2, headerHeight * 2)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                // With headerHeight 168, a finger 400 px below startY gives an offset of 200 and
                // starts a refresh, while 300 px gives 150 and snaps back; without a listener the
                // header always snaps back.
                if (offset >= headerHeight && listener != null) {
                    refreshing = true;
                    // The header settles exactly fully shown while the listener works.
                    setOffset(headerHeight);
                    listener.onRefresh();
                } else {
                    setOffset(0);
                }
                break;
        }
        return true;
    }

    private void setOffset(float value) {
        offset = value;
        // An offset minus headerHeight keeps the header's bottom edge on the content's top edge;
        // at 0 the header sits fully above the layout.
        header.setTranslationY(value - headerHeight);
        header.setVisibility(value > 0 ? View.VISIBLE : View.INVISIBLE);
        if (slideView != null) {
            slideView.setTranslationY(value);
        }
    }
}
