/*
 * Hosts the navigation SDK's guidance view. The navigator builds the content view from the intent
 * extras, and each lifecycle callback is forwarded to the navigator and the map controller so
 * their state follows this screen.
 */
package com.ixrara.fcgtravel;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.comapi.routeplan.BNRoutePlaner;
import com.baidu.navisdk.ui.routeguide.BNavigator;

/**
 * Shows the navigator with the route Bundle that the navigation manager handed over.
 */
public class BNavigatorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(BNavigator.getInstance().init(this, getIntent().getExtras()));
	}

	@Override
	protected void onResume() {
		BNavigator.getInstance().resume();
		super.onResume();
		BNMapController.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		BNavigator.getInstance().pause();
		super.onPause();
		BNMapController.getInstance().onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		BNavigator.getInstance().onConfigurationChanged(configuration);
		super.onConfigurationChanged(configuration);
	}

	@Override
	public void onBackPressed() {
		BNavigator.getInstance().onBackPressed();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Teardown runs after super in this order: the navigator singleton is released, then the
		// route planner's observer is cleared so the planner keeps no callback once this screen is
		// gone.
		super.onDestroy();
		BNavigator.destory();
		BNRoutePlaner.getInstance().setObserver(null);
	}
}
