// Stand-in for com.lee.wheel.widget.TosGallery (third-party wheel widget library, not served by any
// registry): a vertical wheel over an Adapter with a centred
// selection, optional cyclic scrolling, drag and fling with snapping, and an end-of-fling callback.
package com.lee.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Scroller;

public class TosGallery extends View {

	public interface OnEndFlingListener {
		void onEndFling(TosGallery v);
	}

	private static final int VISIBLE_ITEMS = 5;
	private static final int IDLE = 0, FLING = 1, SNAP = 2;
	private static final long FRAME = 16L;

	private Adapter adapter;
	private final SparseArray<View> views = new SparseArray<View>();
	private OnEndFlingListener endFlingListener;
	private boolean scrollCycle;
	private int selected;
	private int itemHeight = 1;
	/** Scroll position in pixels: item i is centred when scroll == i * itemHeight. */
	private int scroll;
	private int state = IDLE;
	private final Scroller scroller;
	private final GestureDetector detector;
	private final Paint linePaint = new Paint();
	private final Handler handler = new Handler();

	public TosGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				handler.removeCallbacks(animator);
				state = IDLE;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				scrollTo((int) (scroll + dy));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				int min = scrollCycle ? Integer.MIN_VALUE / 2 : 0;
				int max = scrollCycle ? Integer.MAX_VALUE / 2 : maxScroll();
				state = FLING;
				scroller.fling(0, scroll, 0, (int) -vy, 0, 0, min, max);
				handler.post(animator);
				return true;
			}
		});
		linePaint.setColor(0xFF888888);
		linePaint.setStrokeWidth(2);
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		views.clear();
		if (adapter != null && adapter.getCount() > 0) {
			View v = getItemView(0);
			itemHeight = Math.max(1, v.getMeasuredHeight());
		}
		setSelection(selected);
		requestLayout();
	}

	public void setSelection(int position) {
		scroller.forceFinished(true);
		handler.removeCallbacks(animator);
		state = IDLE;
		selected = normalize(position);
		scroll = selected * itemHeight;
		invalidate();
	}

	public int getSelectedItemPosition() {
		return selected;
	}

	public void setScrollCycle(boolean scrollCycle) {
		this.scrollCycle = scrollCycle;
	}

	public void setOnEndFlingListener(OnEndFlingListener listener) {
		endFlingListener = listener;
	}

	private int count() {
		return adapter == null ? 0 : adapter.getCount();
	}

	private int maxScroll() {
		return Math.max(0, count() - 1) * itemHeight;
	}

	/** Wraps (cyclic) or clamps a position into 0..count-1. */
	private int normalize(int position) {
		int n = count();
		if (n == 0) {
			return Math.max(0, position);
		}
		if (scrollCycle) {
			return ((position % n) + n) % n;
		}
		return Math.max(0, Math.min(n - 1, position));
	}

	private void scrollTo(int y) {
		scroll = scrollCycle ? y : Math.max(0, Math.min(maxScroll(), y));
		selected = normalize(Math.round(scroll / (float) itemHeight));
		invalidate();
	}

	/** Advances a fling or a snap; when it stops, snaps to the nearest item and reports. */
	private final Runnable animator = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrY());
				handler.postDelayed(this, FRAME);
			} else if (state == FLING) {
				snap();
			} else if (state == SNAP) {
				state = IDLE;
				scroll = selected * itemHeight;
				invalidate();
				if (endFlingListener != null) {
					endFlingListener.onEndFling(TosGallery.this);
				}
			}
		}
	};

	private void snap() {
		state = SNAP;
		int target = Math.round(scroll / (float) itemHeight) * itemHeight;
		scroller.startScroll(0, scroll, 0, target - scroll, 200);
		handler.post(animator);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (count() == 0) {
			return false;
		}
		detector.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& state != FLING) {
			snap();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	private View getItemView(int position) {
		View v = views.get(position);
		if (v == null) {
			v = adapter.getView(position, null, null);
			views.put(position, v);
		}
		int w = getWidth();
		v.measure(w > 0 ? MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return v;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n = count();
		if (n == 0) {
			return;
		}
		int centreTop = (getHeight() - itemHeight) / 2;
		int first = (int) Math.floor((scroll - centreTop) / (float) itemHeight) - 1;
		int last = (int) Math.ceil((scroll + getHeight() - centreTop) / (float) itemHeight);
		for (int i = first; i <= last; i++) {
			if (!scrollCycle && (i < 0 || i >= n)) {
				continue;
			}
			View v = getItemView(normalize(i));
			v.layout(0, 0, getWidth(), itemHeight);
			canvas.save();
			canvas.translate(0, centreTop + i * itemHeight - scroll);
			v.draw(canvas);
			canvas.restore();
		}
		canvas.drawLine(0, centreTop, getWidth(), centreTop, linePaint);
		canvas.drawLine(0, centreTop + itemHeight, getWidth(), centreTop + itemHeight, linePaint);
	}
}
