/*
 * Helpers the Robolectric tests share: a local backend server kept in one static field, a set
 * device location, service binding, and launching the main screen. It also offers ways to let
 * queued work finish: draining the main looper, joining app worker threads, and polling a
 * condition with a timeout. Tests that reach the backend expect startBackend to have run first.
 */
package com.ixrara.fcgtravel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;


import com.ixrara.fcgtravel.util.AgentsService;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Paths;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

/**
 * Shared steps of the tests: the backend stand-in, the main screen as the start opens it, and
 * waiting for the app's worker threads.
 */
public final class AppTestSupport {
	/**
	 * A null value means stopped, which makes startBackend and stopBackend safe to call
	 * repeatedly.
	 */
	private static BackendServer backend;

	private AppTestSupport() {
	}

	public static synchronized void startBackend() throws IOException {
		if (backend == null) {
			// The relative path is resolved against the working directory of the test run.
			backend = new BackendServer(Paths.get("stubs/server"));
			try {
				backend.start(BackendServer.PORT);
			} catch (BindException alreadyRunning) {
				// Started by an earlier test class loader of this run.
			}
		}
	}

	public static synchronized void stopBackend() {
		if (backend != null) {
			backend.stop();
			backend = null;
		}
	}

	/** The device's last known position, as the location stand-in reads it. */
	public static void locateAt(Context context, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The shadow returns this location for getLastKnownLocation of the GPS provider until it
		// is replaced.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** The system's part: Robolectric binds no service by itself. */
	public static void registerService() {
		Application application = RuntimeEnvironment.getApplication();
		AgentsService service = Robolectric.setupService(AgentsService.class);
		// Registers the service's binder under its component name, so a bindService call for
		// AgentsService receives this binder.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, AgentsService.class),
				service.onBind(new Intent(application, AgentsService.class)));
	}

	public static ActivityController<MainActivity> launchMain() {
		// Must run before MainActivity is built, so that a bind made during setup finds the
		// binder.
		registerService();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	public static BaseFragment shown(MainActivity main) {
		return (BaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Draws the window once, which starts the animations that were set on its views. */
	public static void draw(MainActivity main) {
		View decor = main.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero width or height, which a decor view that has not been
		// laid out can have; hence the minimum of 1.
		decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888)));
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the step, then waits for the app's threads that it started to end. */
	public static void joinThreadsOf(Runnable step) throws InterruptedException {
		// Snapshot of the live threads before the step, so only the threads it starts are joined.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		step.run();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only threads of app-defined classes, such as anonymous Thread subclasses in
			// com.ixrara packages, are joined, each for at most 10 s. Plain Thread instances are
			// ignored.
			if (!before.contains(thread) && thread.getClass().getName().startsWith("com.ixrara.")) {
				thread.join(10000);
			}
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails the test once 10 s pass without the condition holding; between checks it
			// sleeps 20 ms so worker threads can make progress.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
