/*
 * A local bound service: onBind returns a binder whose getService hands back this very instance,
 * so a client in the same process calls it directly. setWinContext keeps the last context passed
 * in.
 */
package com.ixrara.fcgtravel.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Message service that MainActivity starts and binds; it keeps the window context that the bound
 * activity hands it.
 */
public class AgentsService extends Service {
	private final IBinder binder = new LocalBinder();
	private Context winContext;

	public class LocalBinder extends Binder {
		public AgentsService getService() {
			return AgentsService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setWinContext(Context winContext) {
		this.winContext = winContext;
	}
}
