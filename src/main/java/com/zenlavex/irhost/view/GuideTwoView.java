package com.zenlavex.irhost.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Missing class written anew: animated picture of the second guide page. startAnim() plays a
 * one-second animation: three bars rising one after another.
 */
public class GuideTwoView extends View {
	private static final long DURATION = 1000;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private long start = -1;

	public GuideTwoView(Context context) {
		this(context, null);
	}

	public GuideTwoView(Context context, AttributeSet attrs) {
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
		float w = getWidth() / 7f, h = getHeight();
		for (int i = 0; i < 3; i++) {
			// bar i rises during its third of the time
			float g = Math.max(0f, Math.min(1f, f * 3 - i));
			canvas.drawRect((2 * i + 1) * w, h - h * (i + 1) / 4 * g, (2 * i + 2) * w, h, paint);
		}
		if (f < 1f) {
			postInvalidateDelayed(30);
		}
	}
}
