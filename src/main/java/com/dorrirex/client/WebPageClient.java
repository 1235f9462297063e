/*
 * Watches a WebView's loads and sends the user back to the game through the owning client. This
 * happens when a resource matches one of two server URLs, when a load fails, or when a page
 * finishes without a title. It also writes each page's start time into the owner's startTime.
 */
package com.dorrirex.client;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Date;

final class WebPageClient extends WebViewClient {
    final GoClientImpl owner;

    private final Activity activity;

    public WebPageClient(final GoClientImpl owner, final Activity activity) {
        super();
        this.owner=owner;
        this.activity=activity;
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
        // Compares each resource URL against two server URLs and ignores any other URL.
        if (url.equals(owner.serverUrl(9))) {
            owner.returnToGame(activity);
        } else if (url.equals(owner.serverUrl(13))) {
            owner.expireSession();
            owner.returnToGame(activity);
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        String title = view.getTitle();
        Log.d("Implementation", "onPageFinished: " + title + " " + url);

        // A page with no title counts as failed unless its URL contains sessionExpired, which is
        // only logged, or returnToGame.
        if (title == null && url != null && url.contains("sessionExpired")) {
            Log.d("Implementation", "server session expired ");
        } else if (title == null && url != null && !url.contains("returnToGame")) {
            Log.d("Implementation", "returning to game with error " + title);
            owner.returnToGameWithError(activity);
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d("Implementation", "onPageStarted: " + url);
        owner.startTime = new Date().getTime();
    }

    @Override
    public void onReceivedError(final WebView webview, final int errorCode, final String description, final String failingUrl) {
        Log.d("Implementation", "errorCode: " + errorCode + " " + description);
        owner.returnToGameWithError(activity);
    }

    @Override
    public void onReceivedSslError(final WebView webview, final SslErrorHandler handler, final SslError error) {
        // The handler is left untouched, and the user goes back with an error.
        owner.returnToGameWithError(activity);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false keeps every navigation inside this WebView.
        return false;
    }
}
