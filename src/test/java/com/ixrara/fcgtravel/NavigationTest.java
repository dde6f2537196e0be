/*
 * Tests HomeFragment's navigation entry points under Robolectric: startNavi gets both points, and
 * startNavi2 gets only the destination and must find the device position first. Each test launches
 * MainActivity in setUp and sets the device position through AppTestSupport.locateAt. It then
 * reads, through route(), the text that the started BNavigatorActivity shows. The expected routes
 * never repeat the input coordinates: 21.6867, 108.3547 always comes out as 21.680439, 108.348270.
 * So the fragment converts both points before it hands them to the navigator.
 */
package com.ixrara.fcgtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	/**
	 * Kept apart from main so that aLookUpStillPendingEndsWithTheScreen can drive the activity
	 * through pause, stop and destroy.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private HomeFragment home;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startBackend();
		controller = AppTestSupport.launchMain();
		main = controller.get();
		home = main.getHomeFragment();
	}

	private void locateAt(double latitude, double longitude) {
		AppTestSupport.locateAt(main, latitude, longitude);
	}

	/** The route that the navigator shows for the next started activity. */
	private String route() {
		// Navigation can start only after an asynchronous look-up, so the helper waits for an
		// intent to be queued. getNextStartedActivity then consumes it, which lets a later peek
		// that returns null show that nothing new was started.
		AppTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BNavigatorActivity.class.getName(), intent.getComponent().getClassName());
		// The navigator is built from the very intent that was started, so the route text comes
		// only from that intent's data. Reading child 0 of the content view assumes the
		// navigator's whole content is one TextView.
		BNavigatorActivity navigator = Robolectric.buildActivity(BNavigatorActivity.class, intent).setup().get();
		ViewGroup content = (ViewGroup) navigator.findViewById(android.R.id.content);
		return ((TextView) content.getChildAt(0)).getText().toString();
	}

	@Test
	public void startNaviConvertsBothPointsForTheNavigator() {
		// With both ends given, each point is still shifted: 21.6867 → 21.680439 and 108.3547 →
		// 108.348270. The origin is labelled 我的位置 even though it is passed in explicitly.
		home.startNavi(21.6867, 108.3547, 21.5321, 108.0362, "江山半岛");
		assertEquals("我的位置 (21.680439, 108.348270) → 江山半岛 (21.526092, 108.029688)", route());
		home.startNavi(22.8170, 108.3665, 22.8520, 106.7260, "德天瀑布");
		assertEquals("我的位置 (22.810673, 108.360058) → 德天瀑布 (22.846150, 106.719454)", route());
	}

	@Test
	public void startNavi2WithoutAFixLocatesFirst() {
		locateAt(21.6867, 108.3547);
		home.startNavi2(21.5321, 108.0362, "江山半岛");
		// The position is known but not yet looked up, so a progress dialog stays open until the
		// route starts. It is closed afterwards.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("我的位置 (21.680439, 108.348270) → 江山半岛 (21.526092, 108.029688)", route());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A later look-up of the city does not navigate to the old destination again.
		home.getLocationCity();
		AppTestSupport.idle();
		assertNull(shadowOf(main).peekNextStartedActivity());
	}

	@Test
	public void startNavi2NavigatesAtOnceFromARecentFix() {
		locateAt(21.6867, 108.3547);
		home.getLocationCity();
		AppTestSupport.idle();
		locateAt(22.8170, 108.3665);
		home.startNavi2(22.8520, 106.7260, "德天瀑布");
		AppTestSupport.idle();
		// The route starts from the first fix, 21.6867, and not the newer 22.8170. This shows that
		// startNavi2 reused the fix from the earlier getLocationCity instead of locating again.
		assertEquals("我的位置 (21.680439, 108.348270) → 德天瀑布 (22.846150, 106.719454)", route());

		// Five minutes on, the city is looked up again.
		home.time = 0;
		home.getLocationCity();
		AppTestSupport.idle();
		assertNull(shadowOf(main).peekNextStartedActivity());
	}

	@Test
	public void startNavi2WithoutAFixSaysSo() {
		home.startNavi2(21.5321, 108.0362, "江山半岛");
		AppTestSupport.idle();
		assertEquals("定位失败!", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The failed look-up ends there: no scan goes on to navigate once a fix appears.
		locateAt(21.6867, 108.3547);
		// Advancing the main looper by 3 s gives any repeating scan time to fire. No navigation
		// must follow once the fix appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertNull(shadowOf(main).peekNextStartedActivity());
	}

	@Test
	public void aLookUpStillPendingEndsWithTheScreen() {
		locateAt(21.6867, 108.3547);
		home.startNavi2(21.5321, 108.0362, "江山半岛");
		// The screen is destroyed while the look-up is still queued. After idling, no navigator
		// may be started from the dead activity.
		controller.pause().stop().destroy();
		AppTestSupport.idle();
		assertNull(shadowOf(main).peekNextStartedActivity());
	}
}
