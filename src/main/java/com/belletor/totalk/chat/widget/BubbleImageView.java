/*
 * Draws the bubble drawable into an offscreen layer, then draws the bitmap over it with SRC_IN, so
 * the picture shows only where the bubble has pixels. onMeasure sizes the view from the bitmap.
 * Until setBubbleImage is called, the view measures and draws as a plain ImageView.
 */
package com.belletor.totalk.chat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a picture cut to the shape of a chat bubble. Its size follows the picture's aspect ratio,
 * with the longer side at 40% of the screen width.
 */
public class BubbleImageView extends ImageView {

    private Bitmap bitmap;
    private Drawable bubble;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF bounds = new RectF();

    public BubbleImageView(Context context) {
        super(context);
    }

    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The bitmap is drawn inside the bubble drawable, which gives the outline.
     */
    public void setBubbleImage(Bitmap bmp, int bubbleDrawableRes) {
        bitmap = bmp;
        bubble = getContext().getDrawable(bubbleDrawableRes);
        // Both calls are needed: a new bitmap can change the size, and a new bubble changes the
        // pixels.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Integer math: on a 1080 px wide screen longSide is 432, and a 1600x1200 bitmap gets 432
        // by 432*1200/1600 = 324.
        int longSide = (int) (getResources().getDisplayMetrics().widthPixels * 0.4f);
        int width, height;
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            width = longSide;
            // Math.max keeps a very thin picture at least 1 px tall, or 1 px wide in the other
            // branch.
            height = Math.max(1, longSide * bitmap.getHeight() / bitmap.getWidth());
        } else {
            height = longSide;
            width = Math.max(1, longSide * bitmap.getWidth() / bitmap.getHeight());
        }
        // resolveSize lets the parent's limits win; for example, an AT_MOST of 300 cuts a width of
        // 432 down to 300.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bubble == null) {
            super.onDraw(canvas);
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // The separate layer makes SRC_IN combine only with the bubble, not with whatever is
        // already drawn behind the view.
        int saved = canvas.saveLayer(0, 0, width, height, null);
        bubble.setBounds(0, 0, width, height);
        bubble.draw(canvas);
        if (bitmap != null) {
            // Only the pixels the bubble covered keep the picture.
            bounds.set(0, 0, width, height);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // A null source rect stretches the whole bitmap over the view, so keeping its aspect
            // ratio depends on onMeasure.
            canvas.drawBitmap(bitmap, null, bounds, paint);
            // The mode is reset so the reused paint does not carry it into the next draw.
            paint.setXfermode(null);
        }
        canvas.restoreToCount(saved);
    }
}
