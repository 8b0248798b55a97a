/*
 * Draws a circular progress indicator: a full track circle, a progress arc over it, and the
 * percentage as centred text. Colours and sizes come from styled attributes read once in the
 * constructor. `onSizeChanged` computes the centre, the radius and the arc bounds that `onDraw`
 * relies on. `setProgress` stores the value and schedules a redraw.
 */
package com.belletor.totalk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belletor.totalk.R;

public class RoundProgress extends View {

	private int centerX;
	private int centerY;
	private int trackColor;
	private int progressColor;
	private int textColor;
	private float textSize;
	private float strokeWidth;
	private float radius;

	private Paint paint;
	private int progress = 0;
	private RectF arcBounds;

	public RoundProgress(Context context) {
		this(context, null);
	}

	public RoundProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgress(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RoundProgress);
		trackColor = a.getColor(R.styleable.RoundProgress_roundColor, Color.GRAY);
		progressColor = a.getColor(R.styleable.RoundProgress_roundProgressColor, Color.RED);
		// The defaults for the text size and the stroke width are raw pixel values, not dp.
		textSize = a.getDimension(R.styleable.RoundProgress_roundTextSize, 16f);
		strokeWidth = a.getDimension(R.styleable.RoundProgress_roundWidth, 10f);
		textColor = a.getColor(R.styleable.RoundProgress_roundTextColor, Color.BLACK);
		a.recycle();

		initPaint();
	}

	private void initPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(trackColor);
		paint.setStrokeWidth(strokeWidth);
		// A single `Paint` is reused, so its colour and stroke width are set again before each
		// shape.
		canvas.drawCircle(centerX, centerY, radius, paint);

		paint.setColor(progressColor);
		// Sweeps 3.6 degrees per percent from the 0-degree position, so progress 50 draws a half
		// ring.
		canvas.drawArc(arcBounds, 0f, (float) (3.6 * progress), false,
				paint);

		paint.setColor(textColor);
		paint.setStrokeWidth(0f);
		paint.setTextSize(textSize);
		float fontWidth = paint.measureText(progress + "%");
		// Subtracting half the measured width centres the text horizontally. Adding half the text
		// size lowers the baseline so the text sits roughly at the vertical centre.
		canvas.drawText(progress + "%", centerX - fontWidth / 2, centerY
				+ textSize / 2, paint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		centerX = w / 2;
		centerY = h / 2;
		// Insets the radius by half the stroke so the stroke stays inside the view. For example,
		// w=200, h=100 and stroke 10 give centre (100, 50) and radius 45.
		radius = Math.min(centerX, centerY) - strokeWidth / 2;

		arcBounds = new RectF(centerX - radius, centerY - radius, centerX
				+ radius, centerY + radius);
	}

	/**
	 * Progress is stored as given, and `postInvalidate` lets this be called from a non-UI thread.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		postInvalidate();
	}
}
