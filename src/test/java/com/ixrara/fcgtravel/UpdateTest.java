/*
 * Tests HomeFragment.checkUpdate against the local server. A newer version is offered in an alert
 * dialog, downloaded after the positive button, and handed to the package installer through an
 * ACTION_VIEW intent. The same version gives a "current" toast, and an unreachable server gives a
 * failure toast. The check runs asynchronously, so every assertion first waits for its dialog,
 * intent or toast.
 */
package com.ixrara.fcgtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private MainActivity main;
	private HomeFragment home;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startBackend();
		main = AppTestSupport.launchMain().get();
		home = main.getHomeFragment();
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
		home.checkUpdate();
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The offer names the server's version, 1.1. The installed version here is 1.0 with code 1
		// (see WebInterfaceTest).
		assertTrue(shadowOf(offer).getMessage().toString().contains("1.1"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The installer intent is started from the application context, so it is found on the
		// application's shadow and not the activity's.
		AppTestSupport.waitFor(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("fcgtravel.apk", apk.getName());
		// The downloaded file must match the served stubs/server/fcgtravel.apk byte count, so a
		// truncated download fails here.
		assertEquals(new File("stubs/server/fcgtravel.apk").length(), apk.length());
	}

	@Test
	public void theSameVersionIsReportedCurrent() {
		// Raising the installed versionCode to 2 makes the check report the app as current. No
		// dialog may appear.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 2;
		home.checkUpdate();
		AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aFailedCheckIsReported() throws Exception {
		AppTestSupport.stopBackend();
		try {
			home.checkUpdate();
			AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("检查更新失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		} finally {
			// In finally, so the server is back up for the next test even when an assertion fails.
			AppTestSupport.startBackend();
		}
	}
}
