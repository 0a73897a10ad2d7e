/*
 * Robolectric tests that drive the app through AppEnv and check the About screen's name, version
 * and update check against the StandIn server, the user guide page, the first-run guide pager, and
 * GraphLayout2's drawing and scrolling. openFromMenu calls AppEnv.guided() before launching; the
 * first-run test launches without it and so meets the pager. The update tests stop StandIn in a
 * finally block, so the server is shut down even when an assertion fails.
 */
package com.zenlavex.irhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.view.GraphLayout2;
import com.zenlavex.standin.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** About with update check, user guide, first-run guide pager, chart view. */
@RunWith(RobolectricTestRunner.class)
public class AboutGuideTest {

	/** Opens a screen from the home menu, the way the user does. */
	private static Activity openFromMenu(int item) {
		AppEnv.guided();
		Activity home = AppEnv.launch();
		AppEnv.menu(home, item);
		// Returns the activity the menu item started from home, not home itself.
		return AppEnv.next(home).get();
	}

	@Test
	public void aboutShowsNameAndVersion() {
		Activity about = openFromMenu(R.string.menu_about);
		String screen = AppEnv.screen(about);
		assertTrue(screen, screen.contains(about.getString(R.string.app_name)));
		// The version label is the soft_version string followed directly by "1.0", with no
		// separator.
		assertTrue(screen, screen.contains(about.getString(R.string.soft_version) + "1.0"));
	}

