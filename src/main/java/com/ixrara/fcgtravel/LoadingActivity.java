/*
 * Shows the loading layout, then after 1.5 s starts the main screen and finishes itself. The
 * Handler is created along with the activity on the main thread, so the delayed step runs there.
 */
package com.ixrara.fcgtravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Loading screen shown before the main screen.
 */
public class LoadingActivity extends Activity {
	private static final long LOADING_DELAY_MILLIS = 1500;
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(LoadingActivity.this, MainActivity.class));
				LoadingActivity.this.finish();
			}
		}, LOADING_DELAY_MILLIS);
	}
}
