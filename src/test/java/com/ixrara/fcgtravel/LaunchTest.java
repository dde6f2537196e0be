/*
 * Walks the whole start path once. On first run the splash goes to the guide, and the guide's last
 * page goes to loading. On a later run the splash goes straight to loading. Loading reaches the
 * main screen after 1.5 s, and the main screen shows the home page with the bound service.
 */
package com.ixrara.fcgtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;


import java.time.Duration;

import com.ixrara.fcgtravel.util.AgentsApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@BeforeClass
	public static void backend() throws Exception {
		AppTestSupport.startBackend();
	}

	private static Intent nextStarted() {
		Application application = RuntimeEnvironment.getApplication();
		// Pops the next intent the app started; each call returns the following one, so the order
		// of calls matters.
		return shadowOf(application).getNextStartedActivity();
	}

	@Test
	public void startWalksSplashGuideLoadingMain() {
		SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AppTestSupport.idle();
		Intent guideIntent = nextStarted();
		assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());
		assertTrue(first.isFinishing());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		// Moves to the last page, which holds the start button.
		pager.setCurrentItem(3);
		AppTestSupport.idle();
		guide.findViewById(R.id.iv_start_travel).performClick();
		assertEquals(LoadingActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(guide.isFinishing());

		// A second splash goes straight to loading, so the first pass through the guide must have
		// been remembered.
		Robolectric.buildActivity(SplashActivity.class).setup();
		AppTestSupport.idle();
		Intent loadingIntent = nextStarted();
		assertEquals(LoadingActivity.class.getName(), loadingIntent.getComponent().getClassName());

		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, loadingIntent).setup().get();
		// Advances the paused main looper by exactly LoadingActivity's 1500 ms delay, which runs
		// its posted step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(loading.isFinishing());
		Intent mainIntent = nextStarted();
		assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

		// The service binder must be registered before MainActivity is built, otherwise
		// getAgentsService stays unset.
		AppTestSupport.registerService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
		AppTestSupport.idle();
		HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertSame(main.getHomeFragment(), home);
		WebView web = (WebView) home.getView().findViewById(R.id.tutorialView);
		String baseUrl = ((AgentsApplication) main.getApplication()).getPlugin().getBaseUrl();
		// With no footer tab chosen yet, the home fragment falls back to the index page under the
		// base URL.
		assertEquals(baseUrl + "webApp/index.do", shadowOf(web).getLastLoadedUrl());
		assertSame(home, shadowOf(web).getJavascriptInterface("ucapp"));
		assertNotNull(main.getAgentsService());
	}
}