	@Test
	public void checkUpdateAsksTheServer() throws Exception {
		StandIn standIn = StandIn.start();
		try {
			AppEnv.wifiOn();
			final Activity about = openFromMenu(R.string.menu_about);
			String check = about.getString(R.string.check_update);
			// With the network off, the click must give the net_not_connect toast straight away.
			AppEnv.netOff();
			AppEnv.click(about, check);
			assertEquals(about.getString(R.string.net_not_connect), AppEnv.toast());

			AppEnv.wifiOn();
			AppEnv.click(about, check);
			// The check finishes off the click, so the test polls up to 20 s for the toast; at the
			// server's first version no update dialog may appear.
			assertTrue(AppEnv.waitFor(() -> about.getString(R.string.notNeedUpdate).equals(AppEnv.toast()), 20000));
			assertNull(ShadowAlertDialog.getLatestAlertDialog());

			// Raising the server's version to 2 makes the next check find an update and show a
			// prompt whose message names "2.0".
			standIn.setVersion(2, "2.0", "http://irhost.example/apk/irhost-2.apk");
			AppEnv.click(about, check);
			assertTrue(AppEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(prompt.isShowing());
			assertEquals(about.getString(R.string.update_message, "2.0"), shadowOf(prompt).getMessage().toString());
		} finally {
			standIn.stop();
		}
	}

	@Test
	public void updateChecksLeaveNoThreadRunning() throws Exception {
		StandIn standIn = StandIn.start();
		try {
			AppEnv.wifiOn();
			final Activity about = openFromMenu(R.string.menu_about);
			for (int i = 0; i < 2; i++) {
				// Reset so the second round waits for a fresh toast instead of passing on the
				// first round's.
				ShadowToast.reset();
				AppEnv.click(about, about.getString(R.string.check_update));
				assertTrue(AppEnv.waitFor(() -> about.getString(R.string.notNeedUpdate).equals(AppEnv.toast()), 20000));
			}
			// After two checks, no thread whose class name ends in AboutActivity$UpdateThread may
			// remain; the 5 s wait gives finished threads time to exit.
			assertTrue(AppEnv.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getClass().getName().endsWith("AboutActivity$UpdateThread")), 5000));
		} finally {
			standIn.stop();
		}
	}

	@Test
	public void userGuideShowsGuideHtml() throws Exception {
		Activity guide = openFromMenu(R.string.menu_user_guide);
		WebView page = (WebView) guide.findViewById(R.id.userGuide_wv);
		// The page is loaded from the app's assets; the asset is then read directly to show that
		// it exists and holds a heading.
		assertEquals("file:///android_asset/guide.html", shadowOf(page).getLastLoadedUrl());
		InputStream in = guide.getAssets().open("guide.html");
		String html = new String(in.readAllBytes(), "UTF-8");
		in.close();
		assertTrue(html, html.contains("<h1>"));
	}

	@Test
	public void firstStartShowsBothGuidePagesThenHome() {
		Activity first = AppEnv.launch();
		ViewPager pager = (ViewPager) first.findViewById(R.id.guide_vp);
		assertEquals(2, pager.getAdapter().getCount());
		// Each page shows its picture, decoded from guide_02 and guide_03.
		assertNotNull(bitmap(pager.getChildAt(0)));
		pager.setCurrentItem(1);
		assertNotNull(bitmap(first.findViewById(R.id.guide03_iv)));
		View enter = first.findViewById(R.id.enter_btn);
		assertEquals(View.VISIBLE, enter.getVisibility());
		enter.performClick();
		// After enter, the guide pager is gone and the same activity shows the home screen with
		// its resideMenu.
		assertNull(first.findViewById(R.id.guide_vp));
		assertTrue(AppEnv.screen(first).contains(first.getString(R.string.app_name)));
		assertNotNull(first.findViewById(R.id.resideMenu));

		// A second launch skips the guide, so the enter click must have stored that the guide was
		// seen.
		Activity second = AppEnv.launch();
		assertNull(second.findViewById(R.id.guide_vp));
		assertNotNull(second.findViewById(R.id.resideMenu));
	}

	private static Bitmap bitmap(View imageView) {
		// A view that isn't an ImageView holding a BitmapDrawable throws here, which fails the
		// test.
		return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
	}

	@Test
	public void chartDrawsItsLines() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GraphLayout2 graph = new GraphLayout2(activity);
		activity.setContentView(graph);
		shadowOf(Looper.getMainLooper()).idle();
		List<Integer> gas = new LinkedList<Integer>();
		List<Integer> co = new LinkedList<Integer>();
		for (int i = 0; i < 24; i++) {
			// Gas slot 12 holds EMPTY_VALUE as a gap; the other gas values rise from 10 by 3,
			// while co falls from 80 by 2.
			gas.add(i == 12 ? GraphLayout2.EMPTY_VALUE : 10 + 3 * i);
			co.add(80 - 2 * i);
		}
		// Copies are passed so gas and co stay as built for computing the expected points.
		graph.refresh(GraphLayout2.DATA_TYPE_HOUR, new LinkedList<Integer>(co), new LinkedList<Integer>(gas));
		final List<String> lines = new ArrayList<String>();
		final List<String> dots = new ArrayList<String>();
		// Records each line and circle as rounded "x,y" text instead of drawing it, so drawn
		// points can be matched against expected ones.
		Canvas canvas = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
				lines.add(pt(x0, y0) + "-" + pt(x1, y1));
			}

			@Override
			public void drawCircle(float x, float y, float r, Paint p) {
				dots.add(pt(x, y));
			}
		};
		graph.draw(canvas);

		// 24 hour labels; value v of slot i sits at ((i + 1) * grid, v * height / 1136).
		int grid = graph.getGraphWidth() / 24;
		// Screen height in pixels; together with the 1136 design height it scales values into y
		// positions.
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		for (int i = 0; i < 23; i++) {
			// E.g. with grid 40 and h 1136, the first co segment is "40,80-80,78".
			String coLine = pt((i + 1) * grid, co.get(i) * h / 1136) + "-" + pt((i + 2) * grid, co.get(i + 1) * h / 1136);
			assertTrue(coLine, lines.contains(coLine));
			// Gas segments 11→12 and 12→13 touch the empty slot, so they are not expected.
			if (i != 11 && i != 12) {
				String gasLine = pt((i + 1) * grid, gas.get(i) * h / 1136) + "-" + pt((i + 2) * grid, gas.get(i + 1) * h / 1136);
				assertTrue(gasLine, lines.contains(gasLine));
			}
		}
		// The empty gas value breaks the line and gets no dot.
		String beforeGap = pt(12 * grid, gas.get(11) * h / 1136);
		for (String line : lines) {
			// No segment may start at slot 11's gas point, nor at (13*grid, 0) at slot 12's x.
			assertFalse(line, line.startsWith(beforeGap + "-") || line.startsWith(pt(13 * grid, 0)));
		}
		assertEquals(23, dots.size());
		assertTrue(dots.contains(beforeGap));
		// The chart shows its newest hour: the last line lies inside the scrolled view.
		assertTrue(graph.getScrollX() + "", graph.getScrollX() <= 23 * grid && 24 * grid <= graph.getScrollX() + graph.getWidth());
	}

	/** The chart of the current moment has nothing to scroll: a drag leaves it where it is. */
	@Test
	public void chartOfTheCurrentMomentKeepsItsPlaceOnADrag() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GraphLayout2 graph = new GraphLayout2(activity);
		activity.setContentView(graph);
		shadowOf(Looper.getMainLooper()).idle();
		graph.refresh(GraphLayout2.DATA_TYPE_NOW, new LinkedList<Integer>(), new LinkedList<Integer>());
		int x = graph.getScrollX();
		long t = SystemClock.uptimeMillis();
		// A 400 px leftward drag in two moves and then a release; the scroll position must stay at
		// x.
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 50, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 50, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 50, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 50, 0));
		assertEquals(x, graph.getScrollX());
	}

	private static String pt(float x, float y) {
		// Rounds both coordinates so float draw positions compare equal to integer-computed
		// expectations.
		return Math.round(x) + "," + Math.round(y);
	}
}
