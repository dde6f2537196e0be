/*
 * Shows a list page in a Cordova web view for the url it is given, keeping the bottom bar hidden
 * while started. Absolute http or https urls load as given, other urls are appended to the
 * plugin's base url. The "ucapp" bridge is added only for relative urls, base-host pages or a
 * missing url.
 */
package com.ixrara.fcgtravel;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.apache.cordova.CordovaWebView;

public class AccessoryListFragment extends WebViewBaseFragment{
	
	private boolean isShow=false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(!isInit){
			isInit=true;
			plugin=super.getPlugin();
		}
		
		hideBottom();
		isShow=false;
		webview=(CordovaWebView)mView.findViewById(R.id.tutorialView);
		if(url!=null){
			if(url.startsWith("http://")||url.startsWith("https://")){
				if(isBaseHost(url)){
					webview.addJavascriptInterface(this, "ucapp");
				}
				webview.loadUrl(url);
			}
			else{
				webview.addJavascriptInterface(this, "ucapp");
				webview.loadUrl(plugin.getBaseUrl() + url);
			}
		}
		else{
			webview.addJavascriptInterface(this, "ucapp");
		}
		setWebViewSetting(webview);
	}
	
	/**
	 * Matches host ignoring case and port exactly. Uri reports -1 for a missing port, so an
	 * explicit port 80 against none counts as different.
	 */
	private boolean isBaseHost(String target){
		String baseUrl=plugin.getBaseUrl();
		if(TextUtils.isEmpty(baseUrl)){
			return false;
		}
		Uri base=Uri.parse(baseUrl);
		Uri uri=Uri.parse(target);
		return base.getHost()!=null
				&& base.getHost().equalsIgnoreCase(uri.getHost())
				&& base.getPort()==uri.getPort();
	}
	
	@Override
	public void onStart() {
		hideBottom();
		isShow=false;
		super.onStart();
	}
	
	@Override
	public void onStop() {
		if(!isShow){
			showBottom();
		}
		super.onStop();
	}
}
