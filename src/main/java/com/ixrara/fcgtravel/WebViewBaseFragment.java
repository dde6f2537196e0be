/*
 * Hosts a Cordova web view in a fragment and exposes a JavaScript bridge. Through it, loaded pages
 * can read app and device details, share text, keep a favorites list and start navigation from the
 * current position. Page loads pass through the client installed by setWebViewSetting, which
 * records the current page URL, shows a waiting dialog and swaps in a bundled error page on
 * failure. Location comes from a Baidu LocationClient created in onCreate: getLocation starts a
 * look-up, and MyLocationListenner later stores the fix in the shared map and city fields,
 * launching navigation if a destination was left there. Favorites live as one JSON array string in
 * the "favorite" preferences file, with a separate stored count kept in step.
 */
package com.ixrara.fcgtravel;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ixrara.fcgtravel.util.AgentsPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewBaseFragment extends BaseFragment {

    private static final String TAG = WebViewBaseFragment.class.getSimpleName();

    /**
     * Created in onCreate and stopped in onDestroy; getLocation checks it for null, so look-ups
     * are skipped if it was never created.
     */
    protected LocationClient mLocClient;
    public MyLocationListenner myListener = new MyLocationListenner();

    protected CordovaWebView webview;
    protected String url;
    protected AgentsPlugin plugin;
    /**
     * Built with no looper argument, so it binds to the looper of the thread that constructs the
     * fragment; onReceivedError sends it what 1 to show the bundled error page, and other values
     * are ignored.
     */
    protected Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                webview.loadUrl("file:///android_asset/error.html");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needs mainActivity to be set already when onCreate runs; the listener is registered once
        // here and removed in onDestroy.
        mLocClient = new LocationClient(mainActivity.getApplication());
        mLocClient.registerLocationListener(myListener);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Stops the client before unregistering, so no further fix reaches the listener once the
        // fragment is going away.
        mLocClient.stop();
        mLocClient.unRegisterLocationListener(myListener);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.home, container, false);
        return mView;
    }

    /**
     * Returns true when the press was used for a step back in the web view. Returns false when
     * there is no web view or no history, including after onPageFinished cleared it at the index
     * page.
     */
    @Override
    public boolean canBack() {
        boolean flag = false;
        if (webview != null && webview.canGoBack()) {
            webview.goBack();
            flag = true;
        }
        return flag;
    }

    /**
     * The view is looked up from mView on each call, so this only works after onCreateView. An
     * http or https URL is loaded as is; anything else is appended to the plugin base URL, e.g.
     * "webApp/a.do" becomes base + "webApp/a.do", which needs plugin to be set.
     */
    public void loadUrl(String url) {
        webview = (CordovaWebView) mView.findViewById(R.id.tutorialView);
        if (webview != null) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                webview.loadUrl(plugin.getBaseUrl() + url);
            } else {
                webview.loadUrl(url);
            }
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 跳到设置页面
     */
    @JavascriptInterface
    public void goToSetting() {
        loadUrl(plugin.getBaseUrl() + "webApp/setup/index.do");
    }

    /**
     * 检查版本
     */
    @JavascriptInterface
    public void checkUpdate() {
        // Does nothing until plugin has been set.
        if (plugin != null) {
            plugin.checkUpdate(false, mView.getContext());
        }
    }

    /**
     * 获取版本号
     */
    @JavascriptInterface
    public int getVerCode() {
        // Stays 0 if the package look-up fails, so pages get 0 instead of an error.
        int verCode = 0;
        try {
            PackageInfo packageInfo = mView.getContext().getPackageManager().getPackageInfo(mView.getContext().getPackageName(), 0);
            verCode = packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    @JavascriptInterface
    public String getAppVer() {
        // The default label is returned when the package look-up fails.
        String verName = "未知";
        try {
            PackageInfo packageInfo = mView.getContext().getPackageManager().getPackageInfo(mView.getContext().getPackageName(), 0);
            verName = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    @JavascriptInterface
    public int getOSVer() {
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public void creatShare() {
        // The dialog is shown before the share chooser is started on a worker thread, and is
        // cancelled through handler once startActivity returns.
        final ProgressDialog pBar = new ProgressDialog(mView.getContext());
        pBar.setMessage("正在获取数据...");
        pBar.show();
        final String explain = "发现一个不错的广西自助游APP【心仪广西】，提供吃、住、玩、购一站式服务，自助游超方便！特价门票、酒店天天有，超实惠！客户端下载地址:http://203.0.113.10/fcgtravel/m.do";
        new Thread() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); // 纯文本
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
                intent.putExtra(Intent.EXTRA_TEXT, explain);
                startActivity(Intent.createChooser(intent, "分享给好友"));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pBar.cancel();
                    }
                });
            }
        }.start();
    }

    /**
     * Holds the last fix under "latitude" and "longitude". While a navigation request waits for a
     * fix, it also holds the destination under "eX" and "eY".
     */
    protected Map<String, Double> map;
    /**
     * Time in milliseconds of the last look-up started by startNavi2 or getLocationCity; it starts
     * at 0, so the first such call always looks up.
     */
    protected long time;
    /**
     * Last non-empty destination name from startNavi2, used by the listener when it navigates
     * after a fix.
     */
    protected String endName;
    /**
     * Written in onPageStarted and read by bridge methods on other threads, hence volatile; null
     * until the first page starts.
     */
    private volatile String pageUrl;

    /**
     * Device identifiers are given only to pages of the app's own backend.
     */
    private boolean isBasePage() {
        // Reads the field once, so the check uses one consistent value even if a new page starts
        // meanwhile; a null page, before any load, counts as not a base page.
        String page = pageUrl;
        return page != null && page.startsWith(plugin.getBaseUrl());
    }

    @JavascriptInterface
    public String getImsi() {
        // Pages outside the base URL get null instead of the identifier.
        if (!isBasePage()) {
            return null;
        }
        TelephonyManager telephonyManager = (TelephonyManager) mView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSubscriberId();
    }

    @JavascriptInterface
    public String getImei() {
        if (!isBasePage()) {
            return null;
        }
        TelephonyManager telephonyManager = (TelephonyManager) mView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    @JavascriptInterface
    public void startNavi(final double sX, final double sY, final double eX, final double eY, final String eName) {
        // Runs the six-argument startNavi through handler instead of on the bridge thread, with a
        // fixed start label.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startNavi(sX, sY, "我的位置", eX, eY, eName);
            }
        });
    }

    /**
     * Either navigates at once from a recent cached fix, or parks the destination in map and
     * starts a look-up that the listener finishes.
     */
    @JavascriptInterface
    public void startNavi2(final double eX, final double eY, final String ename) {
        if (map == null) {
            this.map = new HashMap<String, Double>();
        }
        final Double longitude = map.get("longitude");
        final Double latitude = map.get("latitude");
        // Stored before any branch, so a look-up started below finds the destination when the fix
        // arrives.
        map.put("eX", eX);
        map.put("eY", eY);
        if (!TextUtils.isEmpty(ename)) {
            endName = ename;
        }
        // With no cached fix, a look-up is started and the listener navigates once it has a
        // position.
        if (longitude == null || latitude == null) {
            getLocation(map, city);
        } else {
            if (longitude != null && latitude != null) {
                long nTime = System.currentTimeMillis();
                // 300000 ms is five minutes, measured from the last look-up start. E.g. with a
                // cached fix but time still 0, the difference is the whole current time, so a new
                // look-up runs.
                if (nTime - time > 300000) {
                    time = System.currentTimeMillis();
                    getLocation(map, city);
                } else {
                    // The destination is removed here so that a fix arriving later from another
                    // look-up does not start a second navigation.
                    map.remove("eX");
                    map.remove("eY");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startNavi(latitude.doubleValue(), longitude.doubleValue(), "我的位置", eX, eY,
                                    TextUtils.isEmpty(ename) ? "终点" : ename);
                        }
                    });
                }
            }
        }
    }

    /**
     * Overridden only to carry the annotation, since the bridge exposes annotated methods alone.
     */
    @Override
    @JavascriptInterface
    public void hideBottom() {
        super.hideBottom();
    }

    @Override
    @JavascriptInterface
    public void showBottom() {
        super.showBottom();
    }

    /**
     * Returns true when the entry was added and false when an entry with exactly the same URL
     * already exists, in which case nothing is written.
     */
    @JavascriptInterface
    public boolean favorite(String name, String image, String type, String url) {
        SharedPreferences favoritePreferences = mainActivity.getSharedPreferences("favorite", Context.MODE_PRIVATE);
        JSONArray array = getSpValue(favoritePreferences, "favorite");
        boolean flag = true;
        if (array == null) {
            array = new JSONArray();
        } else {
            // The loop does not stop at the first match; flag only ever goes from true to false.
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                String oUrl = obj.optString("url", "");
                if (!TextUtils.isEmpty(oUrl) && oUrl.equals(url)) {
                    flag = false;
                }
            }
        }
        if (flag) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", name);
                obj.put("image", image);
                obj.put("url", url);
                obj.put("type", type);
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Editor editor = favoritePreferences.edit();
            putSpValue(editor, "favorite", array);
            // The count is stored next to the array so that getFavoriteCount can read it without
            // parsing the JSON.
            editor.putInt("favoriteCount", array.length());
            editor.commit();
        }
        return flag;
    }

    protected String city;

    @JavascriptInterface
    public String getLocationCity() {
        // Returns the city known now; a look-up started here updates city only later, through the
        // listener, so a first call can return null.
        long nTime = System.currentTimeMillis();
        if (nTime - time > 300000) {
            time = System.currentTimeMillis();
            getLocation(map, city);
        }
        return city;
    }

    @JavascriptInterface
    public int getFavoriteCount() {
        // Reads the count written by favorite and delFavorite, or 0 if none was ever saved.
        SharedPreferences favoritePreferences = mainActivity.getSharedPreferences("favorite", Context.MODE_PRIVATE);
        return favoritePreferences.getInt("favoriteCount", 0);
    }

    @JavascriptInterface
    public String getFavoriteArray() {
        SharedPreferences favoritePreferences = mainActivity.getSharedPreferences("favorite", Context.MODE_PRIVATE);
        // getSpValue never returns null, so an empty or unparsable store gives "[]".
        JSONArray array = getSpValue(favoritePreferences, "favorite");
        return array.toString();
    }

    @JavascriptInterface
    public void exitApp() {
        // Clears the logged-in user before finishing the activity.
        getApplication().setLoginUser(null);
        mainActivity.finish();
    }

    /**
     * Matches URLs ignoring case, unlike favorite, which compares them exactly. Returns true if at
     * least one entry was removed; an empty URL leaves the store untouched.
     */
    @JavascriptInterface
    public boolean delFavorite(String url) {
        boolean flag = false;
        if (!TextUtils.isEmpty(url)) {
            SharedPreferences favoritePreferences = mainActivity.getSharedPreferences("favorite", Context.MODE_PRIVATE);
            JSONArray array = getSpValue(favoritePreferences, "favorite");
            if (array != null && array.length() > 0) {
                JSONArray newArray = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    // Entries that are not objects or have no URL are not copied, so any delete
                    // also drops them from the store.
                    if (obj != null) {
                        String oUrl = obj.optString("url");
                        if (!TextUtils.isEmpty(oUrl)) {
                            if (!oUrl.equalsIgnoreCase(url)) {
                                newArray.put(obj);
                            } else {
                                flag = true;
                            }
                        }
                    }
                }
                Editor editor = favoritePreferences.edit();
                putSpValue(editor, "favorite", newArray);
                editor.putInt("favoriteCount", newArray.length());
                editor.commit();
            }
        }
        return flag;
    }

    /**
     * Returns an empty array when the key is missing, empty or holds text that is not a JSON
     * array, so callers always get a non-null result.
     */
    public JSONArray getSpValue(SharedPreferences prefs, String key) {
        String str = prefs.getString(key, "");
        JSONArray array = new JSONArray();
        if (!TextUtils.isEmpty(str)) {
            try {
                array = new JSONArray(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }


    /**
     * Commits on its own and returns the same editor, so callers may add more values and commit
     * again, as favorite and delFavorite do with the count.
     */
    public Editor putSpValue(Editor ed, String key, JSONArray array) {
        ed.putString(key, array.toString());
        ed.commit();
        return ed;
    }

    protected void setWebViewSetting(final CordovaWebView webview) {

        // One dialog is made per call of this method and shared by all page loads of this web
        // view.
        final Dialog pageDialog = new Dialog(mView.getContext(), R.style.tip_dialog);
        pageDialog.setContentView(R.layout.watting_item);
        pageDialog.setCancelable(true);
        webview.setWebViewClient(new CordovaWebViewClient(mainActivity, webview) {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded first, so isBasePage sees the new page as soon as its load starts.
                pageUrl = url;
                if (!pageDialog.isShowing()) {
                    pageDialog.show();
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismissal goes through handler, while the dialog was shown directly in
                // onPageStarted.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pageDialog.isShowing()) {
                            pageDialog.dismiss();
                        }

                    }
                });
                super.onPageFinished(view, url);
                Log.e(TAG, "url:" + url);
                // Reaching the index page wipes history, so back presses do not go past it, except
                // for URLs containing "alipay".
                if ((url.indexOf("/webApp/index.do") != -1)
                        && (url.indexOf("alipay") == -1)) {
                    webview.clearHistory();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                if (pageDialog.isShowing()) {
                    pageDialog.dismiss();
                }
                // The error page is loaded via mHandler rather than directly in this callback.
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // Left empty, so the base client's handling of visited history is not run.
            @Override
            public void doUpdateVisitedHistory(WebView view, String url,
                                               boolean isReload) {
            }
        });
    }

    protected Dialog pdialog;

    /**
     * 开始定位
     */
    protected void getLocation(Map<String, Double> map, String city) {
        // Created once and reused; it stays shown until the listener dismisses it on a fix or a
        // failure.
        if (pdialog == null) {
            pdialog = new Dialog(mView.getContext(), R.style.tip_dialog);
            pdialog.setContentView(R.layout.watting_item);
            pdialog.setCancelable(true);
        }
        pdialog.show();
        if (mLocClient != null) {
            setLocationOption(map, city);
            // The client is started only once; a running client just gets a new request.
            if (!mLocClient.isStarted()) {
                mLocClient.start();
            }
            mLocClient.requestLocation();
        }
    }

    /**
     * 设制定位参数
     */
    private void setLocationOption(Map<String, Double> map, String city) {
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setServiceName("com.baidu.location.service_v2.9");
        option.disableCache(true); // 禁止启用缓存定位
        // With a scan span the client would keep reporting, which is why the listener stops it
        // after each result.
        option.setScanSpan(3000); // 设置发起定位请求的间隔时间为3000ms
        option.setPoiNumber(10); // 最多返回POI个数
        option.setPriority(1); // 设置定位结果类型
        mLocClient.setLocOption(option);
    }

    /**
     * 定位结果监听
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // A coordinate equal to Double.MIN_VALUE is taken as no fix, the same as a null
            // location.
            if (location == null || location.getLatitude() == Double.MIN_VALUE
                    || location.getLongitude() == Double.MIN_VALUE) {
                mLocClient.stop();
                // A failed look-up does not count as the last one: the next call looks up again.
                time = 0;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pdialog.isShowing()) {
                            pdialog.dismiss();
                        }
                        Toast.makeText(mView.getContext(), "定位失败!",
                                Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            final double latitude = location.getLatitude();
            final double longitude = location.getLongitude();
            // Updates the outer city and map fields, not the arguments given to getLocation, so
            // both getLocationCity and startNavi2 see the new fix.
            city = location.getCity();
            if (map == null) {
                map = new HashMap<String, Double>();
            }
            map.put("latitude", latitude);
            map.put("longitude", longitude);
            // 可取消定位监听
            mLocClient.stop();
            Log.e(TAG, "location=" + latitude + "," + longitude);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                    // Only a destination left by startNavi2 triggers navigation; a look-up from
                    // getLocationCity just refreshes the fix.
                    if (map.get("eX") != null && map.get("eY") != null) {
                        if (TextUtils.isEmpty(endName)) {
                            startNavi(latitude, longitude, "我的位置", map.get("eX").doubleValue(),
                                    map.get("eY").doubleValue(), "终点");
                        } else {
                            startNavi(latitude, longitude, "我的位置", map.get("eX").doubleValue(),
                                    map.get("eY").doubleValue(), endName);
                        }
                        // One request navigates once; a later fix only updates the position.
                        map.remove("eX");
                        map.remove("eY");
                    }
                }
            });

        }


        /**
         * POI results are ignored.
         */
        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

}
