// Stand-in for com.lee.wheel.widget.WheelView (third-party wheel widget library, not served by any
// registry): the vertical wheel picker used in layouts; all behaviour is in TosGallery.
package com.lee.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;

public class WheelView extends TosGallery {

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
