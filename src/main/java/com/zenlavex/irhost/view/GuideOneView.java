package com.zenlavex.irhost.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Missing class written anew: animated picture of the first guide page. startAnim() plays a
 * one-second pulse: a circle growing from the centre.
 */
public class GuideOneView extends View {
	private static final long DURATION = 1000;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private long start = -1;

	public GuideOneView(Context context) {
		this(context, null);
	}

	public GuideOneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
	}

	public void startAnim() {
		start = SystemClock.uptimeMillis();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float f = start < 0 ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) DURATION);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 3f * f, paint);
		if (f < 1f) {
			postInvalidateDelayed(30);
		}
	}
}
