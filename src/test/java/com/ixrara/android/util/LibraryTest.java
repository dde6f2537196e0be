/*
 * Robolectric tests of ImageAdapter and SettingOnCheckedChangeListener. The adapter tests build a
 * two-row list whose icons are resource ids or URLs on the local test backend, then run the main
 * looper until the downloaded bitmap is bound. One test makes a download break off and checks that
 * a later getView loads the image again.
 */
package com.ixrara.android.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrara.fcgtravel.AppTestSupport;
import com.ixrara.fcgtravel.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private static final String IMAGE_URL = "http://127.0.0.1:" + BackendServer.PORT + "/fcgtravel/upload/";

	private static Map<String, Object> row(String name, Object icon) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("name", name);
		row.put("icon", icon);
		return row;
	}

	/** Binds each row's name to text1 and its icon to icon. */
	private static ImageAdapter adapter(Activity activity, Map<String, Object> first, Map<String, Object> second) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		rows.add(first);
		rows.add(second);
		return new ImageAdapter(activity, rows, android.R.layout.activity_list_item,
				new String[] {"name", "icon"}, new int[] {android.R.id.text1, android.R.id.icon}, R.drawable.home_moren1);
	}

	private static int width(View row) {
		Drawable drawable = ((ImageView) row.findViewById(android.R.id.icon)).getDrawable();
		// Returns -1 when the icon holds no BitmapDrawable, so the width checks keep failing until
		// a decoded bitmap is set.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
	}

	@Test
	public void imageAdapterBindsTextAndDownloadedImagesAndWrapsAround() throws Exception {
		AppTestSupport.startBackend();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageAdapter adapter = adapter(activity, row("防城港", IMAGE_URL + "ad_fcg.png"), row("南宁", R.drawable.r1));
		FrameLayout parent = new FrameLayout(activity);

		View first = adapter.getView(0, null, parent);
		assertEquals("防城港", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
		// Expects the backend's image at 64 px wide; waitFor keeps running the main looper until
		// it appears.
		AppTestSupport.waitFor(() -> width(first) == 64);

		// Position 3 lands on row 1 (3 mod 2) while getCount reports 2, so positions wrap around
		// the rows.
		View wrapped = adapter.getView(3, null, parent);
		assertEquals("南宁", ((TextView) wrapped.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(2, adapter.getCount());
	}

	@Test
	public void aLoadThatBreaksOffIsTriedAgainFromTheServer() throws Exception {
		// Stopping the backend frees the port, so the first row's URL fails to connect and the
		// one-shot socket below can bind there.
		AppTestSupport.stopBackend();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageAdapter adapter = adapter(activity, row("南宁", IMAGE_URL + "ad_nn.png"), row("崇左", IMAGE_URL + "ad_cz.png"));
		FrameLayout parent = new FrameLayout(activity);
		try {
			// With the server away the first image fails at once; the second breaks off mid-body.
			AppTestSupport.joinThreadsOf(() -> adapter.getView(0, null, parent));
			// Opened on the backend's port, so the second row's URL reaches it; it accepts exactly
			// one connection.
			try (ServerSocket server = new ServerSocket(BackendServer.PORT, 1, InetAddress.getByName("127.0.0.1"))) {
				Thread cut = new Thread(() -> {
					try (Socket socket = server.accept()) {
						socket.getInputStream().read(new byte[8192]);
						OutputStream out = socket.getOutputStream();
						// A chunked header announces a chunk of 0x400 = 1024 bytes, but only 100
						// bytes follow before the socket closes, so the body ends in the middle of
						// the chunk.
						out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes(StandardCharsets.US_ASCII));
						out.write(new byte[100]);
					} catch (IOException e) {
						throw new AssertionError(e);
					}
				});
				cut.start();
				// Waits for the app thread that getView starts, so the broken download has ended
				// before the server socket closes.
				AppTestSupport.joinThreadsOf(() -> adapter.getView(1, null, parent));
				cut.join();
			}
		} finally {
			AppTestSupport.startBackend();
		}
		// New views for both rows once the backend is back. Both reaching 64 px shows that neither
		// failed load was remembered as final.
		View first = adapter.getView(0, null, parent);
		View second = adapter.getView(1, null, parent);
		AppTestSupport.waitFor(() -> width(first) == 64 && width(second) == 64);
	}

	@Test
	public void sampleSizeHalvesUntilTheRequestFits() {
		ImageAdapter adapter = new ImageAdapter(Robolectric.buildActivity(Activity.class).get(),
				new ArrayList<Map<String, Object>>(), android.R.layout.activity_list_item, new String[0], new int[0], 0);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 1000;
		options.outHeight = 800;
		// Asking for 200x200 from 1000x800 gives 4, a decode at 250x200 that still covers the
		// request. 200x150 is already below 200 in height, so it stays 1.
		assertEquals(4, adapter.calculateInSampleSize(options, 200, 200));
		options.outWidth = 200;
		options.outHeight = 150;
		assertEquals(1, adapter.calculateInSampleSize(options, 200, 200));
	}

	@Test
	public void switchShowsOpenOnTheRightAndCloseOnTheLeft() {
		CheckBox toggle = new CheckBox(Robolectric.buildActivity(Activity.class).get());
		// Checked shows the first text aligned right and unchecked shows the second aligned left,
		// both centred vertically.
		toggle.setOnCheckedChangeListener(new SettingOnCheckedChangeListener("开", "关"));
		toggle.setChecked(true);
		assertEquals("开", toggle.getText().toString());
		assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, toggle.getGravity());
		toggle.setChecked(false);
		assertEquals("关", toggle.getText().toString());
		assertEquals(Gravity.LEFT | Gravity.CENTER_VERTICAL, toggle.getGravity());
	}
}
