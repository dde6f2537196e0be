/*
 * Tests the HomeFragment methods that the web page calls: favourites, app and device facts,
 * settings, footer, exit, share and the located city. It also covers the WebViewClient's loading
 * dialog, history and error page, the back-key order, and how activity results reach a Cordova
 * plugin. CityGeocoder replaces Android's Geocoder for every test here, so the location client can
 * attach a city to each fix. The city cache, the failure toast and the retry after a failed
 * look-up all follow from that.
 */
package com.ixrara.fcgtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrara.fcgtravel.bean.LoginUser;
import com.ixrara.fcgtravel.util.AgentsApplication;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebInterfaceTest.CityGeocoder.class)
public class WebInterfaceTest {
	private static final String BASE = "http://127.0.0.1:18090/fcgtravel/";
	private MainActivity main;
	private HomeFragment home;
	private WebView web;

	/** The device's geocoder: every point lies in one city. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * Must report true, or the location client skips geocoding and every fix has a null city.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.CHINA);
			// The city is split at latitude 22.5: 21.6867 gives 防城港市 and 22.8170 gives 南宁市.
			address.setLocality(latitude > 22.5 ? "南宁市" : "防城港市");
			return Collections.singletonList(address);
		}
	}

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startBackend();
		main = AppTestSupport.launchMain().get();
		home = main.getHomeFragment();
		web = (WebView) home.getView().findViewById(R.id.tutorialView);
	}

	@Test
	public void favouritesAreAddedOnceAndDeletedIgnoringCase() throws Exception {
		assertTrue(home.favorite("江山半岛", "a.png", "1", BASE + "scenic/1.do"));
		assertTrue(home.favorite("白浪滩", "b.png", "1", BASE + "scenic/2.do"));
		// Adding the same URL again returns false and leaves the count at 2.
		assertFalse(home.favorite("江山半岛", "a.png", "1", BASE + "scenic/1.do"));
		assertEquals(2, home.getFavoriteCount());

		// Deletion matches the URL ignoring case, so the fully upper-cased URL still removes entry
		// 1. An unknown URL returns false.
		assertTrue(home.delFavorite(BASE.toUpperCase(Locale.ROOT) + "SCENIC/1.DO"));
		assertFalse(home.delFavorite(BASE + "scenic/9.do"));
		assertEquals(1, home.getFavoriteCount());
		JSONArray left = new JSONArray(home.getFavoriteArray());
		assertEquals(1, left.length());
		assertEquals("白浪滩", left.getJSONObject(0).getString("name"));
	}

	@Test
	public void appAndDeviceFacts() {
		TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("860000000000001");
		shadowOf(phone).setSubscriberId("460000000000002");
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Device identifiers are given out according to the page that last started loading. A page
		// under BASE gets them.
		client.onPageStarted(web, BASE + "webApp/setup/index.do", null);
		assertEquals(1, home.getVerCode());
		assertEquals("1.0", home.getAppVer());
		assertEquals(35, home.getOSVer());
		assertEquals("860000000000001", home.getImei());
		assertEquals("460000000000002", home.getImsi());

		// This URL contains BASE but does not start with it, so IMEI and IMSI become null. The
		// check is on the prefix, not on containment.
		client.onPageStarted(web, "https://example.com/" + BASE, null);
		assertNull(home.getImei());
		assertNull(home.getImsi());
	}

	@Test
	public void settingsPageFooterAndExit() {
		home.goToSetting();
		assertEquals(BASE + "webApp/setup/index.do", shadowOf(web).getLastLoadedUrl());

		View footer = main.findViewById(R.id.radioGroup_main_footer);
		home.hideBottom();
		AppTestSupport.idle();
		assertEquals(View.GONE, footer.getVisibility());
		home.showBottom();
		AppTestSupport.idle();
		assertEquals(View.VISIBLE, footer.getVisibility());

		AgentsApplication application = (AgentsApplication) main.getApplication();
		application.setLoginUser(new LoginUser());
		// exitApp clears the logged-in user and finishes the activity.
		home.exitApp();
		assertNull(application.getLoginUser());
		assertTrue(main.isFinishing());
	}

	@Test
	public void shareOffersTheTextThroughTheChooser() {
		// creatShare wraps an ACTION_SEND with the download text in a chooser. The test waits
		// because the chooser is started asynchronously.
		home.creatShare();
		AppTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("客户端下载地址"));
	}

	@Test
	public void locationCityIsLocatedAtMostEveryFiveMinutes() {
		AppTestSupport.locateAt(main, 21.6867, 108.3547);
		// The first call has no city yet, so it returns null and starts a look-up. After idling,
		// the located 防城港市 is returned and the dialog is closed.
		assertNull(home.getLocationCity());
		AppTestSupport.idle();
		assertEquals("防城港市", home.getLocationCity());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		AppTestSupport.locateAt(main, 22.8170, 108.3665);
		// Moving to 22.8170 would give 南宁市, but within the interval the cached 防城港市 is returned,
		// and idling does not replace it.
		assertEquals("防城港市", home.getLocationCity());
		AppTestSupport.idle();
		assertEquals("防城港市", home.getLocationCity());
	}

	@Test
	public void locationCityFollowsAFixThatComesAfterAFailedLookUp() {
		assertNull(home.getLocationCity());
		AppTestSupport.idle();
		assertEquals("定位失败!", ShadowToast.getTextOfLatestToast());

		AppTestSupport.locateAt(main, 21.5943, 108.2934);
		// A failed look-up is not cached: the next call returns null again and locates anew.
		// 21.5943 is below 22.5, so it gives 防城港市.
		assertNull(home.getLocationCity());
		AppTestSupport.idle();
		assertEquals("防城港市", home.getLocationCity());
	}

	@Test
	public void pageLoadingShowsTheDialogClearsIndexHistoryAndShowsTheErrorPage() {
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, BASE + "webApp/index.do", null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		client.onPageFinished(web, BASE + "webApp/index.do");
		AppTestSupport.idle();
		assertFalse(dialog.isShowing());
		// Finishing the index page closes the loading dialog and clears the WebView history.
		assertTrue(shadowOf(web).wasClearHistoryCalled());

		client.onPageStarted(web, BASE + "webApp/scenic/list.do", null);
		client.onReceivedError(web, -2, "net::ERR_FAILED", BASE + "webApp/scenic/list.do");
		AppTestSupport.idle();
		assertFalse(dialog.isShowing());
		// A load error closes the dialog and replaces the page with the bundled error.html.
		assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());
	}

	private boolean back() {
		return main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backGoesThroughWebHistoryThenFragmentsThenConfirmsExit() {
		// Back consumes one WebView history step first, while the WebView can go back.
		shadowOf(web).setCanGoBack(true);
		assertTrue(back());
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);

		main.findViewById(R.id.radioButton_main_nearby).performClick();
		AppTestSupport.idle();
		assertTrue(AppTestSupport.shown(main) instanceof AccessoryFragment);
		// With no web history, back pops the nearby fragment and returns to home.
		assertTrue(back());
		AppTestSupport.idle();
		assertSame(home, AppTestSupport.shown(main));

		assertTrue(back());
		// On home, the first back only warns with a toast and the second finishes the activity.
		// Both calls report the key as handled.
		assertEquals("再按一次后退键退出应用程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		assertTrue(back());
		assertTrue(main.isFinishing());
	}

	@Test
	public void activityResultsReachThePluginThatAskedForThem() {
		// An array, because the anonymous plugin can only write to an effectively final local.
		final int[] got = new int[2];
		CordovaPlugin plugin = new CordovaPlugin() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent intent) {
				got[0] = requestCode;
				got[1] = resultCode;
			}
		};
		Intent pick = new Intent(Intent.ACTION_PICK);
		// MainActivity remembers which plugin asked for request code 7. The result delivered for
		// that request reaches onActivityResult of that plugin with the same code.
		main.startActivityForResult(plugin, pick, 7);
		assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivity().getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent());
		assertEquals(7, got[0]);
		assertEquals(Activity.RESULT_OK, got[1]);
	}
}
