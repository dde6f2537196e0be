/*
 * Robolectric tests of the main screen against the local test backend. They cover the ad carousel
 * and its step buttons, and the per-city weather shown beside it along with its SharedPreferences
 * cache. They also cover how a backend failure or a weather answer without data is handled, and
 * how footer tabs load pages into the home web view or switch fragments. setUp starts the backend,
 * and tests that stop it restart it in finally.
 */
package com.ixrara.fcgtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Must equal the app's baseUrl resource, since tab URLs are compared against it.
	 */
	private static final String BASE = "http://127.0.0.1:18090/fcgtravel/";

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startBackend();
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static void step(MainActivity main, int button) {
		main.findViewById(button).performClick();
		// Drawing starts the animation the click set, so the flip has happened before the test
		// reads the title.
		AppTestSupport.draw(main);
	}

	private static void waitForWeather(MainActivity main, String temperature, String weather) {
		AppTestSupport.waitFor(() -> text(main, R.id.ad_temperature).equals(temperature)
				&& text(main, R.id.ad_weather).equals(weather));
	}

	private static int imageWidth(ViewFlipper flipper, int index) {
		Drawable drawable = ((ImageView) flipper.getChildAt(index).findViewById(R.id.ad_image)).getDrawable();
		// Returns -1 while the ad image holds no BitmapDrawable.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
	}

	@Test
	public void adsStepWithBothButtonsAndShowTheirCitysWeather() {
		MainActivity main = AppTestSupport.launchMain().get();
		ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.ad_flipper);
		// Three children appear once the ad list is fetched and parsed. The images arrive later,
		// hence the second wait.
		AppTestSupport.waitFor(() -> flipper.getChildCount() == 3);
		AppTestSupport.waitFor(() -> imageWidth(flipper, 0) == 64 && imageWidth(flipper, 2) == 64);
		assertTrue(flipper.isFlipping());

		AppTestSupport.draw(main);
		// After the first draw the flipper stands on child 1, and the title and weather follow the
		// displayed ad.
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("南宁青秀山春游", text(main, R.id.ad_title));
		waitForWeather(main, "20/28℃", "晴");

		// The right button steps forward, first from 1 to 2; the ad on child 2 gets blank weather
		// from the backend.
		step(main, R.id.bt_rightBtn);
		assertEquals("崇左德天瀑布", text(main, R.id.ad_title));
		waitForWeather(main, "", "");

		// From 2 the step wraps around to 0.
		step(main, R.id.bt_rightBtn);
		assertEquals("防城港海鲜美食节", text(main, R.id.ad_title));
		waitForWeather(main, "18/25℃", "多云");

		// The left button steps back from 0 and wraps to 2.
		step(main, R.id.bt_leftBtn);
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals("崇左德天瀑布", text(main, R.id.ad_title));

		// The system's part: Robolectric does not tell the views that the window is visible, and a
		// ViewFlipper flips by itself only then.
		flipper.dispatchWindowVisibilityChanged(View.VISIBLE);
		// 5 s of looper time lets the flipper's own timer flip once more, from 2 around to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		AppTestSupport.draw(main);
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals("防城港海鲜美食节", text(main, R.id.ad_title));
	}

	@Test
	public void weatherIsReadFromAFreshCacheAndRefetchedWhenStale() throws Exception {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("weather", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		// Two cached entries: weather7 was saved an hour ago and weather10 three hours ago. The
		// first counts as fresh and the second as stale, so the freshness limit lies between one
		// and three hours.
		sp.edit().putString("weather7", new JSONObject().put("temp1", "5℃").put("temp2", "9℃").put("weather", "雾")
						.put("saveTime", now - 60 * 60 * 1000).toString())
				.putString("weather10", new JSONObject().put("temp1", "1℃").put("temp2", "2℃").put("weather", "雪")
						.put("saveTime", now - 3 * 60 * 60 * 1000).toString())
				.commit();
		MainActivity main = AppTestSupport.launchMain().get();
		ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.ad_flipper);
		AppTestSupport.waitFor(() -> flipper.getChildCount() == 3);

		AppTestSupport.draw(main);
		// The displayed ad reads the fresh weather7 entry, shown as the two temperatures joined by
		// a slash with one ℃ after them.
		waitForWeather(main, "5/9℃", "雾");

		step(main, R.id.bt_rightBtn);
		waitForWeather(main, "", "");
		step(main, R.id.bt_rightBtn);
		waitForWeather(main, "18/25℃", "多云");
		// The stale entry has been replaced by the backend's answer, with a saveTime no earlier
		// than the test's start.
		JSONObject saved = new JSONObject(sp.getString("weather10", ""));
		assertEquals("18℃", saved.getString("temp1"));
		assertTrue(saved.getLong("saveTime") >= now);
	}

	@Test
	public void aWeatherAnswerWithoutItsInfoBlanksTheWeatherAndIsNotCached() throws Exception {
		AppTestSupport.stopBackend();
		HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", BackendServer.PORT), 0);
		// Answers every path with 200 and JSON holding only an error field, so the weather request
		// succeeds but carries no weather data.
		service.createContext("/", exchange -> {
			byte[] body = "{\"error\":\"no data\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		service.start();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] crash = new Throwable[1];
		// Catches exceptions thrown on worker threads instead of letting them only reach the log,
		// so assertNull can detect a crash in the weather thread.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			MainActivity main = AppTestSupport.launchMain().get();
			Map<String, String> shown = new HashMap<String, String>();
			// Calls getWeather directly with key 21 and waits for the thread it starts, so the map
			// and the preferences are final when checked.
			AppTestSupport.joinThreadsOf(() -> main.getWeather(shown, 21));
			assertNull(crash[0]);
			assertEquals("", shown.get("temp"));
			assertFalse(main.getSharedPreferences("weather", Context.MODE_PRIVATE).contains("weather21"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
			service.stop(0);
			AppTestSupport.startBackend();
		}
	}

	@Test
	public void withTheBackendDownTheCarouselStaysEmpty() throws Exception {
		AppTestSupport.stopBackend();
		try {
			MainActivity main = AppTestSupport.launchMain().get();
			ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.ad_flipper);
			// Even with no ads the flipper is started; the title stays blank and no child is
			// added.
			AppTestSupport.waitFor(() -> flipper.isFlipping());
			AppTestSupport.draw(main);
			assertEquals(0, flipper.getChildCount());
			assertEquals("", text(main, R.id.ad_title));
		} finally {
			AppTestSupport.startBackend();
		}
	}

	@Test
	public void footerTabsLoadTheirPagesAndOpenNearby() {
		MainActivity main = AppTestSupport.launchMain().get();
		HomeFragment home = main.getHomeFragment();
		WebView web = (WebView) home.getView().findViewById(R.id.tutorialView);
		RadioButton my = (RadioButton) main.findViewById(R.id.radioButton_main_my);

		my.performClick();
		assertEquals(BASE + "webApp/personalCentre/list.do", shadowOf(web).getLastLoadedUrl());
		// The tab loads its page into the home web view and is left unchecked afterwards.
		assertFalse(my.isChecked());
		main.findViewById(R.id.radioButton_main_contact).performClick();
		assertEquals(BASE + "webApp/setup/index.do", shadowOf(web).getLastLoadedUrl());

		main.findViewById(R.id.radioButton_main_nearby).performClick();
		AppTestSupport.idle();
		BaseFragment nearby = AppTestSupport.shown(main);
		// Nearby switches fragments instead of loading a page, and its button is likewise left
		// unchecked.
		assertTrue(nearby instanceof AccessoryFragment);
		assertFalse(((RadioButton) main.findViewById(R.id.radioButton_main_nearby)).isChecked());

		main.findViewById(R.id.radioButton_main_home).performClick();
		AppTestSupport.idle();
		// Home brings back the same fragment instance, but with a new web view that loads the
		// index page again.
		assertSame(home, AppTestSupport.shown(main));
		WebView reloaded = (WebView) home.getView().findViewById(R.id.tutorialView);
		assertNotSame(web, reloaded);
		assertEquals(BASE + "webApp/index.do", shadowOf(reloaded).getLastLoadedUrl());

		main.findViewById(R.id.radioButton_main_nearby).performClick();
		AppTestSupport.idle();
		// Nearby is reused rather than recreated on the second visit.
		assertSame(nearby, AppTestSupport.shown(main));
	}
}
