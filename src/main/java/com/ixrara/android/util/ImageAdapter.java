/*
 * List adapter that fills each row's child views from a map, where flag[i] is the key and
 * ItemIDs[i] is the id of the view to fill. String image values are loaded off the UI thread:
 * getView registers the target ImageView in viewMap before calling startDown, and startDown reads
 * an asset, a cached file on external storage or the URL. It then decodes and rounds the image,
 * stores it in imageMap and posts it through the Handler. valueDownMap stops two threads from
 * loading the same key, and postMap lets a waiting row receive the image when it is ready.
 * downThreadCount, guarded by downThreadLock, limits how many loaders run at once.
 */
package com.ixrara.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ImageAdapter extends BaseAdapter {
	/**
	 * Lock used only around reads and changes of downThreadCount.
	 */
	private final String downThreadLock = "synlock";
	/**
	 * Bound to the looper of the thread that builds the adapter, so posted bitmap updates run
	 * there; build the adapter on the UI thread.
	 */
	private Handler handler = new Handler();
	protected List<Map<String, Object>> data;
	protected LayoutInflater mInflater;
	private int layoutID;
	private String[] flag;
	/**
	 * View ids that pair by index with flag; the getView loop runs over flag.length, so this array
	 * must be at least as long.
	 */
	private int[] ItemIDs;
	/**
	 * In-memory bitmaps keyed by the original image string; the code shown here only adds entries.
	 */
	private Hashtable<String, Bitmap> imageMap = null;
	/**
	 * viewMap maps position to ImageView and viewPositionMap maps the reverse, so a recycled view can
	 * be unregistered from its old position.
	 */
	private SparseArray<ImageView> viewMap;// 列表中的ImageView VIEW
	private Hashtable<ImageView, Integer> viewPositionMap;// 列表中的ImageView VIEW
	/**
	 * Keys of images currently loading; postMap holds positions that asked for such a key while it
	 * was in progress. viewMap and postMap are read and changed only while holding viewMap.
	 */
	private Hashtable<String, Integer> valueDownMap;// 正在下的文件列表
	private SparseArray<String> postMap;// 通知列表
	/**
	 * Placeholder resource shown while an image loads and for empty image strings.
	 */
	private int nodisplay_resid;// 不能显示
	private File cacheDir = null;
	private final int MAX_DOWN_THREAD = 10;// 定义最大下载线程数
	private int downThreadCount = 0;// 当前有多少下载下线程

	public ImageAdapter(Context context, List<Map<String, Object>> data, int layoutID, String[] flag, int[] ItemIDs,
			int nodisplay_resid) {
		mInflater = LayoutInflater.from(context);
		this.data = data;
		this.layoutID = layoutID;
		this.flag = flag;
		this.ItemIDs = ItemIDs;
		imageMap = new Hashtable<String, Bitmap>();
		viewMap = new SparseArray<ImageView>();
		viewPositionMap = new Hashtable<ImageView, Integer>();
		valueDownMap = new Hashtable<String, Integer>();
		postMap = new SparseArray<String>();// 图片下载后通知的列表
		this.nodisplay_resid = nodisplay_resid;
		// The cache lives at .ucdata/<package name> on external storage. When that cannot be set
		// up, downloads stream straight from the network with no file cache.
		File sdDir = Environment.getExternalStorageDirectory();
		if (sdDir.exists()) {
			cacheDir = new File(sdDir, ".ucdata/" + context.getPackageName());
			if (!cacheDir.exists()) {
				if (!cacheDir.mkdirs())
					Log.d("ucapp", "mkdir chaceDir failure");
			}
		} else
			Log.d("ucapp", "sd card not exists!");

	}

	@Override
	public int getCount() {
		return (data != null ? data.size() : 0);
	}

	@Override
	public Object getItem(int position) {

		return (data != null && position < data.size() ? data.get(position) : null);
	}

	@Override
	public long getItemId(int position) {

		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {
		View view = convertView;
		if (convertView == null) {
			view = mInflater.inflate(layoutID, null);
		}
		// Positions at or past the end wrap around, so with 5 rows position 7 shows row 2.
		if (position >= data.size() && data.size() > 0)
			position = position % data.size();
		for (int i = 0; i < flag.length; i++) {
			View itemView = view.findViewById(ItemIDs[i]);
			// ImageView is tested first, then TextView (which includes its subclasses), then other
			// ViewGroups; other view kinds are only logged.
			if (itemView instanceof ImageView) {
				ImageView iv = (ImageView) itemView;
				Object obj = data.get(position).get(flag[i]);
				if (obj instanceof String) {
					String value = (String) obj;
					if (value != null && value.length() > 0) {
						Bitmap bitmap = imageMap.get(value);
						if (bitmap == null) {
							iv.setImageResource(nodisplay_resid);
							// A recycled ImageView is first removed from its old position, so a
							// late load for that row cannot paint into a view that now shows
							// another row.
							synchronized (viewMap) {
								if (viewPositionMap.containsKey(iv)) {// 回收资源
									viewMap.remove(viewPositionMap.get(iv));
								}
								viewPositionMap.put(iv, position);// value与view映射
								viewMap.put(position, iv);// 把初始化的view保存起来
							}
							// Each cache miss starts a thread, even if the same key is already
							// loading; that thread then queues itself in postMap.
							startDown(value, position);

						} else
							iv.setImageBitmap(bitmap);
					} else
						iv.setImageResource(nodisplay_resid);
				} else if (obj instanceof Integer) {
					iv.setImageResource((Integer) obj);
				} else if (obj instanceof Drawable) {
					iv.setImageDrawable((Drawable) obj);
				}
			} else if (itemView instanceof TextView) {
				TextView tv = (TextView) itemView;
				Object obj = data.get(position).get(flag[i]);
				if (obj instanceof String) {
					tv.setText((String) obj);
				} else if (obj instanceof Integer) {
					tv.setText(Integer.toString((Integer) obj));
				}
			} else if (itemView instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) itemView;
				Object obj = data.get(position).get(flag[i]);
				if (obj instanceof Integer) {
					viewGroup.setBackgroundResource((Integer) obj);
				}
			} else {

				Log.d("ucapp", "not support object:" + view.toString());
			}
		}
		return view;
	}

	public void startDown(final String value, final int position) {
		new Thread() {
			@Override
			public void run() {
				synchronized (downThreadLock) {
					// Waits in 100 ms steps while 10 loaders are active; wait releases the lock,
					// and the decrement at the end of run frees a slot.
					while (downThreadCount >= MAX_DOWN_THREAD) {
						try {
							downThreadLock.wait(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					downThreadCount++;
				}
				try {
					if (value != null && value.length() > 0) {
						// put returns the previous value, so null means this thread has just
						// claimed the key; any other thread sees 1 and takes the queueing branch.
						if (valueDownMap.put(value, 1) == null) {// 有没有其它线程正在下载这个图片，同时标记正在下载
							Bitmap bitmap;
							// Checked again because another thread may have finished this key
							// between getView and now.
							if (imageMap.get(value) == null) {
								BufferedInputStream bis;
								Log.e("ucapp", "down file from " + value);
								if (value.startsWith("file:///android_asset/")) {
									String path = value.substring("file:///android_asset/".length());
									AssetManager am = mInflater.getContext().getResources().getAssets();
									bis = new BufferedInputStream(am.open(path), 8192);

								} else {
									URL url = new URL(value);
									if (cacheDir != null && cacheDir.exists()) {
										String host = url.getHost();
										String fileName = url.getFile();
										if (fileName.lastIndexOf("/") != -1)
											fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
										File saveDir = new File(cacheDir, host);
										if (!saveDir.exists())
											saveDir.mkdirs();
										File file = new File(saveDir, fileName);
										Log.d("ucapp", "get file from " + file.getPath());
										if (!file.exists()) {
											Log.d("ucapp", "local file not found!get from " + value);
											byte[] buf = new byte[8192];
											// Written under another name and renamed when complete, so a download
											// that breaks off leaves no cache file.
											File part = new File(saveDir, fileName + ".part");
											BufferedInputStream nbis = new BufferedInputStream(url.openStream(), 8192);
											BufferedOutputStream bos = new BufferedOutputStream(
													new FileOutputStream(part));
											try {
												int len = nbis.read(buf);
												while (len > 0) {
													bos.write(buf, 0, len);
													len = nbis.read(buf);
												}
												bos.flush();
											} finally {
												nbis.close();
												bos.close();
											}
											part.renameTo(file);
										}
										bis = new BufferedInputStream(new FileInputStream(file), 8192);
									} else {
										bis = new BufferedInputStream(url.openStream(), 8192);
										Log.d("ucapp", "get file from " + value);
									}
								}
								// Decoded with a sample size for about 200x200 and passed to
								// ImageUtil.toRoundCorner with 20. readStream has already closed
								// bis.
								bitmap = ImageUtil.toRoundCorner(decodeImageByteArray(readStream(bis), 200, 200), 20);
								bis.close();
								if (bitmap != null) {
									imageMap.put(value, bitmap);// 然后在保存到imageMap是为了下次替换显示
									// 如果同一个位列有一个以上的值
									synchronized (viewMap) {
										// Rows that asked for this key while it was loading are
										// updated too, as long as they are still registered in
										// viewMap.
										for (int i = 0; i < postMap.size(); i++) {
											String queuedValue = postMap.valueAt(i);
											if (queuedValue != null && queuedValue.equals(value)) {
												final int pos = postMap.keyAt(i);
												final ImageView queuedView = viewMap.get(pos);
												if (queuedView != null) {
													handler.post(new Runnable() {
														@Override
														public void run() {
															queuedView.setImageBitmap(bitmap);
														}
													});
												}
											}
										}
									}
								}
								final ImageView imageView;
								synchronized (viewMap) {
									// Null when the view has since been moved to another position,
									// and then nothing is posted for this row.
									imageView = viewMap.get(position);
								}
								if (imageView != null && bitmap != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											imageView.setImageBitmap(bitmap);
										}
									});

								}
							} else {
								// Another thread stored the bitmap first, so the cached copy is
								// posted without reading it again.
								Log.d("ucapp", "othre thread already down file,value=" + value);
								bitmap = imageMap.get(value);
								final ImageView imageView;
								synchronized (viewMap) {
									imageView = viewMap.get(position);
								}
								if (imageView != null && bitmap != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											imageView.setImageBitmap(bitmap);
										}
									});

								}
							}
							// Releasing the claim lets a later cache miss load the key again.
							valueDownMap.remove(value);
						} else {
							Log.d("ucapp", "position=" + position + ",value=" + value + ",is downing");
							synchronized (viewMap) {
								// Later requests for a key in progress are recorded here, and the
								// loading thread paints them when it finishes.
								postMap.put(position, value);// 加入通知列表
							}
						}
					}

				} catch (Exception e) {
					// Only the thread that marked the key gets here, so a failed load can run again.
					valueDownMap.remove(value);
					Log.d("ucapp", e.getMessage(), e);
				}
				synchronized (downThreadLock) {
					// Runs after both success and caught failure, so the slot is always given back
					// unless an Error escapes.
					downThreadCount--;
				}
			}
		}.start();
	}

	/**
	 * Copies the whole stream into memory in 1 KB chunks and closes the input even if a read
	 * fails.
	 */
	public byte[] readStream(BufferedInputStream inputStream) throws Exception {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();// 初始化字节输出流
		byte[] buffer = new byte[1024];// 初始化一个字节数组长度为1024即1kb
		int len = 0;// 初始化len为0
		try {
			while ((len = inputStream.read(buffer)) != -1) {// 虽然流中还有数据
				outputStream.write(buffer, 0, len);// 将流中的数据绑定到二级制数组上
			}
		} finally {
			inputStream.close();// 关闭输入流
		}
		outputStream.close();// 关闭字节输出流
		return outputStream.toByteArray();// 将得到的二级制数据转换为数组形式
	}

	public Bitmap decodeImageByteArray(byte[] data, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size into options; the second decodes at the chosen sample
		// size in RGB_565, which uses 2 bytes per pixel.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// For example, a 1000x800 image requested at 200x200 has halves of 500x400. The sample
		// doubles to 2 (250 > 200) and then to 4 (125 and 100 fit), giving a 250x200 bitmap.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Double inSampleSize until neither the half height nor the half
			// width exceeds the requested size.
			while ((halfHeight / inSampleSize) > reqHeight || (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	// 图片质量压缩
	public static Bitmap compSize(Bitmap image) {// 通过options缩放返回压缩后的图像
		// Encodes to JPEG at quality 100, and if that is over 1024 KB encodes again at quality 50.
		// isBm was created before the reset, so bounds come from the first encoding and the final
		// decode uses the current bytes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();// 初始化字节数组输出流
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 然后将压缩的image放在字节数组输入流ByteArrayInputStream中
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		Log.i("info", "质量压缩开始");
		if ((baos.toByteArray().length / 1024) > 1024) {
			baos.reset(); // 重置 baos 即清空 baos
			image.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		}
		Log.i("info", "质量压缩结束");
		newOpts.inJustDecodeBounds = true;// 开始读入图片此时options对象仅有宽和高的值
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		final float hh = 800f;// 高设置为800
		final float ww = 480f;// 宽设置为480
		int be = 1;
		// Only the larger side is scaled toward 480 wide or 800 high: 1920x1080 gives a sample of
		// 1920/480 = 4. A square image, or one within bounds, keeps 1.
		if (w > h && w > ww) {// 如果宽度大于高度，则宽除以设置的宽度
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度大于宽度则，高除以设置的高度
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例
		newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		isBm = new ByteArrayInputStream(baos.toByteArray());
		bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
		return bitmap;
	}
}
