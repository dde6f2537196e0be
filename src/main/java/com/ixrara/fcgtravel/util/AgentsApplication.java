/*
 * Creates the backend client and the map manager once when the process starts, before any screen,
 * and hands the same instances to every caller. The logged-in user stays null until setLoginUser
 * is called.
 */
package com.ixrara.fcgtravel.util;

import android.app.Application;

import com.baidu.mapapi.BMapManager;
import com.ixrara.fcgtravel.bean.LoginUser;

/**
 * Holds the one backend client, the map manager and the logged-in user for all screens.
 */
public class AgentsApplication extends Application {
	private AgentsPlugin plugin;
	private LoginUser loginUser;
	private BMapManager mapManager;

	@Override
	public void onCreate() {
		super.onCreate();
		plugin = new AgentsPlugin(this);
		mapManager = new BMapManager(this);
	}

	public AgentsPlugin getPlugin() {
		return plugin;
	}

	public LoginUser getLoginUser() {
		return loginUser;
	}

	public void setLoginUser(LoginUser loginUser) {
		this.loginUser = loginUser;
	}

	public BMapManager getMapManager() {
		return mapManager;
	}
}
