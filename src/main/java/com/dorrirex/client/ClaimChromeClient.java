/*
 * Watches the loading progress of the score-claim WebView and stops the load once it has run
 * longer than the claim timeout held on GoClientImpl, then sends the activity down the error path.
 */
package com.dorrirex.client;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Date;

class ClaimChromeClient extends WebChromeClient {

	final Activity activity;
	final GoClientImpl impl;
	final WebView view;

	private boolean timedOut = false;
	
	ClaimChromeClient(GoClientImpl impl, WebView view, Activity activity) {

		this.impl = impl;
		this.view = view;
		this.activity = activity;
		
	}

    @Override
    public void onProgressChanged(WebView webView, int progress)
    {
         long duration = (new Date()).getTime() - impl.startTime;
         // This fires at most once, because timedOut blocks repeats, and never for a finished page
         // at progress 100. For example, with the default limit of 60000 ms, a page still at
         // progress 40 after 61000 ms since startTime is stopped.
         if (!timedOut && progress < 100 && duration > impl.claimTimeoutMillis)
         {               
              timedOut = true;
              view.stopLoading();
              impl.returnToGameWithError(activity);
        }
    }  
}
