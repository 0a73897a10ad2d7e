/*
 * Draws a horizontally scrollable chart of two integer series, gas and co, against a row of hour
 * or day labels, using layout values such as originPointY, phoneWidth and gridHeight held by
 * BaseGraph. init defers most setup with post, then sizes the grid from phoneWidth, fills both
 * series with generated values, builds day labels and scrolls to the right end. onDraw paints
 * labels and grid lines, then each series as line segments over a gradient-filled area path, with
 * labels and points sharing the same column x positions. refresh swaps in caller lists, rebuilds
 * labels for the new data type and scrolls again; touches scroll the view only outside
 * DATA_TYPE_NOW.
 */
package com.zenlavex.irhost.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.zenlavex.irhost.util.DateUtil;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class GraphLayout2 extends BaseGraph {
	private static final String TAG = "GraphLayout";
	/** 当前时刻 */
	public static final int DATA_TYPE_NOW = 0;
	/** 小时 */
	public static final int DATA_TYPE_HOUR = 1;
	/** 天 */
	public static final int DATA_TYPE_DAY = 2;
	/**一天有24小时*/
	private static final int COUNT_HOUR = 24;
	/**两个月有60天*/
	private static final int COUNT_DAY = 60;
	/** 空值 */
	public static final int EMPTY_VALUE = -1;

	/**
	 * Shared by label text, connecting segments and gas point dots; drawXText sets its alignment
	 * and color again on every draw.
	 */
	private Paint paint = new Paint();
	private Paint gridPaint = new Paint();

	/**
	 * Area outline for the gas series, cleared only by initPaint; drawGas appends to it on each
	 * draw.
	 */
	private Path gasPath;
	private Path coPath;
	private Paint gasPaint = new Paint();
	private Paint coPaint = new Paint();
	
	/**
	 * Starts as DATA_TYPE_NOW, so touches go to the superclass until init's posted runnable or
	 * refresh switches the mode.
	 */
	private int dataType = DATA_TYPE_NOW;
	
	private int radius = 5;
	/**
	 * Column spacing in pixels; init recomputes it as phoneWidth*42/640, e.g. 1080 gives 45360/640
	 * = 70 after integer division.
	 */
	private int gridWidth = 42;/** 表格宽度 */
	/**
	 * Width of the on-screen window used for scroll limits; init sets phoneWidth*552/640, e.g.
	 * 1080 gives 931.
	 */
	private int visibleWidth = 552;/** 可见宽度 */
	
	protected int fontSize = 22;
	
	/**
	 * One label per column; its size sets how many columns are drawn, how far scrolling reaches
	 * and how many series values are plotted.
	 */
	private List<Integer> xTextList = new LinkedList<Integer>();
	
	/**
	 * Series values in source units, with EMPTY_VALUE marking a gap; refresh may replace the list
	 * object with the caller's own.
	 */
	private List<Integer> coList = new LinkedList<Integer>();
	private List<Integer> gasList = new LinkedList<Integer>();
	
	private Scroller mScroller;
	private GestureDetector gestureDetector;

	
	/**
	 * Drag deltas go straight to scrollBy on the x axis only; flings are consumed without starting
	 * the scroller.
	 */
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			if (!mScroller.isFinished()) {
				mScroller.forceFinished(true);
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			scrollBy((int) distanceX, 0);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return true;
		}
	};
	
	public GraphLayout2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public GraphLayout2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GraphLayout2(Context context) {
		super(context);
	}
	
	@Override
	protected void init() {
		// Deferred with post to the UI thread's queue, so this block runs after init returns; the
		// path and paint setup below runs first.
		post(new Runnable() {
			@Override
			public void run() {
				Context context = getContext();
				Interpolator interpolator = new BounceInterpolator();
				mScroller = new Scroller(context, interpolator);
				gestureDetector= new GestureDetector(context, gestureListener);
								
				originPointX = 0;
				gridWidth = phoneWidth * 42 / 640;

				width = getWidth();
                
                int hourSize = xTextList.size();
                setSize(hourSize);
                int w = hourSize * gridWidth;
                
                visibleWidth = phoneWidth * 552 / 640;
				Log.i(TAG, "init()-width:" + width + ",height:" + height
                		+ ",originPointX:" + originPointX + ",originPointY:" + originPointY + ",w:" + w + ",gridWidth:" + gridWidth);
				
				// Switching to DAY here, after gestureDetector is built, is what routes touches to
				// drag scrolling in onTouchEvent.
				dataType = DATA_TYPE_DAY;
				xTextList.clear();
				// 两个月数据点个数
				int capacity = COUNT_DAY;
				// Each generated value is round(random*89 + 1), so it lies in 1..90; 60 values
				// match the 60 day labels.
				for (int i = 0; i < capacity; i++) {
					int gas = (int) Math.round((Math.random() * 89) + 1);
					gasList.add(gas);
				}

				capacity = COUNT_DAY;
				for (int i = 0; i < capacity; i++) {
					int co = (int) Math.round((Math.random() * 89) + 1);
					coList.add(co);
				}				
					
				setXText(dataType);
				
				invalidate();
				
				if (dataType != GraphLayout2.DATA_TYPE_NOW) {
					/*
					 * 当前时刻不滚动，scroll所有页面
					 */
					int scrollX = (xTextList.size() + 1) * gridWidth
							- visibleWidth;
					scrollTo(scrollX, 0);
				}
			}
		});	
		// Both paths must exist before initPaint, which calls reset on them.
		gasPath = new Path();
		coPath = new Path();
		initPaint();
	}
	private void initPaint() {
		paint.reset();
		paint.setTextSize(fontSize);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);

		coPath.reset();
		coPaint.setStyle(Paint.Style.FILL);
        coPaint.setAntiAlias(true);
        coPaint.setColor(Color.WHITE);
        coPaint.setStrokeWidth(3);
		// The gradient runs vertically from y 0 to the view height read at call time, fading white
		// from more to less opaque; refresh calls initPaint again, rebuilding it.
		int[] colors = new int[] { Color.argb(100, 255, 255, 255), Color.argb(40, 255, 255, 255), Color.argb(1, 255, 255, 255) };
		/*
		 * colors：填充线性渐变的颜色组。
		 * null：渐变颜色平均分布。
		 * TileMode.CLAMP：渲染形状边界之外的区域时，重复着色边缘的颜色。
		 */
		Shader coShader=new LinearGradient(0, 0, 0, this.getHeight(), colors, null, Shader.TileMode.CLAMP);
        coPaint.setShader(coShader);
		// Alpha 255 keeps the paint itself opaque so the gradient's own alpha values set the
		// transparency.
		coPaint.setAlpha(255);

		gasPath.reset();
		gasPaint.setAntiAlias(true);
		gasPaint.setStrokeWidth(3);
		gasPaint.setColor(Color.WHITE);
        int[] gasColors= new int[]{Color.argb(80, 255, 255, 255), Color.argb(300, 255, 255, 255), Color.argb(2, 255, 255, 255)};
        /*
         * colors：填充线性渐变的颜色组。
         * null：渐变颜色平均分布。
         * TileMode.CLAMP：渲染形状边界之外的区域时，重复着色边缘的颜色。
         */
        Shader  gasShader=new LinearGradient(0, 0, 0, this.getHeight(), gasColors, null, Shader.TileMode.CLAMP);
        gasPaint.setShader(gasShader);
		gasPaint.setAlpha(255);
		
		gridPaint.reset();
		gridPaint.setAntiAlias(true);
		gridPaint.setAlpha(50);
		gridPaint.setColor(Color.WHITE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);//Color.TRANSPARENT透明
		
		// Order sets stacking: labels and grid first, then the gas area, then the co area on top.
		drawX(canvas);
        drawGrid(canvas);
        drawGas(canvas);
        drawCo(canvas);
	}
	
	private void drawX(Canvas canvas){
		drawXText(canvas);
	}
	
	private void drawXText(Canvas canvas){
		int xCount = xTextList.size();
		
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextScaleX(1f);
		paint.setColor(Color.WHITE);
		
		for(int i = 0; i < xCount; i++){
			// Label i is centered at originPointX + (i+1)·gridWidth, the column where value i is
			// plotted when a series fills every column, and sits one fontSize below originPointY.
			canvas.drawText(""+xTextList.get(i), originPointX + (i+1) * gridWidth, originPointY + fontSize, paint);
		}
	}
	
	private void drawGrid(Canvas canvas){
	    gridPaint.setTextSize(0.1f);
	    gridPaint.setAlpha(50);
		int count = xTextList.size();
		int w = count * gridWidth;
		int h = gridHeight;
		
		int x;
		int y;
		
		// Horizontal lines at gridHeight steps above the baseline, for i from 1 to yGridCount−1,
		// spanning only the label columns.
		for (int i = 1; i < yGridCount; i++) {
			y = originPointY - i * h;
			canvas.drawLine(0, y, w, y, gridPaint);
		}
		
		//DATA_TYPE_NOW
		if(count == 0){
		    count = 13;
		}
		
		for (int i = 1; i <= count; i++) {
			x = i * gridWidth;
			canvas.drawLine(x, fontSize/2, x, originPointY, gridPaint);
		}
	}
	
	private void setSize(int gridCount){
        int w = gridCount * gridWidth;
    }

	private void drawGas(Canvas canvas){
		if (gasList != null) {
			int gasSize = gasList.size();
			int pH=phoneHeight;
			int xTextSize = xTextList.size();
			int pre = 0;//开始绘制Path点
			// Series are right-aligned to the labels: a shorter list is shifted by pre columns,
			// e.g. 20 values against 24 labels start at column 5; a longer one is cut to its first
			// xTextSize values.
			if(gasSize > xTextSize){
				gasSize = xTextSize;
			}else{
				pre = xTextSize - gasSize;
			}
			int cur = -1;//空值 
			int preGas = EMPTY_VALUE;
			int lastGas = EMPTY_VALUE;
			int x = pre * gridWidth;
			int x0 = x;
			for (int i = 0; i < gasSize; i++) {
				cur = gasList.get(i);
				if (cur != EMPTY_VALUE) {
					// Values are scaled by phoneHeight/1136 into a y pixel, e.g. 45 on a
					// 1920-pixel-high screen gives 86400/1136 = 76; larger values sit lower since
					// y grows downward.
					cur = cur * pH / 1136;
					x = (i + 1 + pre) * gridWidth;
					// A value right after a gap starts a new area piece at the baseline and
					// records its left edge in x0.
					if(i > 0){
						preGas = gasList.get(i-1);
						if(preGas == EMPTY_VALUE){
							x0 = x;
							gasPath.moveTo(x, originPointY);
						}
					}
					// While a next value exists, draw the segment to it and extend the area; if
					// the next is a gap and this point continued a run, close the piece down to
					// the baseline and back to x0.
					if(i < gasSize - 1){
						int x1 = (i + 2 + pre) * gridWidth;
						lastGas = gasList.get(i+1);
						if (lastGas != EMPTY_VALUE) {
							lastGas = lastGas * pH / 1136;
							canvas.drawLine(x, cur, x1, lastGas, paint);
							if(i == 0){
								gasPath.moveTo(x, originPointY);
							}
							gasPath.lineTo(x, cur);
						} else if(preGas != EMPTY_VALUE){
							gasPath.lineTo(x, cur);
							gasPath.lineTo(x, originPointY);
							gasPath.lineTo(x0, originPointY);
							gasPath.close();
						}
					}else if(i == gasSize - 1 && preGas != EMPTY_VALUE){
						gasPath.lineTo(x, cur);
						gasPath.lineTo(x, originPointY);
						gasPath.lineTo(x0, originPointY);
						gasPath.close();
					}
					// A dot of radius 5 marks every non-empty gas value; drawCo draws no dots.
					canvas.drawCircle(x, cur, radius, paint);
				}
			}
			canvas.drawPath(gasPath, gasPaint);
		}
	}
	
	private void drawCo(Canvas canvas) {
		if (coList != null) {
			int coSize = coList.size();
			int pH=phoneHeight;
			int xTextSize = xTextList.size();
			int pre = 0;//开始绘制Path点
			if(coSize > xTextSize){
				coSize = xTextSize;
			}else{
				pre = xTextSize - coSize;
			}
			int cur = -1;//空值 
			int preGas = EMPTY_VALUE;
			int lastGas = EMPTY_VALUE;
			int x = pre * gridWidth;
			int x0 = x;
			for (int i = 0; i < coSize; i++) {
				cur = coList.get(i);
				// Same traversal as drawGas: right alignment by pre, the same y scaling, and gaps
				// splitting the area into pieces closed at the baseline.
				if (cur != EMPTY_VALUE) {
					cur = cur * pH / 1136;
					x = (i + 1 + pre) * gridWidth;
					if(i > 0){
						preGas = coList.get(i-1);
						if(preGas == EMPTY_VALUE){
							x0 = x;
							coPath.moveTo(x, originPointY);
						}
					}
					if(i < coSize - 1){
						int x1 = (i + 2 + pre) * gridWidth;
						lastGas = coList.get(i+1);
						if (lastGas != EMPTY_VALUE) {
							lastGas = lastGas * pH / 1136;
							canvas.drawLine(x, cur, x1, lastGas, paint);
							if(i == 0){
								coPath.moveTo(x, originPointY);
							}
							coPath.lineTo(x, cur);
							if(i == coSize-1){
								coPath.lineTo(x1, lastGas);
								coPath.lineTo(x1, originPointY);
								coPath.lineTo(x0, originPointY);
								coPath.close();
							}
						} else if(preGas != EMPTY_VALUE){
							coPath.lineTo(x, cur);
							coPath.lineTo(x, originPointY);
							coPath.lineTo(x0, originPointY);
							coPath.close();
						}
					}else if(i == coSize - 1 && preGas != EMPTY_VALUE){
						coPath.lineTo(x, cur);
						coPath.lineTo(x, originPointY);
						coPath.lineTo(x0, originPointY);
						coPath.close();
					}
				}
			}
			canvas.drawPath(coPath, coPaint);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    boolean eventConsumed = false;
	    
		// In DATA_TYPE_NOW the chart does not scroll, so events go to the superclass; otherwise
		// every event is consumed and fed to the detector, whose onScroll moves the view.
		if(dataType == DATA_TYPE_NOW){
			eventConsumed = super.onTouchEvent(event);
		}else{
		    eventConsumed = true; 
	        gestureDetector.onTouchEvent(event);
	        switch (event.getAction()) {
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_CANCEL:
	                // 手指离开屏幕时，把滚动位置限制在图表范围内
					if (getScrollX() < 0) {
						// A scroll left of the first column snaps back to 0.
						scrollTo(0, 0);
					} else {
						// The upper bound is at least 0; e.g. 60 labels, gridWidth 70 and
						// visibleWidth 931 give 60 × 71 − 931 = 3329, and 24 labels give 773.
						int maxWidth = xTextList.size() * (gridWidth + 1) - visibleWidth;
						maxWidth = maxWidth < 0 ? 0 : maxWidth;
						Log.i(TAG, "onScroll()-getScrollX():" + getScrollX()
								+ ",width:" + width + ",maxWidth:"
								+ xTextList.size() * gridWidth + ",maxWidth:"
								+ maxWidth);
						if (getScrollX() > maxWidth) {
							scrollTo(maxWidth, 0);
						}
					}

	                break;
	            
	            case MotionEvent.ACTION_MOVE:
	                break;
	                
	            default:
	                break;
	        }
		}		
		return eventConsumed;
	}

	public void refresh(int dataType, List<Integer> coList, List<Integer> gasList) {
		// A null list keeps the current series; a non-null one is stored by reference, so values
		// added below also land in the caller's list.
		if (coList != null) {
			this.coList = coList;
		}

		if (gasList != null) {
			this.gasList = gasList;
		}
		// Appends 24 or 60 generated values in 1..90 to each series after whatever it already
		// held; DATA_TYPE_NOW adds none.
		if(dataType == DATA_TYPE_HOUR){
			// 24个数据点
			int capacity = COUNT_HOUR;
			for (int i = 0; i < capacity; i++) {
				int gas = (int) Math.round((Math.random() * 89) + 1);
				this.gasList.add(gas);
			}

			capacity = COUNT_HOUR;
			for (int i = 0; i < capacity; i++) {
				int co = (int) Math.round((Math.random() * 89) + 1);
				this.coList.add(co);
			}
		}else if(dataType == DATA_TYPE_DAY){
			// 两个月数据点
			int capacity = COUNT_DAY;
			for (int i = 0; i < capacity; i++) {
				int gas = (int) Math.round((Math.random() * 89) + 1);
				this.gasList.add(gas);
			}

			capacity = COUNT_DAY;
			for (int i = 0; i < capacity; i++) {
				int co = (int) Math.round((Math.random() * 89) + 1);
				this.coList.add(co);
			}
		}
		// Resets both area paths and rebuilds the gradients before the next draw.
		initPaint();

		// Labels must be rebuilt before the scroll below, which reads the new label count.
		setDataType(dataType);
		invalidate();
		if (dataType != DATA_TYPE_NOW) {
			// Same right-end scroll as init, e.g. 24 labels with gridWidth 70 and visibleWidth 931
			// give 25 × 70 − 931 = 819.
			scrollTo((xTextList.size() + 1) * gridWidth - visibleWidth, 0);
		}
	}
	
	private void setDataType(int dataType) {
		this.dataType = dataType;
		setXText(dataType);
	}
	
	private void setXText(int dataType){
		xTextList.clear();
		Calendar cal = Calendar.getInstance();
		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		switch (dataType) {
		case GraphLayout2.DATA_TYPE_NOW:
			break;
			
		case GraphLayout2.DATA_TYPE_HOUR:
			// Hour labels end with the current hour: at 14 this yields 15..23 then 0..14, 24
			// labels in all.
			hour = cal.get(Calendar.HOUR_OF_DAY);
			for(int i = hour+1; i < COUNT_HOUR; i++){
				xTextList.add(Integer.valueOf(i));
			}
			
			for(int i = 0; i <= hour; i++){
				xTextList.add(Integer.valueOf(i));
			}
			break;

		case GraphLayout2.DATA_TYPE_DAY:
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH)+1;
			day = cal.get(Calendar.DAY_OF_MONTH);
			// firstMonth and secondMonth are the one and two months before the current one,
			// numbered 1..12 with wraparound: January gives 12 and 11, February gives 1 and 12.
			int firstMonth = month-1;
			int secondMonth = month-2;
			if(firstMonth <= 0){
				firstMonth = 12;
				secondMonth = 11;
			}else if(secondMonth <= 0){
				secondMonth = 12;
			}
			int firstMonthDay = DateUtil.getDaysOfMonth(year, firstMonth);
			int secondMonthDay = DateUtil.getDaysOfMonth(year, secondMonth);
			
			// 只用到上个月，或者还要用到上上个月
			if(day + firstMonthDay > GraphLayout2.COUNT_DAY){
				for(int i = firstMonthDay - (GraphLayout2.COUNT_DAY -day) + 1; i <= firstMonthDay; i++){
					xTextList.add(Integer.valueOf(i));
				}
			}else if(day + firstMonthDay == GraphLayout2.COUNT_DAY){
				for(int i = 1; i <= firstMonthDay; i++){
					xTextList.add(Integer.valueOf(i));
				}
			}else{
				for(int i = secondMonthDay - (GraphLayout2.COUNT_DAY -firstMonthDay - day) + 1; i <= secondMonthDay; i++){
					xTextList.add(Integer.valueOf(i));
				}
				
                for(int i = 1; i <= firstMonthDay; i++){
                    xTextList.add(Integer.valueOf(i));
                }
			}

			for(int i = 1; i <= day; i++){
				xTextList.add(Integer.valueOf(i));
			}
			break;
		}
		
		Log.d(TAG, "setXText()-xTextList:" + xTextList + ",count: " + xTextList.size());
	}
	
	/**
	 * Total width of the label columns, e.g. 60 × 70 = 4200, without the extra column the scroll
	 * target adds.
	 */
	public int getGraphWidth(){
	    return xTextList.size() * gridWidth;
	}
}
