package com.zenlavex.irhost.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Temperature dial of the air conditioner screens. A 270 degree arc
 * from 16 (lower left) to 30 (lower right); dragging or tapping on it moves the mark, and on
 * release a changed temperature is reported through Tchangelistener.
 */
public class ArcProgressbar extends View {
	private static final int MIN = 16, MAX = 30;
	private static final float START = 135f, SWEEP = 270f;

	public interface Tchangelistener {
		void onTchange(int t);
	}

	private Tchangelistener listener;
	private int temperture = 23;
	private int downTemperture;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public ArcProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnTchangelistener(Tchangelistener listener) {
		this.listener = listener;
	}

	public void setTemperture(int t) {
		temperture = t;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float r = Math.min(getWidth(), getHeight()) / 2f;
		float stroke = r / 8;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		oval.set(cx - r + stroke, cy - r + stroke, cx + r - stroke, cy + r - stroke);
		float sweep = SWEEP * (temperture - MIN) / (MAX - MIN);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.argb(70, 255, 255, 255));
		canvas.drawArc(oval, START, SWEEP, false, paint);
		paint.setColor(Color.WHITE);
		canvas.drawArc(oval, START, sweep, false, paint);
		// the mark at the current temperature
		double a = Math.toRadians(START + sweep);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(cx + (float) (oval.width() / 2 * Math.cos(a)),
				cy + (float) (oval.height() / 2 * Math.sin(a)), stroke, paint);
	}

	/** Temperature for a touch point: by its angle round the centre, clamped to the arc's ends. */
	private int tempAt(float x, float y) {
		double deg = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
		double rel = ((deg - START) % 360 + 360) % 360;
		if (rel > SWEEP) {
			// the gap below the centre: the nearer end
			rel = rel > SWEEP + (360 - SWEEP) / 2 ? 0 : SWEEP;
		}
		return MIN + (int) Math.round(rel / SWEEP * (MAX - MIN));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downTemperture = temperture;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			setTemperture(tempAt(event.getX(), event.getY()));
			return true;
		case MotionEvent.ACTION_MOVE:
			setTemperture(tempAt(event.getX(), event.getY()));
			return true;
		case MotionEvent.ACTION_UP:
			setTemperture(tempAt(event.getX(), event.getY()));
			if (temperture != downTemperture && listener != null) {
				listener.onTchange(temperture);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			setTemperture(downTemperture);
			return true;
		}
		return true;
	}
}
