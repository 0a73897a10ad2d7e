package com.zenlavex.irhost.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Animated picture of the second guide page; it animates as
 * GuideOneView does.
 */
public class GuideTwoView extends GuideOneView {

	public GuideTwoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
