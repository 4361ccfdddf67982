/*
 * Shows a web page in an in-app WebView, taking the address from the "url" intent extra. Before
 * loading, it sets two cookies on the planner host: one carries the stored username and the other
 * marks the app. It enables JavaScript and zoom, and a progress bar follows page-load progress. A
 * button handler goes to SignOffScreen when a username is stored and to LoginView otherwise.
 */
package com.dorrilor.studyplanalerts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class WebViewActivity extends Activity {

	SharedPreferences sharedpreferences;

	/**
	 * Same preferences name and keys as SignOffScreen, so both read one store.
	 */
	public static final String MyPREFERENCES = "MyPrefs";

	public static final String usernameKey = "usernameKey";
	public static final String passwordKey = "passwordKey";
	public static final String keepLoggedInKey = "keepLoggedInKey";
	public static final String alarmsSetKey = "alarmsSetKey";
	public static final String hostname = "www.studyplanner.example";
	
	ProgressBar pd = null;
	TextView tv = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		sharedpreferences = getSharedPreferences(MyPREFERENCES,
				Context.MODE_PRIVATE);

		String username = sharedpreferences.getString(usernameKey, "");
		
		WebView myWebView = (WebView) findViewById(R.id.webview);

		// The sync manager is created before cookies are set so the sync() calls below can flush
		// them.
		CookieSyncManager cookieSyncManager = CookieSyncManager
				.createInstance(myWebView.getContext());

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// An empty stored username still sets slname, with an empty value.
		cookieManager
				.setCookie("http://www.studyplanner.example", "slname=" + username+";Domain=www.studyplanner.example");
		cookieManager
				.setCookie("http://www.studyplanner.example", "android_app=true;Domain=www.studyplanner.example");

		cookieSyncManager.sync();

		String cookie = cookieManager.getCookie("http://www.studyplanner.example");

		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true); 
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setLoadsImagesAutomatically(true); 
		webSettings.setBlockNetworkImage(false);
		
		
		pd = (ProgressBar) findViewById(R.id.web_view_progress_bar);
		tv = (TextView) findViewById(R.id.progress_title);

		
		myWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				
				// The bar reappears when a load below 100% starts after it was hidden, and it
				// hides again at exactly 100.
				if (progress < 100&& pd.getVisibility() == ProgressBar.GONE) {
					pd.setVisibility(ProgressBar.VISIBLE);
				}
				pd.setProgress(progress);
				if (progress == 100) {
					pd.setVisibility(ProgressBar.GONE);
				}
			}
		});




		myWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	return super.shouldOverrideUrlLoading(view, url);
		    }
			
			@Override
			public void onPageFinished(WebView view, String url) {
			}
		   
		});
		        
		Bundle extras = getIntent().getExtras();
		// Callers must supply a "url" extra; SignOffScreen passes one on every path that opens
		// this screen.
		String url = extras.getString("url").toString();
		myWebView.loadUrl(url);
		
		// Any URL containing "practice" hides the buttons bar.
		if(url.contains("practice")) {
			
			findViewById(R.id.buttons).setVisibility(View.GONE);
		}
		
		cookieSyncManager.sync();
		cookie = cookieManager.getCookie("http://www.studyplanner.example");
		String cookies[] = cookie.split("[;]");
		
		for(String c : cookies){
		}
		
}
	
	/**
	 * Click handler: a non-empty stored username opens SignOffScreen with a toast naming it, and
	 * an empty one opens LoginView; here an empty value counts as logged out, unlike
	 * onClickStartService, which only checks that the key exists.
	 */
	public void onClickShowSLPlan(View V) 
    {
		sharedpreferences = getSharedPreferences(MyPREFERENCES,
				Context.MODE_PRIVATE);
		String username = sharedpreferences.getString(usernameKey, "");
    	if(username.length()!=0){
    	Toast.makeText(getApplicationContext(), "Logging with email: "+username,
				 Toast.LENGTH_SHORT).show();
			Intent signOffIntent = new Intent(this, SignOffScreen.class);
			startActivity(signOffIntent);
    	}else{
    	Intent myIntent = new Intent(this, LoginView.class);
        startActivity(myIntent);
    	}
    }
    


}
