/*
 * Sizes the view as a fixed square, one third of the screen width minus a 4dp allowance, so that
 * three such views fill a row. The size is computed once in the constructor, and `onMeasure`
 * applies it to both sides.
 */
package com.belletor.totalk.utils.photopicker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belletor.totalk.utils.photopicker.utils.ScreenUtils;

/**
 * 正方形的ImageView
 */
public class SquareImageView extends ImageView {

    Context context; // 环境
    int itemSize; // item的尺寸

    public SquareImageView(Context context) {
        this(context, null);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        // Integer division drops the remainder. For example, with a 1080px screen and 4dp
        // converting to 12px, (1080 - 12) / 3 = 356.
        itemSize = (ScreenUtils.getScreenWidth(this.context) - ScreenUtils
                .dpToPx(this.context, 4.0F)) / 3;
    }

    /**
     * Ignores both measure specs, so the parent's layout params or constraints never change the
     * size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 保证高度和宽度总是相等
        setMeasuredDimension(itemSize, itemSize);
    }
}
