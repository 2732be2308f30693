package com.mivorio.dev662530.app757573;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

/**
 * Opens the configured market link in an app store
 */
public class Market233116 {

  	/**
  	 * Runs an intent to display this page.
  	 * @param context the current context
  	 */
	public void runIntent(Context context) {
		Context mContext = context.getApplicationContext(); 
		Resources mResources = mContext.getResources();
		
    	// Resolve the market link depending on the store
		String applicationUrl = mResources.getString(R.string.Market233116_sublink);
		
		// The Amazon app id comes from the sublink. An empty id shows a toast instead of opening
		// anything.
		if(IntentUtils.isAmazonStore()) {
			// Amazon Link
  			String applicationId = IntentUtils.getAmazonAppId(applicationUrl);
  			
  			if (applicationId.length() > 0) {
				IntentUtils.openMarketLink(context, 
					"amzn://apps/" + applicationId,
					"http://www.amazon.com/gp/mas/dl/" + applicationId);
  			} else {
				Toast.makeText(context,
        		R.string.unable_to_open_market_link,
        		Toast.LENGTH_SHORT).show();
  			}
		} else {		
			if (IntentUtils.isAlternateStore()) {
				// Another app store
				String applicationStoreLink = IntentUtils.getAlternateStoreLink(context, applicationUrl);
				
				// A null or empty alternate store link opens nothing and shows no message.
				if ((applicationStoreLink != null) && (!(applicationStoreLink.equals("")))) {
					IntentUtils.openMarketLink(context, applicationStoreLink, applicationStoreLink);
				}
			} else {
				// Google Play Link
				IntentUtils.openMarketLink(context, "market://" + applicationUrl, 
						(applicationUrl.startsWith("details?") || applicationUrl.startsWith("developer?") ?
    			"http://play.google.com/store/apps/" + applicationUrl : 
    			(applicationUrl.startsWith("dev?")? 
    					"https://play.google.com/store/apps/" + applicationUrl : 
                        "http://play.google.com/store/" + applicationUrl)));
			}	 
		}
	}
}
