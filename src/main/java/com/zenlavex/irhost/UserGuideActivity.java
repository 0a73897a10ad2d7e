/*
 * Shows the user guide by loading a bundled HTML asset into a WebView, and restarts the app
 * through AppTool on a configuration change.
 */
package com.zenlavex.irhost;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.util.AppTool;

/**
 * 
 * @ClassName UserGuideActivity
 * @Description 用户使用向导
 * 
 */
public class UserGuideActivity extends Activity {

	private static final String TAG = "UserGuideActivity";

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_guide);
                WebView mWebView = (WebView) this.findViewById(R.id.userGuide_wv);
		mWebView.loadUrl("file:///android_asset/guide.html");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The configuration change is not handled in place; AppTool restarts the app instead.
		AppTool.reStartApp(this);
	}

	/**
	 * 返回 点击回退销毁当前对象，返回上一级
	 * 
	 * @param v
	 */
	public void back(View v) {
		finish();
	}

}
