/*
 * Builds a two-page guide in a ViewPager: the first page is a full-screen image, the second an
 * inflated layout whose enter button is hidden when isShowEnterView is false. Page selection moves
 * the highlighted indicator among the given ImageViews and reloads the page image through
 * soft-reference caches, decoding again only when a cached bitmap was collected. clearResource
 * recycles the cached bitmaps and drops both image views.
 */
package com.zenlavex.irhost.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.adapter.GuideAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 *引导页面 
 */
public class Guide {
	/******************guide_02********************/
	private SoftReference<Bitmap> sr02;
	/*****************guide_03***********************/
	private SoftReference<Bitmap> sr03;
	private final Resources mRes;
	private ImageView g02_iv, g03_iv;
	/**
	 * Indexed by page position; must hold at least two entries, since index 0 is read here and
	 * onPageSelected indexes by position.
	 */
	private ImageView[] balls_iv;
	private ImageView oldImageView;
	
	private GuideOneView guideOneView;
	private GuideTwoView guideTwoView;

	public Guide(Context context, ViewPager guideViewPager,ImageView[] ivs, boolean isShowEnterView) {
		System.gc();
		mRes = context.getResources();
		balls_iv=ivs;
		// Index 0 is taken as the initial selection, though its image is not changed here.
		oldImageView=balls_iv[0];
		LayoutInflater inflater=LayoutInflater.from(context);
		List<View> views=new ArrayList<View>();
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		g02_iv = new ImageView(context);
		g02_iv.setLayoutParams(mParams);
		g02_iv.setScaleType(ImageView.ScaleType.FIT_XY);
		// Only the first page's image is decoded now; the second page's ImageView is filled when
		// page 1 is selected.
		g02_iv.setImageBitmap(getBitmapByPosition(1));		
		views.add(g02_iv);	
		View guideThreeIn=inflater.inflate(R.layout.guide_enter, null);
		g03_iv = (ImageView) guideThreeIn.findViewById(R.id.guide03_iv);		
		views.add(guideThreeIn);
		/** 是否显示“开始体验”按钮 */
		if (!isShowEnterView) {
			Button enterExperienceBtn = (Button) guideThreeIn.findViewById(R.id.enter_btn);
			enterExperienceBtn.setVisibility(View.INVISIBLE);
		}
		
		GuideAdapter adapter=new GuideAdapter(views);
		guideViewPager.setAdapter(adapter);
		guideViewPager.setOnPageChangeListener(new GuideListener());
	}

	/**
	 * 监听类
	 *
	 */
	class GuideListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int arg0) {}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}

		@Override
		public void onPageSelected(int position) {
			//设置新图标改变效果
			if(oldImageView==null){
				oldImageView=balls_iv[position];
				oldImageView.setImageResource(R.drawable.guide_radio_p);
			}else{
				oldImageView.setImageResource(R.drawable.guide_radio_n);
				balls_iv[position].setImageResource(R.drawable.guide_radio_p);
				oldImageView=balls_iv[position];
			}
			
			if (position == 0&&guideOneView!=null) {// 1st
				guideOneView.startAnim();
			} else if (position == 1&&guideTwoView!=null) {// 2nd
				guideTwoView.startAnim();
			}
			// Re-fetches the page image so a bitmap dropped from the soft cache is decoded again.
			switch (position) {
			case 0:// 1st
				g02_iv.setImageBitmap(getBitmapByPosition(1));
				break;
			case 1: // 2nd
				g03_iv.setImageBitmap(getBitmapByPosition(2));
				break;
			}
		}		
	}
	
	
	private Bitmap readBitMap(int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888 and has no alpha channel.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		opt.inJustDecodeBounds = false;
		/*********get bitmap************/
		InputStream is = mRes.openRawResource(resId);
		// The stream is closed in finally whether decoding returns or throws; a failed close is
		// only printed.
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 释放资源
	 */
	public void clearResource() {
		destroyBitmap(sr02);
		destroyBitmap(sr03);
		if(g02_iv!=null){
			g02_iv.destroyDrawingCache();
			g02_iv=null;
		}
		if(g03_iv!=null){
			g03_iv.destroyDrawingCache();
			g03_iv=null;
		}
	}

	/**
	 * Accepts null; recycles the bitmap only if the reference still holds it and it is not already
	 * recycled, then clears the reference.
	 */
	private void destroyBitmap(SoftReference<Bitmap> sr) {
		if (sr != null) {
			final Bitmap bmp = sr.get();
			if (bmp != null) {
				if(!bmp.isRecycled()){
				bmp.recycle();
				}
			}
			sr.clear();
		}
	}	

	private Bitmap getBitmapByPosition(int position) {
		switch (position) {
		case 1:
			// Returns the cached bitmap while the soft reference still holds it, otherwise decodes
			// the resource and caches it under a new reference.
			if (sr02 == null) {
				sr02 = new SoftReference<Bitmap>(getBitmap(R.drawable.guide_02));
				return sr02.get();
			}
			Bitmap bmp02 = sr02.get();
			if (bmp02 == null) {
				sr02 = new SoftReference<Bitmap>(getBitmap(R.drawable.guide_02));
				return sr02.get();
			} else {
				return bmp02;
			}
		case 2:
			if (sr03 == null) {
				sr03 = new SoftReference<Bitmap>(getBitmap(R.drawable.guide_03));
				return sr03.get();
			}
			Bitmap bmp03 = sr03.get();
			if (bmp03 == null) {
				sr03 = new SoftReference<Bitmap>(getBitmap(R.drawable.guide_03));
				return sr03.get();
			} else {
				return bmp03;
			}

		}
		// Any position other than 1 or 2 yields null.
		return null;
	}

	private Bitmap getBitmap(int imgId) {
		return readBitMap(imgId);
	}
}
