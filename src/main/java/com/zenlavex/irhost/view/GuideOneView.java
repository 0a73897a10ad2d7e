package com.zenlavex.irhost.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Animated picture of the first guide page. Guide only calls
 * startAnim() (its field is never set), which fades the view and its background in over one
 * second.
 */
public class GuideOneView extends View {

	public GuideOneView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startAnim() {
		AlphaAnimation fade = new AlphaAnimation(0f, 1f);
		fade.setDuration(1000);
		startAnimation(fade);
	}
}
