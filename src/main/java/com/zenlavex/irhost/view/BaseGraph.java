package com.zenlavex.irhost.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Base of the chart views. It holds the screen size and the chart's
 * frame (origin, grid) and calls init() once the view is attached, never from the constructor,
 * so that subclass fields are set up first.
 */
public class BaseGraph extends View {
	/** Design height the subclasses scale from. */
	private static final int DESIGN_HEIGHT = 1136;

	protected int phoneWidth, phoneHeight;
	protected int width, height;
	/** Origin of the axes; originPointY is the x axis baseline. */
	protected int originPointX, originPointY;
	protected int gridHeight;
	protected int yGridCount = 5;
	private boolean inited;

	public BaseGraph(Context context) {
		this(context, null);
	}

	public BaseGraph(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BaseGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		phoneWidth = dm.widthPixels;
		phoneHeight = dm.heightPixels;
	}

	/** Overridden by subclasses to set up their data and paints; runs once. */
	protected void init() {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!inited) {
			inited = true;
			init();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		// the bottom strip (40 px of the design height) holds the x labels
		originPointY = h - phoneHeight * 40 / DESIGN_HEIGHT;
		gridHeight = originPointY / yGridCount;
	}
}
