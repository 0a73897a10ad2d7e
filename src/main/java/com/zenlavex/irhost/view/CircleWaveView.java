package com.zenlavex.irhost.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rings that spread from the centre while a socket command is
 * pending. init() starts the waves (call it once the view is measured), stop() halts them.
 */
public class CircleWaveView extends View {
	private static final int WAVES = 3;
	private static final long FRAME_MS = 40;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean running;
	private float phase;// 0..1, how far the first ring has spread

	public CircleWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
	}

	public void init() {
		running = true;
		phase = 0;
		invalidate();
	}

	public void stop() {
		running = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!running) {
			return;
		}
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float max = Math.min(cx, cy);
		paint.setStrokeWidth(max / 30 + 1);
		for (int i = 0; i < WAVES; i++) {
			float f = (phase + (float) i / WAVES) % 1f;
			paint.setAlpha((int) (255 * (1 - f)));
			canvas.drawCircle(cx, cy, max * f, paint);
		}
		phase = (phase + 0.02f) % 1f;
		postInvalidateDelayed(FRAME_MS);
	}
}
