/*
 * Tests the score-claim path of GoClientImpl under Robolectric. Setup creates a session and checks
 * in 4200 at level 7. The tests then read the claim URL and decrypt it with EncryptorTest.decrypt,
 * or drive the WebView that claimScore or IntentActivity shows through its shadow clients. The
 * client is a shared singleton, so setup expires any earlier session first, and a test that
 * expires the session mid-way relies on the next setup to rebuild it.
 */
package com.dorrirex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs against the stand-in server that stubs/with-server starts. */
@RunWith(RobolectricTestRunner.class)
public class ClaimTest {

	private GoClientImpl client;
	private Activity game;

	@Before
	public void sessionAndCheckin() throws Exception {
		client = GoClientImpl.getInstance();
		// getInstance hands every test the same client, so the last test's session is cleared
		// before a new one is made.
		client.expireSession();
		// The 30000 passed here lies between the 20000 and 40000 ms offsets that the slow-page
		// test sets on startTime.
		client.createSession(GoClientSessionTest.GAME_ID, 0, 30000);
		client.checkin(4200, 7, 1.5);
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The claim URL is serverUrl(8), then "?", then decodeString(10) as the parameter name, and
	 * the encrypted value follows the "=".
	 */
	private String claimPrefix() throws Exception {
		return client.serverUrl(8) + "?" + client.decodeString(10) + "=";
	}

	private static WebView webViewOf(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Assumes the claim page's WebView is the first child of the activity's content view.
		return (WebView) content.getChildAt(0);
	}

	@Test
	public void theClaimUrlCarriesTheLastScoreEncryptedForTheSession() throws Exception {
		String url = client.claimScoreUrl();

		assertTrue(url.startsWith(claimPrefix()));
		// The session field is private, so reflection reads it to get the key, IV and header that
		// decrypt needs.
		Field field = GoClientImpl.class.getDeclaredField("session");
		field.setAccessible(true);
		MessageBuffer session = (MessageBuffer) field.get(client);
		// A claim carries the header block after "01", where a check-in carries the data block.
		ByteBuffer plain = EncryptorTest.decrypt(session, url.substring(claimPrefix().length()),
				session.getHeader());
		// 304 bytes of random bytes, header and game id, plus 16 more: the long and the int take
		// 12 of those, and 4 zero bytes remain.
		assertEquals(320, plain.capacity());
		assertEquals(4200, plain.getLong());
		assertEquals(7, plain.getInt());
		EncryptorTest.assertZerosToTheEnd(plain);

		client.expireSession();
		// Once the session is expired no claim URL can be built, so claimScoreUrl throws.
		assertThrows(GoClientException.class, () -> client.claimScoreUrl());
	}

	@Test
	public void claimScoreShowsTheClaimPageInAWebView() throws Exception {
		client.claimScore(game);

		WebView webView = webViewOf(game);
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(claimPrefix() + "01"));
		assertTrue(webView.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void claimScoreIntentStartsIntentActivityWhichShowsTheClaimPage() throws Exception {
		client.claimScoreIntent(game);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(IntentActivity.class.getName(), intent.getComponent().getClassName());

		Activity claim = Robolectric.buildActivity(IntentActivity.class, intent).setup().get();
		assertTrue(shadowOf(webViewOf(claim)).getLastLoadedUrl().startsWith(claimPrefix() + "01"));

		client.expireSession();
		// The same intent no longer shows a page after expiry; IntentActivity finishes instead.
		assertTrue(Robolectric.buildActivity(IntentActivity.class, intent).setup().get().isFinishing());
	}

	@Test
	public void thePageEndsOnItsMarkersOrWithTheErrorDialog() throws Exception {
		client.claimScore(game);
		WebView webView = webViewOf(game);
		// Loading serverUrl(9) finishes the activity and keeps the session, while serverUrl(13)
		// below also drops the session.
		shadowOf(webView).getWebViewClient().onLoadResource(webView, client.serverUrl(9));
		assertTrue(game.isFinishing());
		assertTrue(client.sessionCreated());

		Activity expired = Robolectric.buildActivity(Activity.class).setup().get();
		client.claimScore(expired);
		webView = webViewOf(expired);
		shadowOf(webView).getWebViewClient().onLoadResource(webView, client.serverUrl(13));
		assertTrue(expired.isFinishing());
		assertFalse(client.sessionCreated());

		// The session was expired just above, so a new one and a check-in are needed before
		// claimScore works again.
		client.createSession(GoClientSessionTest.GAME_ID, 0, 0);
		client.checkin(4200, 7, 1.5);
		Activity failed = Robolectric.buildActivity(Activity.class).setup().get();
		client.claimScore(failed);
		webView = webViewOf(failed);
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", "x");
		// A load error shows an AlertDialog instead of finishing at once; the activity finishes
		// only after the positive button is clicked and the main looper runs what the click
		// posted.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertFalse(failed.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(failed.isFinishing());
	}

	@Test
	public void aSlowPageShowsTheErrorDialogOnlyPastTheClaimTimeout() throws Exception {
		// Moving startTime back fakes elapsed time. With 40000 ms elapsed, progress 10 brings no
		// dialog but progress 50 does; with 20000 ms elapsed, progress 50 brings none.
		client.startTime = new Date().getTime() - 40000;
		client.claimScore(game);
		WebView webView = webViewOf(game);
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 10);
		assertNull(ShadowAlertDialog.getLatestDialog());

		client.startTime = new Date().getTime() - 20000;
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
		assertNull(ShadowAlertDialog.getLatestDialog());

		client.startTime = new Date().getTime() - 40000;
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
	}
}
