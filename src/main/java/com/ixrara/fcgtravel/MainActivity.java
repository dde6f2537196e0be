/*
 * Runs the app's main screen. A root HomeFragment sits in the fragment container, and a footer
 * radio bar switches between web pages and a nearby fragment. An ad carousel shows a weather line
 * for the city of whichever ad is sliding in. Ad data, weather and images are fetched on
 * background threads, which write shared fields (data, adresult, weatherMap) and then reach the
 * views only through mHandler. Weather comes from a two-hour SharedPreferences cache or a fresh
 * request, goes through parseWeather, and is drawn by message 2. The activity binds AgentsService
 * between onStart and onStop, starts the Baidu navigation engine, and serves as the
 * CordovaInterface for plugins.
 */
package com.ixrara.fcgtravel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.comapi.routeplan.BNRoutePlaner;
import com.baidu.navisdk.ui.routeguide.BNavigator;
import com.baidu.navisdk.util.verify.BNKeyVerifyListener;
import com.ixrara.android.util.ImageUtil;
import com.ixrara.fcgtravel.util.AgentsApplication;
import com.ixrara.fcgtravel.util.AgentsPlugin;
import com.ixrara.fcgtravel.util.AgentsService;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the CordovaInterface for hosted plugins, it lends itself as the Activity, hands out one
 * shared thread pool, and routes activity results back to the plugin that asked for them.
 */
public class MainActivity extends FragmentActivity implements CordovaInterface {
	public static final String TAG = MainActivity.class.getSimpleName();
	
	private SlidingMenu mMenu;
	private SparseArray<BaseFragment> menuMap;
	/**
	 * Bottom-bar fragments built on first use and kept for reuse, keyed by slot; only key 3, the
	 * nearby tab, is ever filled.
	 */
	private SparseArray<BaseFragment> bottomMap;
	private HomeFragment homeFragment;
	/**
	 * Created empty in onCreate and handed out through getHistoryStack; this class neither pushes
	 * nor pops it.
	 */
	private Stack<Fragment> historyStack = null;
	/**
	 * True during the two seconds after the first back press on a root fragment; a second press
	 * while it is set finishes the activity.
	 */
	private boolean isExit = false;
	private boolean mBound = false;//ServiceConnection状态标志

	
	private SharedPreferences sp;
	private String userNameValue;
    private String passwordValue;
    
    public SparseArray<BaseFragment> getMenuMap() {
		return menuMap;
	}
	public SparseArray<BaseFragment> getBottomMap() {
		return bottomMap;
	}
	public HomeFragment getHomeFragment() {
		return homeFragment;
	}
	public void setHomeFragment(HomeFragment homeFragment) {
		this.homeFragment = homeFragment;
	}
	//百度导航引擎是否初始化成功
    private boolean mIsEngineInitSuccess = false;

    private TextView tvHint;//渐隐渐显的提示文字
    
