/*
 * Draws a two-half on/off control, green on the left with the on string and red on the right with
 * the off string, and turns a tap into on() or off() on the ActionListener. A finger going down
 * records the pressed half, which onDraw draws dimmed. A release fires only when it lands inside
 * the view on that same half. Cancel clears the press without firing.
 */
package com.zenlavex.irhost.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mirinix.irhost.R;

/**
 * On/off control of an RF switch. It is split into a left and a right
 * half; tapping the left half calls on(), the right off().
 */
public class SwitchLayout extends View {

	public interface ActionListener {
		void on();

		void off();
	}

	private ActionListener actionListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final String onText, offText;
	private int pressed = -1;// half under the finger: 0 on, 1 off, -1 none

	public SwitchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		onText = context.getString(R.string.on);
		offText = context.getString(R.string.off);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}

	/**
	 * Left of the midpoint, including negative x, gives 0; anything else, even past the right
	 * edge, gives 1.
	 */
	private int halfAt(float x) {
		return x < getWidth() / 2f ? 0 : 1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth(), h = getHeight();
		float gap = Math.min(w, h) / 20;
		paint.setTextSize(Math.min(w, h) / 5);
		for (int i = 0; i < 2; i++) {
			// Each half is inset by gap on every side, so the two buttons sit 2*gap apart in the
			// middle.
			rect.set(i * w / 2 + gap, gap, (i + 1) * w / 2 - gap, h - gap);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(i == 0 ? Color.rgb(60, 170, 90) : Color.rgb(200, 70, 60));
			paint.setAlpha(pressed == i ? 160 : 255);
			canvas.drawRoundRect(rect, gap * 2, gap * 2, paint);
			paint.setColor(Color.WHITE);
			// drawText places the baseline, so adding a third of the text size to centerY roughly
			// centres the label vertically.
			canvas.drawText(i == 0 ? onText : offText, rect.centerX(),
					rect.centerY() + paint.getTextSize() / 3, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressed = halfAt(event.getX());
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			int half = halfAt(event.getX());
			// halfAt alone maps a release outside the view onto a half, so this bounds check stops
			// a finger dragged off the control from firing.
			boolean inside = event.getX() >= 0 && event.getX() < getWidth() && event.getY() >= 0
					&& event.getY() < getHeight();
			if (inside && half == pressed && actionListener != null) {
				if (half == 0) {
					actionListener.on();
				} else {
					actionListener.off();
				}
			}
			pressed = -1;
			invalidate();
			return true;
		case MotionEvent.ACTION_CANCEL:
			pressed = -1;
			invalidate();
			return true;
		}
		return true;
	}
}
