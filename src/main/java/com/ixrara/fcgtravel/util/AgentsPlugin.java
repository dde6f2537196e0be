/*
 * Blocking HTTP GET helpers for the backend, plus an update flow. checkUpdate fetches the version
 * JSON on a worker thread, showVersion compares it on the main thread and may offer a dialog, and
 * download saves the package on another worker thread and then opens the installer. Every network
 * call goes through open and then get or save, which return null or false instead of throwing. All
 * UI work is posted to one main-looper Handler.
 */
package com.ixrara.fcgtravel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrara.fcgtravel.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's web backend; every request URL comes from the string resources.
 */
public class AgentsPlugin {
	private static final String TAG = AgentsPlugin.class.getSimpleName();
	private final Context context;
	/**
	 * Bound to the main looper, so Runnables posted from worker threads run on the UI thread,
	 * where dialogs, toasts and progress views must be touched.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AgentsPlugin(Context context) {
		this.context = context;
	}

	public String getBaseUrl() {
		return context.getString(R.string.baseUrl);
	}

	public String getImageUrl() {
		return context.getString(R.string.imageUrl);
	}

	public String getAdListByTypeAndSize(int type, int size, String charset) {
		// For example, type 1 and size 5 give the resource URL followed by ?type=1&size=5. Any
		// failure returns null.
		return get(context.getString(R.string.getAdListByTypeAndSizeUrl) + "?type=" + type + "&size=" + size, charset);
	}

	public String searchAccessoryData(double latitude, double longitude) {
		return get(context.getString(R.string.searchAccessoryDataUrl) + "?latitude=" + latitude + "&longitude=" + longitude, "utf-8");
	}

	public String getWeather(String charset) {
		return getWeather(charset, context.getString(R.string.weatherUrl));
	}

	public String getWeather(String charset, String url) {
		return get(url, charset);
	}

	/**
	 * Asks the backend for the newest version off the main thread and offers it when its
	 * versionCode is above the installed one. When quiet, only a newer version is reported.
	 */
	public void checkUpdate(final boolean quiet, final Context context) {
		new Thread() {
			@Override
			public void run() {
				// Runs off the main thread because get blocks on the network. A null result is
				// passed on unchanged and is handled in showVersion.
				final String result = get(context.getString(R.string.versionUrl), "utf-8");
				handler.post(new Runnable() {
					@Override
					public void run() {
						showVersion(result, quiet, context);
					}
				});
			}
		}.start();
	}

	private void showVersion(String result, boolean quiet, final Context context) {
		int newCode;
		String newName;
		try {
			// A null body is parsed as an empty string, which makes JSONObject throw, so a failed
			// request and malformed JSON both take the failure branch. A missing versionCode also
			// throws, while a missing versionName becomes an empty string.
			JSONObject version = new JSONObject(result == null ? "" : result);
			newCode = version.getInt("versionCode");
			newName = version.optString("versionName");
		} catch (JSONException e) {
			if (!quiet) {
				Toast.makeText(context, "检查更新失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// Stays 0 if the package lookup fails; in that case any versionCode above 0 is offered as
		// an update.
		int verCode = 0;
		try {
			verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, null, e);
		}
		// Example: with installed version 3 and server version 4, the dialog appears. With server
		// version 3, nothing is shown when quiet, and the up-to-date toast appears otherwise.
		if (newCode > verCode) {
			new AlertDialog.Builder(context)
					.setTitle(R.string.update)
					.setMessage("发现新版本 " + newName + "，是否更新？")
					.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							download(context);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		} else if (!quiet) {
			Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
		}
	}

	private void download(final Context context) {
		View view = View.inflate(context, R.layout.down_item, null);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar_down_item);
		final TextView textView = (TextView) view.findViewById(R.id.textView_down_item);
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.down_item_tip)
				.setView(view)
				.setCancelable(false)
				.show();
		final String apkName = context.getString(R.string.apkName);
		// The external files directory can be null when external storage is unavailable, and the
		// internal files directory is used then. Either way the file is named by the apkName
		// resource.
		File dir = context.getExternalFilesDir(null);
		final File file = new File(dir != null ? dir : context.getFilesDir(), apkName);
		new Thread() {
			@Override
			public void run() {
				// The package is fetched from the base URL plus its name. The dialog cannot be
				// cancelled, so it stays open until this thread's result is posted back and
				// dismisses it.
				boolean done = save(getBaseUrl() + apkName, file, progressBar, textView);
				handler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (done) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							// NEW_TASK lets the installer start from a context that is not an
							// activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						} else {
							Toast.makeText(context, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	private boolean save(String url, File file, final ProgressBar progressBar, final TextView textView) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// Can be -1 when the server sends no length; progress then stays 0 for the whole
			// download.
			final int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int count = 0;
				for (int len = in.read(buf); len > 0; len = in.read(buf)) {
					out.write(buf, 0, len);
					count += len;
					// Computed in long so that count * 100 cannot overflow int on large files. For
					// example, 8192 bytes of 200000 gives 819200 / 200000 = 4 percent.
					final int progress = total > 0 ? (int) (count * 100L / total) : 0;
					// One Runnable is posted per chunk, and it captures the final progress value
					// so the UI shows the percentage at that moment.
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressBar.setProgress(progress);
							textView.setText(progress + "%");
						}
					});
				}
			} finally {
				// Both streams are closed even when a read or write fails; the IOException then
				// reaches the catch below and the method returns false.
				out.close();
				in.close();
			}
			return true;
		} catch (IOException e) {
			Log.d(TAG, "download failed: " + url, e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * HTTP GET; the body decoded in the charset, or null when the request fails.
	 */
	private String get(String url, String charset) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				byte[] buf = new byte[4096];
				for (int len = in.read(buf); len > 0; len = in.read(buf)) {
					out.write(buf, 0, len);
				}
			} finally {
				in.close();
			}
			// Decodes the whole collected body at once, so multi-byte characters split across
			// 4096-byte reads stay intact. An unknown charset name throws
			// UnsupportedEncodingException, which is an IOException, and yields null.
			return out.toString(charset);
		} catch (IOException e) {
			Log.d(TAG, "request failed: " + url, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		// Only builds the connection; the request goes out when the caller first asks for the
		// response code.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		return conn;
	}
}
