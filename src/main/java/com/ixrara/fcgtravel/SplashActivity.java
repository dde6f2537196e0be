/*
 * Decides whether to show the guide or go straight to loading. The installed versionCode is
 * compared with the one saved in private preferences. A newer code, including any first launch
 * where nothing is saved yet, is stored and routes to GuideActivity; otherwise LoadingActivity
 * opens. Either way the splash finishes itself.
 */
package com.ixrara.fcgtravel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class SplashActivity extends Activity {
	private static final int GO_HOME = 1000;
	private static final int GO_GUIDE = 1001;
	private static final long SPLASH_DELAY_MILLIS = 0;
	private final String PRE_NAME = "com.ixrara.fcgtravel.GUIDE";
	private Handler mHandler;
	boolean isFirstIn = false;

	public SplashActivity() {
		// The handler is built in the constructor so it exists before init posts to it; message
		// codes other than GO_HOME and GO_GUIDE are ignored.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case GO_HOME:
					goHome();
					break;
				case GO_GUIDE:
					goGuide();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		init();
	}

	private void init() {
		SharedPreferences settings = getSharedPreferences(PRE_NAME, MODE_PRIVATE);
		int verCode = 0;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			verCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(MainActivity.TAG, null, e);
		}
		// With no saved value the default -1 makes any version, even the fallback 0, count as
		// newer, so version 5 goes to the guide once and later launches with 5 go home.
		int saveVerCode = settings.getInt("verCode", -1);
		if (verCode > saveVerCode) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("verCode", verCode);
			editor.commit();
			// A zero delay still defers the switch until onCreate has returned.
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
		} else {
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
		}
	}

	private void goHome() {
		Intent intent = new Intent(SplashActivity.this, LoadingActivity.class);
		startActivity(intent);
		SplashActivity.this.finish();
	}

	private void goGuide() {
		Intent intent = new Intent(SplashActivity.this, GuideActivity.class);
		startActivity(intent);
		SplashActivity.this.finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
