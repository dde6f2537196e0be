/*
 * Tests the nearby screen (AccessoryFragment), which is reached through the footer radio button. A
 * scan takes the current position and fills one count tip per category from the server at BASE.
 * The tests cover how those counts, tips, title colours and icons depend on the position. They
 * also cover the capped display, the no-result and no-position cases, and opening a category list
 * in a WebView. Returning from a list is checked as well: the earlier result is kept and back goes
 * on to the home screen. waitForScanEnd must be called before counts are read, because they are
 * only final once the scan animation is gone.
 */
package com.ixrara.fcgtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
	/**
	 * The base that list URLs are built on. Only pages under it receive the "ucapp" JavaScript
	 * interface, as aListOffTheBaseHostGetsNoInterface shows.
	 */
	private static final String BASE = "http://127.0.0.1:18090/fcgtravel/";
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startBackend();
		main = AppTestSupport.launchMain().get();
	}

	private void locateAt(double latitude, double longitude) {
		AppTestSupport.locateAt(main, latitude, longitude);
	}

	private AccessoryFragment openNearby() {
		main.findViewById(R.id.radioButton_main_nearby).performClick();
		AppTestSupport.idle();
		// The cast fails with ClassCastException if some other fragment is in front after the
		// click.
		return (AccessoryFragment) AppTestSupport.shown(main);
	}

	private TextView view(int id) {
		return (TextView) main.findViewById(id);
	}

	private void waitForScanEnd(AccessoryFragment nearby) {
		// The end of a scan is signalled by the im_scan view losing its animation. The count tips
		// are only asserted after that.
		AppTestSupport.waitFor(() -> nearby.getView().findViewById(R.id.im_scan).getAnimation() == null);
	}

	@Test
	public void countsDependOnThePositionAndAreCappedAt99() {
		locateAt(21.6867, 108.3547);
		AccessoryFragment nearby = openNearby();
		waitForScanEnd(nearby);
		// At 21.6867, 108.3547 the server reports foodsTotal 5 and bankTotal 0 (see PluginTest).
		// The bank tip is therefore hidden and its title greyed with accessory_unavailable_color.
		// Food keeps the black title and a top compound drawable (index 1).
		assertEquals("5", view(R.id.textView_accessory_foods_tips).getText().toString());
		assertEquals("3", view(R.id.textView_accessory_attractions_tips).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.textView_accessory_bus_tips).getVisibility());
		assertEquals(View.GONE, view(R.id.textView_accessory_bank_tips).getVisibility());
		assertEquals(main.getResources().getColor(R.color.font_black), view(R.id.textView_accessory_foods_title).getCurrentTextColor());
		assertEquals(main.getResources().getColor(R.color.accessory_unavailable_color),
				view(R.id.textView_accessory_bank_title).getCurrentTextColor());
		assertTrue(view(R.id.textView_accessory_foods_title).getCompoundDrawables()[1] != null);

		main.findViewById(R.id.radioButton_main_home).performClick();
		AppTestSupport.idle();
		locateAt(22.8170, 108.3665);
		// Going home and back returns the same fragment instance, which then scans again with the
		// new Nanning position.
		assertSame(nearby, openNearby());
		waitForScanEnd(nearby);
		// At 22.8170, 108.3665 the server reports foodsTotal 105. Any count above 99 is shown as
		// "99+".
		assertEquals("99+", view(R.id.textView_accessory_foods_tips).getText().toString());
		assertEquals("3", view(R.id.textView_accessory_bank_tips).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.textView_accessory_gas_tips).getVisibility());
	}

	@Test
	public void noPlaceNearbyShowsTheNoResultTip() {
		// A point with no places nearby gives the no-result toast, and every tip stays hidden.
		locateAt(30.0, 100.0);
		waitForScanEnd(openNearby());
		assertEquals("亲，附近没有推荐的热点！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, view(R.id.textView_accessory_foods_tips).getVisibility());
	}

	@Test
	public void withoutAPositionItSaysSoAndKeepsTrying() {
		AccessoryFragment nearby = openNearby();
		// The failure toast appears at once, with no fix yet. Unlike startNavi2, the screen keeps
		// retrying: once a fix exists and 3 s pass, the counts appear.
		assertEquals("定位失败!", ShadowToast.getTextOfLatestToast());
		locateAt(21.6867, 108.3547);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		waitForScanEnd(nearby);
		assertEquals("5", view(R.id.textView_accessory_foods_tips).getText().toString());
	}

	@Test
	public void aCategoryOpensItsListAndTheReturnReusesTheResult() {
		locateAt(21.6867, 108.3547);
		AccessoryFragment nearby = openNearby();
		waitForScanEnd(nearby);

		view(R.id.textView_accessory_foods_title).performClick();
		AppTestSupport.idle();
		AccessoryListFragment list = (AccessoryListFragment) AppTestSupport.shown(main);
		WebView web = (WebView) list.getView().findViewById(R.id.tutorialView);
		// The list URL carries the category and the raw scan position, unconverted (21.6867, not
		// 21.680439 as in navigation).
		assertEquals(BASE + "webApp/accessory/list.do?type=foods&latitude=21.6867&longitude=108.3547",
				shadowOf(web).getLastLoadedUrl());
		assertSame(list, shadowOf(web).getJavascriptInterface("ucapp"));
		// The footer is hidden while a list is shown.
		assertEquals(View.GONE, main.findViewById(R.id.radioGroup_main_footer).getVisibility());

		// The position moves to Nanning before going back. If the screen scanned again, foods
		// would read "99+". The waits and the final assert show that the earlier result of 5 is
		// reused.
		locateAt(22.8170, 108.3665);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppTestSupport.idle();
		assertSame(nearby, AppTestSupport.shown(main));
		AppTestSupport.waitFor(() -> "5".equals(view(R.id.textView_accessory_foods_tips).getText().toString()));
		waitForScanEnd(nearby);
		assertEquals("5", view(R.id.textView_accessory_foods_tips).getText().toString());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppTestSupport.idle();
		// A second back leaves the nearby screen for home and brings the footer back.
		assertSame(main.getHomeFragment(), AppTestSupport.shown(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.radioGroup_main_footer).getVisibility());
	}

	@Test
	public void aListOffTheBaseHostGetsNoInterface() {
		AccessoryListFragment foreign = new AccessoryListFragment();
		// Port 8080 differs from BASE's 18090. The page loads unchanged but gets no "ucapp"
		// interface.
		foreign.setUrl("http://127.0.0.1:8080/fcgtravel/webApp/accessory/list.do");
		main.getHomeFragment().startFragment(foreign, false);
		AppTestSupport.idle();
		WebView web = (WebView) foreign.getView().findViewById(R.id.tutorialView);
		assertEquals("http://127.0.0.1:8080/fcgtravel/webApp/accessory/list.do", shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(web).getJavascriptInterface("ucapp"));

		AccessoryListFragment relative = new AccessoryListFragment();
		// A relative URL is resolved against BASE, so it is loaded as BASE + path and does get the
		// interface. A list fragment can itself start the next fragment.
		relative.setUrl("webApp/accessory/list.do?type=bus");
		foreign.startFragment(relative, false);
		AppTestSupport.idle();
		WebView relativeWeb = (WebView) relative.getView().findViewById(R.id.tutorialView);
		assertEquals(BASE + "webApp/accessory/list.do?type=bus", shadowOf(relativeWeb).getLastLoadedUrl());
		assertSame(relative, shadowOf(relativeWeb).getJavascriptInterface("ucapp"));
	}
}
