package com.mivorio.dev662530.app757573;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Shows one HTML page in a WebView. The page comes from the launching intent, resolved under the
 * bundled asset folder, or is the default content URL from resources. Links go either to other
 * apps or back into the WebView.
 */
public class Html76922 extends MivorioActivity {
	/**
	 * -1 means not yet set. onCreate reads it from DefaultNames only while it is still -1.
	 */
	int navigationIndex = -1;
	WebView webView;
	MenuItem refreshItem;
	private boolean useExternalBrowser = true;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	/**
	 * These hold one geolocation prompt while the runtime permission request is open. A later
	 * prompt replaces them, and case 1 in onRequestPermissionsResult answers and clears them.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	private int pendingRequestCode = -1;
	
    /** Called when the activity is first created. */
	@SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
   		
   		// get the navigation Index from the name defaults
   		if (navigationIndex == -1) {
   			navigationIndex = DefaultNames.getNavigationIndex(this);
   		}    	

    	setToolbarTitle(R.string.Html76922_activity_title);
    	
    	// The CookieSyncManager.getInstance() calls in onPause, onResume and onPageFinished need
    	// this instance to exist first.
    	CookieSyncManager.createInstance(this);
    	webView = (WebView) findViewById(R.id.webView1);
    
    	webView.setWebChromeClient(new ChromeClient());
    	// Geolocation stays off unless this flag is set. The chrome client also denies every
    	// prompt while it is false.
    	if (geolocationEnabled) {
    		webView.getSettings().setGeolocationEnabled(true);
    	}
    	webView.setWebViewClient(new PageClient());
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.getSettings().setLightTouchEnabled(true);
    	webView.getSettings().setDatabaseEnabled(true);
    	String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
    	webView.getSettings().setDatabasePath(databasePath);
    	webView.getSettings().setDomStorageEnabled(true);
    	// Mixed content mode and third-party cookie acceptance are only set from API 21 on.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    	}

