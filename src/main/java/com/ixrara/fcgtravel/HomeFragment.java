/*
 * Loads the home web page whenever the activity is created. The backend client is fetched once,
 * the web view is looked up anew, this fragment is exposed to page scripts as ucapp, and the index
 * page is used when no URL has been set.
 */
package com.ixrara.fcgtravel;

import android.os.Bundle;

import org.apache.cordova.CordovaWebView;

/**
 * Root page: the web app's index, or the page a footer tab set before it was shown.
 */
public class HomeFragment extends WebViewBaseFragment{

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(!isInit){
			isInit=true;
			plugin=super.getPlugin();
		}
		
		webview=(CordovaWebView)mView.findViewById(R.id.tutorialView);
		webview.addJavascriptInterface(this, "ucapp");
		if(url==null){
			url=plugin.getBaseUrl() + "webApp/index.do";
		}
		loadUrl(url);
		setWebViewSetting(webview);
	}
}