    private ViewFlipper adFlipper;//广告分类轮播组件(广告1/广告2/....)
    private TextView weatherView;//天气信息
    private TextView tempView;//气温
    private TextView titleView;//广告标题
    private float touchDownX;//滑动起始x坐标
    private float touchUpX;//滑动结束x坐标
    /**
     * Raw ad list JSON, requested only while null, so a later initAd call reuses it without a new
     * request.
     */
    private String adresult;
    /**
     * One map per ad with the keys name, link, type, skipType, skipId and cityId; its index
     * matches the carousel page index.
     */
    private List<Map<String,Object>> data = null;
    /**
     * Holds the "temp" and "weather" strings; background threads write it and the UI thread reads
     * it, which is why onCreate wraps it as a synchronized map.
     */
    private Map<String,String> weatherMap;
    private Map<String,List<String>> cookieMap = null;
	/**
	 * Created with the activity on the main thread, so its messages and posted runnables run on
	 * the UI thread, the only place views are changed after background work.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Codes 1 and 2 both copy the current weatherMap values into the two text views;
				// this class only ever sends 2.
				case 1:
				case 2:
					if(weatherMap!=null&&weatherMap.size()>0){
						tempView.setText(weatherMap.get("temp"));
						weatherView.setText(weatherMap.get("weather"));
					}
					break;
			}
		}
	};
		
		 /** Called when the activity is first created. */
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.main);
	        Log.d(TAG, "MainActivity.onCreate(),this=" + this);
	        historyStack = new Stack<Fragment>();
	        data = new ArrayList<Map<String,Object>>();
	        titleView = (TextView) findViewById(R.id.ad_title);
			if (savedInstanceState != null) {
				finish();
			}			
			FragmentManager fm = getSupportFragmentManager();
			// A fresh instance has no home fragment, so a root one is made; being root is what
			// makes the back key ask to exit on this page.
			if(homeFragment == null){
				homeFragment = new HomeFragment();
				homeFragment.setRoot(true);
			}
			// Must precede createBottom, which wires the footer only when homeFragment is
			// non-null.
			fm.beginTransaction().add(R.id.fragment_container, homeFragment).commit();
			
			bottomMap = new SparseArray<BaseFragment>();
			createBottom();
			TelephonyManager telephonyManager =((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		    String device_id = telephonyManager.getDeviceId();
		    // The engine starts asynchronously and mNaviEngineInitListener records the outcome;
		    // getSdcardDir passes null when external storage is not mounted.
		    BaiduNaviManager.getInstance().initEngine(this, getSdcardDir(), mNaviEngineInitListener,
		            "YOUR_BAIDU_NAVI_KEY", new BNKeyVerifyListener() {
		                @Override
		                public void onVerifySucc() {
		                }

		                @Override
		                public void onVerifyFailed(int errorcode, String message) {
		                    Log.e(TAG, "百度地图密钥错误！");
		                }
		            });
		    // Must exist before initAd, whose worker thread does nothing without it, and before
		    // any footer tap, which reads its base URL.
		    plugin = new AgentsPlugin(getApplicationContext());
		    weatherMap = Collections.synchronizedMap(new HashMap());
		    tvHint = (TextView) findViewById(R.id.tv_hint);
			
			tempView = (TextView) findViewById(R.id.ad_temperature);
			weatherView = (TextView) findViewById(R.id.ad_weather);
			// Fades the hint in over four seconds and back out, endlessly, because REVERSE with
			// INFINITE flips direction on every repeat.
			Animation ani = new AlphaAnimation(0, 1);  
	        ani.setDuration(4000);  
	        ani.setRepeatMode(Animation.REVERSE);  
	        ani.setRepeatCount(Animation.INFINITE);  
	        tvHint.startAnimation(ani);  
			
			// Hands over the same list held in data; initAd clears it, then refills it on a worker
			// thread.
			initAd(data);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	    }
	    /**
	     * Fetches from the plugin's default weather source on a new thread. When a weatherinfo
	     * object parses, it strips every ℃ from both temperatures, joins them and appends one ℃,
	     * so "30℃" and "22℃" become "30/22℃". It then sends message 2 so the handler draws the
	     * result. A JSON error is only printed and leaves the map unchanged.
	     */
	    private void getWeather(final Map<String,String> map){
			new Thread(){
			
				@Override
				public void run()
				{	
					if(plugin != null){
						String result = plugin.getWeather("utf-8");
						if(!TextUtils.isEmpty(result)){
							try {
								JSONObject obj = new JSONObject(result).getJSONObject("weatherinfo");
								if(obj!=null){
									String low = (String) obj.get("temp1");
									String high = (String) obj.get("temp2");
									String weather = (String) obj.get("weather");
									map.put("temp",low.replace("℃", "")+"/"+high.replace("℃", "")+"℃");
									map.put("weather",weather);
									Message msg = new Message();
									msg.what = 2;
									msg.obj = result;
									mHandler.sendMessage(msg);
								}
							
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
				}
				
			}.start();
	    }
	    //根据城市ID获取天气
	    public void getWeather(Map<String,String> map,Integer cityId){
	    	// The cache entry for the city is "weather"+cityId in the private "weather"
	    	// preferences. Text younger than two hours (7,200,000 ms) is parsed directly; older or
	    	// absent text triggers httpWeather. Example: an entry saved 90 minutes ago is reused,
	    	// one saved 130 minutes ago is refetched. optLong reads a missing saveTime as 0, which
	    	// always counts as stale. A cached text that fails to parse is only logged, so the map
	    	// keeps its old values.
	    	SharedPreferences sp = getSharedPreferences("weather",MODE_PRIVATE);
	    	String str = sp.getString("weather"+cityId, "");
			if(!TextUtils.isEmpty(str)){
				try {
					JSONObject obj = new JSONObject(str);
					if(obj!=null){
						Long saveTime = obj.optLong("saveTime");
						//缓存两小时内有效
						if(saveTime != null && System.currentTimeMillis()-saveTime<2*60*60*1000){
							parseWeather(obj,map);
						}else{
							httpWeather(cityId,map);
						}
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}else{
				httpWeather(cityId,map);
			}
	    }
		
	    /**
		* 后台线程请求城市天气并缓存结果
		* 
	    */
		public JSONObject httpWeather(final Integer cityId,final Map<String,String> map){
			// The lookup, the request and the cache write all run on this new thread, off the UI
			// thread.
			new Thread(){
				@Override
				public void run()
				{
					String url = null;
					// cityId picks one string resource holding the request URL; an id with no case
					// leaves url null, which blanks the weather further down.
					switch (cityId) {
					case 7:
						url = getResources().getString(R.string.nnWeatherUrl);
						break;
					case 10:
						url = getResources().getString(R.string.fcgWeatherUrl);
						break;
					case 20:
						url = getResources().getString(R.string.lzWeatherUrl);
						break;
					case 21:
						url = getResources().getString(R.string.glWeatherUrl);
						break;
					case 22:
						url = getResources().getString(R.string.wzWeatherUrl);
						break;
					case 23:
						url = getResources().getString(R.string.bhWeatherUrl);
						break;
					case 24:
						url = getResources().getString(R.string.qzWeatherUrl);
						break;
					case 25:
						url = getResources().getString(R.string.ggWeatherUrl);
						break;
					case 26:
						url = getResources().getString(R.string.ylWeatherUrl);
						break;
					case 27:
						url = getResources().getString(R.string.bsWeatherUrl);
						break;
					case 28:
						url = getResources().getString(R.string.hcWeatherUrl);
						break;
					case 29:
						url = getResources().getString(R.string.hzWeatherUrl);
						break;
					case 30:
						url = getResources().getString(R.string.lbWeatherUrl);
						break;
					case 31:
						url = getResources().getString(R.string.czWeatherUrl);
						break;
					}
					
					if(!TextUtils.isEmpty(url)){
						// Requests the URL chosen above rather than the plugin's default source.
						String result = plugin.getWeather("utf-8",url);
					if(!TextUtils.isEmpty(result)){
						try {
							JSONObject obj = new JSONObject(result).optJSONObject("weatherinfo");
	                        // The map is filled before saveTime and cityId are added, so the
	                        // cached text is the "weatherinfo" object plus those two fields, which
	                        // getWeather hands straight back to parseWeather. An answer without
	                        // that object blanks the map and is not cached.
	                        parseWeather(obj,map);
	                        if(obj!=null){
		                        // saveTime is the value getWeather compares against the clock for
		                        // the two-hour rule.
		                        obj.put("saveTime", System.currentTimeMillis());
		                        obj.put("cityId", cityId);
		                        SharedPreferences sp = getSharedPreferences("weather",MODE_PRIVATE);
		                        SharedPreferences.Editor editor = sp.edit();
		                        editor.putString("weather"+cityId, obj.toString());
								// commit writes synchronously, which is acceptable because this
								// runs on the worker thread.
								editor.commit();
	                        }
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						// Empty answers clear the shared weatherMap directly; every caller in this
						// class passes weatherMap as map, so the effect is the same.
						parseWeather(null,weatherMap);
					}
					}else{
						parseWeather(null,weatherMap);
					}
				}
			}.start();
			// Returns null at once, before the thread has done anything; results reach callers
			// only through map and the handler message.
			return null;
		}
		
		/**
		 * Writes "temp" as low/high, with every ℃ removed and one appended at the end, and writes
		 * "weather" as given. Example: "28℃" and "20℃" give "28/20℃". optString turns missing keys
		 * into empty strings, so an object with no temperatures yields "/℃". A null object sets
		 * both keys to empty strings. Either way message 2 is sent, so the UI thread redraws from
		 * whatever the map now holds.
		 */
		public void parseWeather(JSONObject weatherObj, final Map<String, String> map) {
			   if(weatherObj!=null){
				   String low = weatherObj.optString("temp1");
				   String high = weatherObj.optString("temp2");
				   String weather = weatherObj.optString("weather");
				   map.put("temp",low.replace("℃", "")+"/"+high.replace("℃", "")+"℃");
				   map.put("weather",weather);
				   Message msg = new Message();
				   msg.what = 2;
				   mHandler.sendMessage(msg);
			   }else{
				   map.put("temp","");
				   map.put("weather","");
				   Message msg = new Message();
				   msg.what = 2;
				   mHandler.sendMessage(msg);
			   }
		}
		
	
		@Override
		protected void onPause(){
			// The navigator pauses before the activity's own pause and the map controller after
			// it; onResume keeps the same order.
			BNavigator.getInstance().pause();
	        super.onPause();
	        BNMapController.getInstance().onPause();
	        MobclickAgent.onPause(this);  
		}
		
		@Override
		protected void onResume(){
			BNavigator.getInstance().resume();
	        super.onResume();
	        BNMapController.getInstance().onResume();
	        MobclickAgent.onResume(this);  
		}
		@Override
	    public void onStart() {
	        super.onStart();
	        /*启动并绑定消息服务*/
	        Intent intent = new Intent(this, AgentsService.class);
		    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	        // startService keeps the service alive past the unbind in onStop, while the binding
	        // supplies the in-process binder only between onStart and onStop.
	        startService(intent);
	        // Records whether the bind request was accepted; onServiceConnected sets the flag
	        // again once the binder arrives.
	        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	        Log.d(TAG,"onStart()...");
	      }

	      @Override
	      public void onStop() {
	    	  super.onStop();
	    	  // mBound is set when the binding is made, so a binding whose service has not
	    	  // connected yet is released too.
	    	  if (mBound) {
	              unbindService(mConnection);
	              mBound = false;
	          }
	          Log.d(TAG, "MainActivity.onStop()");
	      }
	      
	      @Override
	    	public void onConfigurationChanged(Configuration configuration){
	      	// The navigator sees the new configuration before the activity handles it.
	      	BNavigator.getInstance().onConfigurationChanged(configuration);
	      	super.onConfigurationChanged(configuration);
	      }
	      @Override
	      public void onBackPressed() {
	          BNavigator.getInstance().onBackPressed();
	          super.onBackPressed();
	      }

	      @Override
	      public void onDestroy() {
	    	  // Every cleanup step shares one try block, so an exception in any step skips the
	    	  // steps after it and is only logged.
	    	  super.onDestroy();
	    	  try{
				if (agentsService != null) {
					// Takes back the window context that onServiceConnected gave the service.
					agentsService.setWinContext(null);
				}
				AgentsApplication app = (AgentsApplication)getApplication();
				if (app.getMapManager() != null) app.getMapManager().destroy();
				BNavigator.destory();
				BNRoutePlaner.getInstance().setObserver(null);
			} catch (Exception ex) {
				Log.d(TAG, null, ex);
			}
			Log.d(TAG, "MainActivity.onDestroy()");
	      }
	      
	      @Override
	      protected void onSaveInstanceState(Bundle outState) {
	          // Stores a fixed module id of 0; onCreate finishes any restored instance, so nothing
	          // here reads it back.
	          outState.putInt("moduleId", 0);
	          super.onSaveInstanceState(outState);
	      }

		public Stack<Fragment> getHistoryStack() {
			return historyStack;
		}
		public AgentsService getAgentsService() {
			return agentsService;
		}
		/**
		 * Null until onServiceConnected runs, so callers of getAgentsService must handle null
		 * before the binding completes.
		 */
		private AgentsService agentsService;
		// 与AgentsService绑定状态变化时回调
		private ServiceConnection mConnection = new ServiceConnection() {

	      @Override
	      public void onServiceConnected(ComponentName className,
	              IBinder service) {
	          // We've bound to LocalService, cast the IBinder and get LocalService instance
	          AgentsService.LocalBinder binder = (AgentsService.LocalBinder) service;
	          // The binder is cast to AgentsService.LocalBinder, so the bound service must hand
	          // out that type.
	          agentsService = binder.getService();
	          if (agentsService != null){
	        	  // Gives the service this activity as its window context; onServiceDisconnected
	        	  // and onDestroy both clear it again.
	        	  agentsService.setWinContext(MainActivity.this);
				  mBound = true;
	          }
	          Log.d(TAG,"MainActivity,onServiceConnected()");
	      }

	      @Override
	      public void onServiceDisconnected(ComponentName arg0) {
	          mBound = false;
	          if (agentsService != null){
	        	  agentsService.setWinContext(null);
	          }
	      }
		};
		
		private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {
			@Override
			public void engineInitSuccess() {
				// Only success is recorded; start and failure are merely logged.
				mIsEngineInitSuccess = true;
				Log.e("----------------", "初始化导航成功");
			}

			@Override
			public void engineInitStart() {
				Log.e("----------------", "初始化导航...");
			}

			@Override
			public void engineInitFail() {
				Log.e("----------------", "初始化导航失败");
			}
		};
		
	   	@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			// Back is consumed whenever doCustomBack reports it handled, which happens every time
			// a BaseFragment fills the container.
			if(keyCode == KeyEvent.KEYCODE_BACK && doCustomBack())
				return true;
			return super.onKeyDown(keyCode, event);
		}
	    //自定义返回处理，根页面时确认退出APP
		
		public synchronized boolean doCustomBack(){
			// A fragment that can go back by itself (canBack true) is left to do so. Otherwise a
			// root fragment starts the double-press exit, and a non-root one switches to the
			// fragment goBack returns, unless that is null or itself. Any BaseFragment counts as
			// handled even when nothing changed; any other fragment, or an empty container,
			// returns false so the default applies.
			boolean handled = false;
			Fragment baseFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if(baseFragment != null && baseFragment instanceof BaseFragment){
				BaseFragment currentMain = (BaseFragment) baseFragment;
				if(!currentMain.canBack()){

					if(currentMain.isRoot()){
					exitApp();
					}else{
						Fragment parentFragment = currentMain.goBack();
						if(parentFragment!=null&&parentFragment != currentMain){
							currentMain.startFragment(parentFragment, true);
						}
					}
				}
				handled = true;
			}
			
			return handled;
		}
		
		/**
		 * The first press sets isExit, and a Timer clears it after 2000 ms on the timer's own
		 * thread. A second press inside that window clears the login user and finishes. Example:
		 * presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms just show the toast
		 * twice.
		 */
		private void exitApp(){
			if (isExit == false) {
				isExit = true;
				Toast.makeText(MainActivity.this, "再按一次后退键退出应用程序", Toast.LENGTH_SHORT).show();
				Timer timer = new Timer();
				TimerTask task = new TimerTask(){
					@Override
					public void run(){
						isExit = false;
					}
				};
				timer.schedule(task, 2000);
			} else {
				AgentsApplication application = (AgentsApplication) getApplication();
				application.setLoginUser(null);
				this.finish();
			}
		}
	    	
	    /**
	     * The home, my and contact tabs load a page under the plugin's base URL into homeFragment.
	     * If homeFragment is showing it reloads in place; otherwise it gets the URL and the
	     * current fragment switches to it. The nearby tab switches to the AccessoryFragment cached
	     * in bottomMap.
	     */
	    private void createBottom(){
			if(homeFragment !=null){
		    	final RadioButton homeRadioBtn = (RadioButton) findViewById(R.id.radioButton_main_home);
		    	final RadioButton nearbyRadioBtn = (RadioButton) findViewById(R.id.radioButton_main_nearby);
		    	final RadioButton myRadioBtn = (RadioButton) findViewById(R.id.radioButton_main_my);
		    	final RadioButton contactRadioBtn = (RadioButton) findViewById(R.id.radioButton_main_contact);
		    	RadioGroup footerRadioGroup = (RadioGroup) findViewById(R.id.radioGroup_main_footer);
		    	footerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    		public void onCheckedChanged(RadioGroup group, int checkedId) {
		    			Fragment curFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		    			RadioButton curRadioBtn = null;
		    			if(homeRadioBtn.getId() == checkedId){
		    				String url = plugin.getBaseUrl() + "webApp/index.do";
		    				if(curFragment instanceof HomeFragment){
		    					homeFragment.loadUrl(url);
		    				}else{
		    					homeFragment.setUrl(url);
		    					((BaseFragment)curFragment).startFragment(homeFragment, false);
		    				}
		    				
		    				curRadioBtn = homeRadioBtn;
		    			} else if(nearbyRadioBtn.getId() == checkedId){
		    				BaseFragment fragment = bottomMap.get(3);
		    				if(fragment == null){
		    					fragment = new AccessoryFragment();
		    					fragment.setTopFragment(homeFragment);
		    					bottomMap.put(3, fragment);
		    				}
		    				
		    					if(fragment!=null&&curFragment instanceof BaseFragment){
		    						((BaseFragment)curFragment).startFragment(fragment,false);
		    					}
		    				curRadioBtn = nearbyRadioBtn;
		    			}else if(myRadioBtn.getId() == checkedId){
		    				String url = plugin.getBaseUrl() + "webApp/personalCentre/list.do";
		    				if(curFragment instanceof HomeFragment){
		    					homeFragment.loadUrl(url);
		    				}else{
		    					homeFragment.setUrl(url);
		    					((BaseFragment)curFragment).startFragment(homeFragment, false);
		    				}
		    				curRadioBtn = myRadioBtn;
		    			}else if(contactRadioBtn.getId() == checkedId){
		    				String url = plugin.getBaseUrl() + "webApp/setup/index.do";
		    				if(curFragment instanceof HomeFragment){
		    					homeFragment.loadUrl(url);
		    				}else{
		    					homeFragment.setUrl(url);
		    					((BaseFragment)curFragment).startFragment(homeFragment, false);
		    				}
		    				curRadioBtn = contactRadioBtn;
		    			}
		    			if (curRadioBtn != null) {
		    				curRadioBtn.setChecked(false);
		    			}
		    			}
		    		});
			}
		}
		/**
		 * Returns the external storage root when it is mounted, else null; the navigation engine
		 * receives this as its directory.
		 */
		private String getSdcardDir() {
	        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
	            return Environment.getExternalStorageDirectory().toString();
	        }
	        return null;
	    }
    private AgentsPlugin plugin;
    
    /**
     * The list and the old carousel pages are cleared on the calling thread. A worker thread then
     * fills list with one map per ad and imageList with the matching image URL at the same index.
     * Building pages is posted to the UI thread, which in turn starts a third thread to download
     * images.
     */
    private void initAd(final List<Map<String,Object>> list){
    	//每次进来把之前存的先清除掉
		list.clear();
		if(adFlipper!=null){
			adFlipper.removeAllViews();
		}
		final List<String> imageList = new ArrayList();
		final List<ImageView> imageViewList = new ArrayList();
		final List<String> nameList = new ArrayList();
		new Thread(){
			@Override
			public void run()
			{
				if(plugin != null){
					adFlipper = (ViewFlipper) findViewById(R.id.ad_flipper);
					if(adresult == null){
						adresult = plugin.getAdListByTypeAndSize(2,20,"utf-8");
					}
					if(adresult != null){
						try{
							JSONArray array = new JSONObject(adresult).getJSONArray("data");
							// A JSON error stops the loop partway, but the ads read so far stay in
							// list and imageList, still paired index for index.
							for(int i=0;i<array.length();i++){
								JSONObject obj = array.getJSONObject(i);
								Map<String,Object> map = new HashMap();
								// The image URL is the plugin's image base plus the ad's path; a
								// missing path adds an empty string.
								String filePath = plugin.getImageUrl()+obj.optString("path");
								String name = obj.optString("name");
								String link = obj.optString("link");
								int type = obj.optInt("type");
								int skipType =  obj.optInt("skipType");
								// optInt gives 0 for a missing cityId, and httpWeather has no case
								// for 0. Such an ad therefore goes cache miss, then null URL, then
								// parseWeather(null), and shows blank weather.
								int cityId =  obj.optInt("cityId");
								String skipId = obj.optString("skipId");
								map.put("name",name);
								map.put("link",link);
								imageList.add(filePath);
								map.put("type",type);
								map.put("skipType",skipType);
								map.put("skipId",skipId);
								map.put("cityId",cityId);
								list.add(map);
								
							}
						}catch(JSONException e){
							e.printStackTrace();
						}
					}
					// Views may only be built on the UI thread; this runs after list is complete,
					// so page i always matches list entry i.
					mHandler.post(new Runnable(){
						@Override
						public void run(){
								for(int i=0;i<list.size();i++){
									View itemview = View.inflate(MainActivity.this, R.layout.ad_item3, null);
									ImageView imageView = (ImageView) itemview.findViewById(R.id.ad_image);
									adFlipper.addView(itemview);
									// imageViewList fills in the same order as imageList, which
									// the loader thread relies on to pair URL i with view i.
									imageViewList.add(imageView);
								}
								
							final Animation leftEnter = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fragment_slide_left_enter);
							leftEnter.setAnimationListener(new Animation.AnimationListener(){
								@Override
								public void onAnimationStart(Animation arg0){
									//切换时更新当前广告的天气和标题
									Integer currIndex = adFlipper.getDisplayedChild();
									String name = (String) list.get(currIndex).get("name");
									Integer cityId = (Integer) list.get(currIndex).get("cityId");
									// Runs on the UI thread: a cache hit updates weatherMap and
									// queues the redraw at once, while a miss starts httpWeather.
									getWeather(weatherMap, cityId);
									titleView.setText(name);
								}
								@Override
								public void onAnimationRepeat(Animation arg0){
								}
								
								@Override
								public void onAnimationEnd(Animation arg0){
								}
							});
							final Animation leftExit = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fragment_slide_left_exit);
							final Animation rightEnter = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fragment_slide_right_enter);
							rightEnter.setAnimationListener(new Animation.AnimationListener(){
								
								@Override
								public void onAnimationStart(Animation arg0){
									Integer currIndex = adFlipper.getDisplayedChild();
									String name = (String) list.get(currIndex).get("name");
									Integer cityId = (Integer) list.get(currIndex).get("cityId");
									getWeather(weatherMap, cityId);
									titleView.setText(name);
								}
								@Override
								public void onAnimationRepeat(Animation arg0){
								}
								
								@Override
								public void onAnimationEnd(Animation arg0){
								}
							});
							
							final Animation rightExit = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fragment_slide_right_exit);
							
							// Auto-advance runs every 5000 ms with the left-sliding pair; the
							// immediate showNext plays the enter animation, whose listener fills
							// the title and weather for the first time.
							adFlipper.setFlipInterval(5000);  
							adFlipper.setInAnimation(leftEnter);
							adFlipper.setOutAnimation(leftExit);
							adFlipper.showNext();
							adFlipper.startFlipping();
							ImageView buttonleft = (ImageView)findViewById(R.id.bt_leftBtn);
							ImageView buttonright= (ImageView)findViewById(R.id.bt_rightBtn);
								
					           buttonleft.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v){
									// Stopping and restarting around the manual step reschedules
									// the automatic flip a full interval later.
									adFlipper.stopFlipping();
									adFlipper.setInAnimation(leftEnter);
						        	adFlipper.setOutAnimation(leftExit);
									adFlipper.showPrevious();
									adFlipper.startFlipping();
								}
							});   
					           buttonright.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v){

									 // The right-sliding pair is used only for this step; the left
									 // pair is restored afterwards so later automatic flips slide
									 // left again.
									 adFlipper.stopFlipping();
									 adFlipper.setInAnimation(rightEnter);
						             adFlipper.setOutAnimation(rightExit);
									 adFlipper.showNext();
									 adFlipper.startFlipping();
									 adFlipper.setFlipInterval(5000);  
									 adFlipper.setInAnimation(leftEnter);
						             adFlipper.setOutAnimation(leftExit);
								 }
							});  
					           //后台加载广告图片
					           new Thread(){
									@Override
									public void run()
									{
										// Images download one at a time on this thread, and each
										// bitmap is posted to the UI thread; a null result leaves
										// that page without an image.
										ImageUtil imageUtil = new ImageUtil(MainActivity.this);
										for(int i=0;i<imageList.size();i++){
											final String path = imageList.get(i);
											final ImageView  imageView = imageViewList.get(i);
											final Bitmap bitmap = imageUtil.getBitmapFromUrl(path);
											mHandler.post(new Runnable(){
												@Override
												public void run(){
												  if(bitmap!=null){
													  imageView.setImageBitmap(bitmap);
												  }
												}
											});
										}
									}	
								}.start();
						}
					});
				super.run();
				}
			}
		}.start();
	} 
	
	/**
	 * The plugin waiting for onActivityResult, set by startActivityForResult or
	 * setActivityResultCallback; delivering a result does not clear it.
	 */
	protected CordovaPlugin activityResultCallback = null;
	protected boolean activityResultKeepRunning;
	
    // Keep app running when pause is received. (default = true)
    protected boolean keepRunning = true;

    
    /**
	 * Launch an activity for which you would like a result when it finished. When this activity exits,
	 * your onActivityResult() method will be called.
	 *
	 * @param command The command object
	 * @param intent The intent to start
	 * @param requestCode The request code that is passed to callback to identify the activity
	 */
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		// The plugin is stored before launching so that onActivityResult can route the result back
		// to it.
		this.activityResultCallback = command;
		this.activityResultKeepRunning = this.keepRunning;
    	
		// Disable keepRunning for activities that return results
		if (command != null) {
			// A null command keeps keepRunning as it was; only plugin launches turn it off, after
			// its old value is saved above.
			this.keepRunning = false;
		} 
		
		// Start activity
		super.startActivityForResult(intent, requestCode);
	}
    
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Object onMessage(String arg0, Object arg1) {
		// Returns null for every message, whatever the id and data.
		return null;
	}
	// Plugin to call when activity result is received
	
	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		this.activityResultCallback = plugin;
	}
	/**
	 * One cached pool shared by all plugins: it creates threads on demand and reuses idle ones.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}
    /**
	 * Called when an activity you launched exits, giving you the requestCode you started it with,
	 * the resultCode it returned, and any additional data from it.
	 *
	 * @param requestCode The request code originally supplied to startActivityForResult(),
	 *                    allowing you to identify who this result came from.
	 * @param resultCode The integer result code returned by the child activity through its setResult().
	 * @param intent An Intent, which can return result data to the caller (various data can be
	 *               attached to Intent "extras").
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results go only to the last plugin registered; with none registered, they stop after the
		// default handling.
		CordovaPlugin callback = this.activityResultCallback;
		if (callback != null) {
			callback.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
