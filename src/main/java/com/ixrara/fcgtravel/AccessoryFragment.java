/*
 * Shows a scan screen of nearby hotspots. While a rotating circle and a fading dot animate, the
 * Baidu location client is asked for a position. The coordinates go to the plugin's search, and
 * each category whose total is above zero is lit up. onActivityCreated builds the client and
 * animations, then either locates or, when returning after goToList, calls searchData without
 * locating. The listener stores the fix, stops the client and calls searchData. Its worker thread
 * posts one UI update per category to handler, then sends FINSH_SCAN to scanHandler to end the
 * animations.
 */
package com.ixrara.fcgtravel;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ixrara.fcgtravel.util.AgentsPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessoryFragment extends BaseFragment{
	
	private static final String TAG=AccessoryFragment.class.getSimpleName();
	
	private LocationClient mLocClient;
	/**
	 * Set false in onStart and never changed here, so onStop always restores the bottom bar.
	 */
	private boolean isShow=false;
	/**
	 * Written by the listener from the last valid fix and read by the search thread; both stay 0.0
	 * until a fix arrives.
	 */
	public double latitude;
	public double longitude;
	public MyLocationListenner myListener = new MyLocationListenner();
	private ImageView im_scan; // 圆圈
	private ImageView im_dian; // 红点
	private AgentsPlugin plugin;
	
	/**
	 * Loaded once on the first onActivityCreated and set as a title's top drawable when its
	 * category has results.
	 */
	private Drawable drawableTopAttractions=null;
	private Drawable drawableTopFoods=null;
	private Drawable drawableTopShopping=null;
	private Drawable drawableTopHotel=null;
	private Drawable drawableTopCar=null;
	/**
	 * Text colour given to a category title once it has results.
	 */
	private int defaultFontColor=0;
	
	/**
	 * Reset to true by each searchData; any category runnable with a total above zero clears it.
	 * FINSH_SCAN shows the no-result toast only while it is still true.
	 */
	private boolean showNoResultTip=true;
	/**
	 * Set by goToList when a list page opens; onActivityCreated reads it to skip locating, then
	 * clears it.
	 */
	private boolean goList=false;
	
	/**
	 * Raw search response, kept on the instance across view recreation. searchData fetches a new
	 * one while it is null or goList is false.
	 */
	String result=null;

	// 动画执行
	protected static final int SCAN_LODING = 1;
	protected static final int FINSH_SCAN = 2;
	/**
	 * Created with the no-argument constructor, so it delivers on the looper of the thread that
	 * built the fragment. The search thread sends FINSH_SCAN only after posting every category
	 * update.
	 */
	private Handler scanHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FINSH_SCAN:// 动画执行完成
				im_scan.clearAnimation();
				im_dian.clearAnimation();
				if(showNoResultTip){
					Toast.makeText(mView.getContext(), "亲，附近没有推荐的热点！", Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.accessory, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		// onActivityCreated runs again each time the view is rebuilt, for example after coming
		// back from the list. The plugin, colour and drawables are fetched only on the first run.
		if(!isInit){
			isInit=true;
			plugin=super.getPlugin();
			defaultFontColor=mResources.getColor(R.color.font_black);
			drawableTopAttractions=mResources.getDrawable(R.drawable.r1);
			
			drawableTopFoods=mResources.getDrawable(R.drawable.r2);
			drawableTopShopping=mResources.getDrawable(R.drawable.r9);
			drawableTopHotel=mResources.getDrawable(R.drawable.r3);
			drawableTopCar=mResources.getDrawable(R.drawable.r10);
		}
		
		// A new client is made for every new view, and myListener is registered on it. getLocation
		// needs this client, so it must run after these lines.
		mLocClient = new LocationClient(getApplication());
		mLocClient.registerLocationListener(myListener);
		

		im_scan = (ImageView) mView.findViewById(R.id.im_scan);

		// One full turn every 2000 ms about the view's centre, repeated until FINSH_SCAN clears
		// it.
		RotateAnimation rotation = new RotateAnimation(0f, 360f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(2000);
		rotation.setRepeatCount(Animation.INFINITE); // 设置重复次数
		im_scan.startAnimation(rotation);

		// 渐变动画
		AlphaAnimation ani = new AlphaAnimation(0.0f, 1.0f);
		// Fades the red dot in over 3000 ms, repeatedly, until FINSH_SCAN clears it.
		ani.setDuration(3000);
		ani.setRepeatCount(Animation.INFINITE);

		im_dian = (ImageView) mView.findViewById(R.id.im_dian);
		im_dian.startAnimation(ani);
		
		// A fresh visit, or one with no stored response, locates first. Coming back from a list
		// page goes straight to searchData.
		if(result==null||!goList){
			getLocation();
		}
		else{
			searchData();
		}
		// Cleared so that a later rebuild not started by goToList locates again.
		goList=false;

	}
	
	@Override
	public void onStart() {
		// The bottom bar stays hidden while this screen is started.
		hideBottom();
		isShow=false;
		super.onStart();
	}
	
	@Override
	public void onStop() {
		if(!isShow){
			showBottom();
		}
		// Stops updates if the screen stops before a valid fix; after a valid fix the listener has
		// already stopped the client.
		if(mLocClient!=null&&mLocClient.isStarted()){
			mLocClient.stop();
		}
		super.onStop();
	}
	
	/**
	 * 获取本地地址
	 */
	protected void getLocation(){
		// Does nothing until onActivityCreated has created the client. Options are applied again
		// on each call, and the client is started only if idle. One location request is then made,
		// and its answer arrives in MyLocationListenner.
		if(mLocClient!=null){
			setLocationOption();
			if(!mLocClient.isStarted()){
				mLocClient.start();
			}
			mLocClient.requestLocation();
		}
	}

	/**
	 * The 3000 ms scan span makes the client report repeatedly, which is why the listener stops it
	 * after the first valid fix.
	 */
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setServiceName("com.baidu.location.service_v2.9");
		option.disableCache(true);
		option.setScanSpan(3*1000);
		option.setPoiNumber(10); // 最多返回POI个数
		option.setPriority(1);
		mLocClient.setLocOption(option);
	}

	/**
	 * 定位监听，获得有效位置后搜索附近热点
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A coordinate equal to Double.MIN_VALUE counts as no fix. Without a fix the client
			// keeps running, so a later callback in the 3000 ms cycle can still start the search.
			if(location != null && location.getLatitude() !=  Double.MIN_VALUE && location.getLongitude() !=  Double.MIN_VALUE){
				latitude=location.getLatitude();
				longitude=location.getLongitude();
				
				// Stopped before searching so that further periodic fixes do not start more
				// searches.
				mLocClient.stop();
				Log.e(TAG, "location="+latitude+","+longitude);
				searchData();
			}else{
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mView.getContext(), "定位失败!", Toast.LENGTH_LONG).show();
					}
				});
				
			}
		}

		/**
		 * POI callbacks are ignored; only onReceiveLocation drives the search.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
	
	/**
	 * 搜索热点搜索
	 */
	public void searchData(){
		// The request runs on a new thread. Each category's view changes are posted to handler,
		// because Android views may only be changed from the UI thread.
		showNoResultTip=true;
		new Thread() {
			public void run() {
				// When a list page has just been left and a response is stored, the request is
				// skipped and the stored text is parsed again.
				if(result==null||!goList){
					result=plugin.searchAccessoryData(latitude, longitude);
				}
				
				// A response that is null, not wrapped in braces or fails to parse shows no
				// category, so the scan ends with the no-result tip.
				if(result!=null&&result.startsWith("{")&&result.endsWith("}")){
					try {
						final JSONObject json=new JSONObject(result);
						// A missing "rows" object throws and ends in the catch, which ends the
						// scan.
						final JSONObject rows=json.getJSONObject("rows");
						if(rows!=null){
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Each category runnable reads its own url and total. optInt
									// turns a missing total into 0, which leaves that title
									// unchanged and without a click handler.
									final String url=json.optString("attractionsUrl");
									final int attractionsTotal=rows.optInt("attractionsTotal");
									TextView attractionsTextView=(TextView)(mView.findViewById(R.id.textView_accessory_attractions_title));
									if(attractionsTotal>0){
										// Any category with results prevents the no-result toast.
										showNoResultTip=false;
										attractionsTextView.setCompoundDrawablesWithIntrinsicBounds(null, drawableTopAttractions, null, null);
										attractionsTextView.setTextColor(defaultFontColor);
										
										TextView attractionsTipsTextView=(TextView)(mView.findViewById(R.id.textView_accessory_attractions_tips));
										// Counts above 99 are capped for display: a total of 150
										// shows "99+", and 42 shows "42".
										if(attractionsTotal>99){
											attractionsTipsTextView.setText("99+");
										}
										else{
											attractionsTipsTextView.setText(Integer.toString(attractionsTotal));
										}
										attractionsTipsTextView.setVisibility(View.VISIBLE);
										// Tapping the title opens that category's list; goToList
										// ignores an empty url.
										attractionsTextView.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												goToList(url);
											}
										});
									}
								}
							});
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Same handling as attractions, using foodsUrl and foodsTotal
									// with the foods views.
									final String url=json.optString("foodsUrl");
									final int foodsTotal=rows.optInt("foodsTotal");
									TextView foodsTitleTextView=(TextView)(mView.findViewById(R.id.textView_accessory_foods_title));
									if(foodsTotal>0){
										showNoResultTip=false;
										foodsTitleTextView.setCompoundDrawablesWithIntrinsicBounds(null, drawableTopFoods, null, null);
										foodsTitleTextView.setTextColor(defaultFontColor);
										
										TextView foodsTipsTextView=(TextView)(mView.findViewById(R.id.textView_accessory_foods_tips));
										if(foodsTotal>99){
											foodsTipsTextView.setText("99+");
										}
										else{
											foodsTipsTextView.setText(Integer.toString(foodsTotal));
										}
										foodsTipsTextView.setVisibility(View.VISIBLE);
										foodsTitleTextView.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												goToList(url);
											}
										});
									}
								}
							});
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Same handling, using shoppingUrl and shoppingTotal with the
									// shopping views.
									final String url=json.optString("shoppingUrl");
									final int shoppingTotal=rows.optInt("shoppingTotal");
									TextView shoppingTitleTextView=(TextView)(mView.findViewById(R.id.textView_accessory_shopping_title));
									if(shoppingTotal>0){
										showNoResultTip=false;
										shoppingTitleTextView.setCompoundDrawablesWithIntrinsicBounds(null, drawableTopShopping, null, null);
										shoppingTitleTextView.setTextColor(defaultFontColor);
										
										TextView shoppingTipsTextView=(TextView)(mView.findViewById(R.id.textView_accessory_shopping_tips));
										if(shoppingTotal>99){
											shoppingTipsTextView.setText("99+");
										}
										else{
											shoppingTipsTextView.setText(Integer.toString(shoppingTotal));
										}
										shoppingTipsTextView.setVisibility(View.VISIBLE);
										shoppingTitleTextView.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												goToList(url);
											}
										});
									}
								}
							});
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Same handling, using hotelUrl and hotelTotal with the hotel
									// views.
									final String url=json.optString("hotelUrl");
									final int hotelTotal=rows.optInt("hotelTotal");
									TextView hotelTitleTextView=(TextView)(mView.findViewById(R.id.textView_accessory_hotel_title));
									if(hotelTotal>0){
										showNoResultTip=false;
										hotelTitleTextView.setCompoundDrawablesWithIntrinsicBounds(null, drawableTopHotel, null, null);
										hotelTitleTextView.setTextColor(defaultFontColor);
										
										TextView hotelTipsTextView=(TextView)(mView.findViewById(R.id.textView_accessory_hotel_tips));
										if(hotelTotal>99){
											hotelTipsTextView.setText("99+");
										}
										else{
											hotelTipsTextView.setText(Integer.toString(hotelTotal));
										}
										hotelTipsTextView.setVisibility(View.VISIBLE);
										hotelTitleTextView.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												goToList(url);
											}
										});
									}
								}
							});
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Same handling, using carUrl and carTotal with the car views.
									final String url=json.optString("carUrl");
									final int carTotal=rows.optInt("carTotal");
									TextView carTitleTextView=(TextView)(mView.findViewById(R.id.textView_accessory_car_title));
									if(carTotal>0){
										showNoResultTip=false;
										carTitleTextView.setCompoundDrawablesWithIntrinsicBounds(null, drawableTopCar, null, null);
										carTitleTextView.setTextColor(defaultFontColor);
										
										TextView carTipsTextView=(TextView)(mView.findViewById(R.id.textView_accessory_car_tips));
										if(carTotal>99){
											carTipsTextView.setText("99+");
										}
										else{
											carTipsTextView.setText(Integer.toString(carTotal));
										}
										carTipsTextView.setVisibility(View.VISIBLE);
										carTitleTextView.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												goToList(url);
											}
										});
									}
								}
							});
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Same handling, using bankUrl and bankTotal with the bank
									// views.
									final String url=json.optString("bankUrl");
									final int bankTotal=rows.optInt("bankTotal");
									TextView bankTitleTextView=(TextView)(mView.findViewById(R.id.textView_accessory_bank_title));
									if(bankTotal>0){
										showNoResultTip=false;
										bankTitleTextView.setCompoundDrawablesWithIntrinsicBounds(null, drawableTopCar, null, null);
										bankTitleTextView.setTextColor(defaultFontColor);
										
										TextView bankTipsTextView=(TextView)(mView.findViewById(R.id.textView_accessory_bank_tips));
										if(bankTotal>99){
											bankTipsTextView.setText("99+");
										}
										else{
											bankTipsTextView.setText(Integer.toString(bankTotal));
										}
										bankTipsTextView.setVisibility(View.VISIBLE);
										bankTitleTextView.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												goToList(url);
											}
										});
									}
								}
							});
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The JSON keys are fstationUrl and fstationTotal, while the
									// views use gas in their ids.
									final String url=json.optString("fstationUrl");
									final int gasTotal=rows.optInt("fstationTotal");
									TextView gasTitleTextView=(TextView)(mView.findViewById(R.id.textView_accessory_gas_title));
									if(gasTotal>0){
										showNoResultTip=false;
										gasTitleTextView.setCompoundDrawablesWithIntrinsicBounds(null, drawableTopCar, null, null);
										gasTitleTextView.setTextColor(defaultFontColor);
										
										TextView gasTipsTextView=(TextView)(mView.findViewById(R.id.textView_accessory_gas_tips));
										if(gasTotal>99){
											gasTipsTextView.setText("99+");
										}
										else{
											gasTipsTextView.setText(Integer.toString(gasTotal));
										}
										gasTipsTextView.setVisibility(View.VISIBLE);
										gasTitleTextView.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												goToList(url);
											}
										});
									}
								}
							});
							
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Same handling, using busUrl and busTotal with the bus views.
									final String url=json.optString("busUrl");
									final int busTotal=rows.optInt("busTotal");
									TextView busTitleTextView=(TextView)(mView.findViewById(R.id.textView_accessory_bus_title));
									if(busTotal>0){
										showNoResultTip=false;
										busTitleTextView.setCompoundDrawablesWithIntrinsicBounds(null, drawableTopCar, null, null);
										busTitleTextView.setTextColor(defaultFontColor);
										
										TextView busTipsTextView=(TextView)(mView.findViewById(R.id.textView_accessory_bus_tips));
										if(busTotal>99){
											busTipsTextView.setText("99+");
										}
										else{
											busTipsTextView.setText(Integer.toString(busTotal));
										}
										busTipsTextView.setVisibility(View.VISIBLE);
										busTitleTextView.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												goToList(url);
											}
										});
									}
								}
							});

						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reached after a parsed response, a rejected response or a JSONException. The
				// animations stop in each of these cases.
				Message msg = Message.obtain();
				msg.what = FINSH_SCAN;
				scanHandler.sendMessage(msg);
			};	
		}.start();
	}
	
	/**
	 * optString returns an empty string for an absent key, and such a url opens nothing. Otherwise
	 * the list fragment is shown and goList is set, so coming back here skips locating.
	 */
	private void goToList(String url){
		if(!TextUtils.isEmpty(url)){
			final AccessoryListFragment alFragment=new AccessoryListFragment();
			alFragment.setUrl(url);
			startFragment(alFragment,false);
			
			goList=true;
		}
	}
}