    	// plugin support
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
    		this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    	}

    	// zoomEnabled drives all four zoom and viewport settings together. The on-screen zoom
    	// buttons are always hidden, so zooming is by gesture only.
    	this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    	this.webView.getSettings().setDisplayZoomControls(false);
    	
    	this.webView.getSettings().setSupportZoom(zoomEnabled);
    	this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    	this.webView.getSettings().setUseWideViewPort(zoomEnabled);
    	
    	// A download is handed to any app that views the URL with its MIME type. When no such app
    	// exists, the URL is opened through IntentUtils instead.
    	webView.setDownloadListener(new DownloadListener() {
    		public void onDownloadStart(String url, String userAgent,
    				String contentDisposition, String mimetype,
    				long contentLength) {
    			Intent i = new Intent(Intent.ACTION_VIEW);
    			i.setDataAndType(Uri.parse(url), mimetype);
    			try {
    				startActivity(i);
    			} catch (android.content.ActivityNotFoundException e) {
    				// No app handles this download, so open the URL instead
    				IntentUtils.openUrl(webView.getContext(), url);
    			}
    		}
    	});
    	
    	// get the page to load from the intent
    	String page = "";
    	Intent intent = this.getIntent();
    	if (intent != null) {
    		page = intent.getStringExtra("com.mivorio.dev662530.app757573.NAVIGATION_PAGE");
    	}
    	
    	// With no page extra, a saved state is restored so the WebView keeps its history. Only a
    	// fresh start loads the default content URL.
    	if ((page == null) || page.equals("")) {
    		if (savedInstanceState != null) {
				// This WebView is part of an activity that is being restored from a save
	    		webView.restoreState(savedInstanceState);
			} else {
				// We are displaying a general HTML page, as no page parameter was specified 
				page = getString(R.string.Html76922_webview_content);
    			webView.loadUrl(page);
			}
    	} else {
    		// We are displaying a WebView page from a different activity
    		page = "file:///android_asset/Html76922" + page;
        	webView.loadUrl(page);
   		}
        
        // Create the ad
	    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

	    AdManager.addAdView(this, contentAdLayout, 
	        	AdSettings.AdSizeTypes.BANNER);
     }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    	// A load may have started before the menu existed. The loading flag lets the indicator be
    	// applied late.
    	refreshItem = menu.findItem(R.id.refresh);
    	if (loading) {
    		// Webpage is still loading when menu appears
    		updateRefreshIndicator();
    	}
    	return super.onCreateOptionsMenu(menu);   	
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result;
    	
    	// Navigate back inside the WebView before leaving the activity
    	if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
    		// Back walks the WebView history first. Only when there is none does the activity
    		// handle the key.
    		webView.goBack();
    		result = true;
    	} else {
    		result = super.onKeyDown(keyCode, event);
    	}
    	
    	return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result;
    	
    	switch (item.getItemId()) {
    		case R.id.refresh:
				// Reload the current page
    			if (webView != null)
    				webView.reload();
    			result = true;
    			break;
    		default:
    			result = super.onOptionsItemSelected(item);
    			break;
    	}
    	
    	return result;
    }

    /**
     * Invokes a no-argument WebView method via reflection.
     * Does nothing if the WebView is null or the call fails.
     * @param methodName the method to invoke
     */
    private void invokeWebViewMethod(String methodName) {
		if (webView == null) return;
		
		try {
			Class<?> webViewClass = WebView.class;
			Method method = webViewClass.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
    }
    
    /**
     * Pauses the WebView via reflection and stops cookie syncing.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	invokeWebViewMethod("onPause");
    	
    	CookieSyncManager.getInstance().stopSync();  	
    }
	
    /**
     * Resumes the WebView via reflection and starts cookie syncing.
     */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Resume webview from where it was paused
    	invokeWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();
	}  
	
	 @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
	private final class PageClient extends WebViewClient {
		/**
		 * Last URL handed off or loaded. It is reloaded in place of an about:blank request.
		 */
		String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			updateRefreshIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}			

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			
	        return super.shouldInterceptRequest(view,  url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the URL itself. Checks run in order:
			// IntentUtils' external launch, then known schemes, then the browser option.
			boolean isHandled = false;

			if ((url!=null) && (!(url.equals("")))) {
				Uri uri = Uri.parse(url);
				String scheme = null;
				// match against this url
				if (uri != null) {
					scheme = uri.getScheme();
				}

				// should we intercept the request from this view and launch it instead.
				if (IntentUtils.shouldLaunchExternally(url)) {
					// If the external launch fails, the URL falls through to the scheme checks
					// below.
					if (IntentUtils.launchExternally(Html76922.this, url)) {
						return true;
					}
				}

				// Handle urls by specifying the url schemes tel:, mailto: etc.
				if (scheme!=null) {
					if (scheme.equals("tel")) {
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch (Exception dialerEx) {
							// Still returns true, so the WebView never tries to load a tel: URL
							// when no dialer exists.
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					} else if (scheme.equals("mailto") || 
							   scheme.equals("geo") ||
							   scheme.equals("market")){
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch (Exception dialerEx) {
							// With no app for this scheme, the URL is loaded in the WebView
							// instead.
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					} else if (scheme.equals("vnd.youtube")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch (Exception dialerEx) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}				
			}
			
			// handle url's by launching a browser if that option is set
			if (useExternalBrowser) { 
				// Non-asset URLs go to an outside app, and asset URLs stay in the WebView. Every
				// path here returns true.
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							IntentUtils.openUrl(view.getContext(), url);
							lastUrl = url;
							isHandled = true;
						} catch (android.content.ActivityNotFoundException e) {
							// We will just open the web page in the WebView if the user does not have an app installed
							view.loadUrl(url);
							lastUrl = url;
							isHandled = true;
						}
					} else {
						view.loadUrl(url);
						lastUrl = url;
						isHandled = true;
					}
				}
				catch (Exception ex) {
					view.loadUrl(url);
					lastUrl = url;
					isHandled = true;
				}
			} else {	
				// the webkit asset path is left to the WebView itself
				if ( !url.equals("file:///android_asset/webkit/")) {
					if (!url.equals("about:blank")) {
						view.loadUrl(url);
						lastUrl = url;
					} else {
						view.loadUrl(lastUrl);
					}
					isHandled = true;
				}
			}  
			
			return isHandled;
		}
	}
    
	/*
	 * Handles database quota requests and geolocation permission prompts.
	 */
	private final class ChromeClient extends WebChromeClient {
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater updater) {
			// double the estimated size
			long newQuotaSize = estimatedDatabaseSize + estimatedDatabaseSize;
		    // A 5,000,000 byte estimate gives a 10,000,000 byte quota.
		    updater.updateQuota(newQuotaSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(
				final String origin,
				final GeolocationPermissions.Callback callback)
		{
			// The second and third invoke arguments are allow and retain. Here nothing is
			// remembered, so the page may prompt again.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false); // Deny geolocation
				return;
			}
	
			// We now check the application permissions
			if (ContextCompat.checkSelfPermission(Html76922.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	
				//We cache the callback data needed
				pendingGeoCallback = callback;
				// The answer arrives later, from the dialog buttons or onRequestPermissionsResult,
				// so the callback is kept until then.
				pendingGeoOrigin = origin;
	
				//Show permission request dialog
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html76922.this,
						Manifest.permission.ACCESS_FINE_LOCATION)) {
					// We have to show a rationale
					DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
								// Request code 1 here and below must match case 1 in
								// onRequestPermissionsResult.
								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission, when the user accepts, we will be notified
									// by onRequestPermissionsResult callback
									ActivityCompat.requestPermissions(Html76922.this,
											new String[] { Manifest.permission.ACCESS_FINE_LOCATION},
											1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Just deny the geolocation for this instance of webview
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
							}
						}
					};
	
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Just deny the geolocation for this instance of webview
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};
	
					// Create a dialog with this request
					AlertDialog.Builder request = new AlertDialog.Builder(Html76922.this);
					request.setMessage(getString(R.string.location_permission_request));
					request.setPositiveButton(android.R.string.ok, dialogClick);
					request.setNegativeButton(android.R.string.cancel, dialogClick);
					request.setOnCancelListener(cancelListener);
					request.create().show();
				} else {
					// There is no need for a rationale, we just request the permission
					ActivityCompat.requestPermissions(Html76922.this,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							1);
				}
			} else {
				// The permission is already granted, so this allows without retaining the choice.
				callback.invoke(origin, true, false); //Allow geolocation
			}
		}	
	};

	/**
	 * Passes the result of a permission request to the web view client
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {
			//Only one case for the moment
			case 1: {
				if ( (pendingGeoCallback != null) && (pendingGeoOrigin != null) ) {
					// An empty grant array, as when the request is interrupted, counts as denied.
					boolean allow = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

					pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
					// Cleared so a later result with code 1 cannot answer the same prompt twice.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// Falls through when no geolocation request is pending
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	protected final void updateRefreshIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();        
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saves the WebView history that onCreate restores when no page extra is given.
	    webView.saveState(outState);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html76922_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return (helper.isReachable(this, "material"));
	}

	private static ParentLookup helper = new ParentLookup();
}
