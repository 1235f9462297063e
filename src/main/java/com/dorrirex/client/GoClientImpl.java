/*
 * A singleton score client that gets a session over HTTP, checks scores in against it and claims
 * the last one through a WebView. createSession posts the game id, turns the first entry of the
 * returned JSON array into a MessageBuffer with SessionParser and marks it valid. checkin encrypts
 * a score with that session, posts it and remembers it on success. claimScoreUrl encrypts the
 * remembered score and level into a query string, and claimScore loads that URL in a WebView
 * watched by ClaimChromeClient. Endpoint URLs and form field names come from decodeString, and
 * every method that touches session or score state locks the instance.
 */
package com.dorrirex.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;

public final class GoClientImpl implements GoClient {

	/**
	 * This table is read only through decodeString, which walks it from the start. This class uses
	 * indices 6, 7, 8, 10, 11 and 12.
	 */
	private static final byte[] encodedStrings = new byte[] { 21, -44, -39, 17,
			-29, -57, -75, 1, 61, -125, -36, -103, 49, 73, 84, -87, -14, 85, 47,
			-19, -91, -25, 75, 99, -3, 119, 61, 12, 37, 127, -80, -92, 103,
			95, -56, -99, 74, -22, 17, 17, 34, 52, 82, -32, -109, -117, -121,
			-27, -20, -64, 22, -35, 24, 125, 83, 61, -57, -12, 9, 18, 100, -71,
			-9, -110, -47, -65, 29, 50, -101, 32, -16, 56, -116, 9, 9, -12, -4,
			115, 8, -40, 5, 72, 93, 2, -18, -49, -114, 120, 30, 28, 102, -120,
			-73, 76, 78, -19, -2, -43, 22, 80, -123, -1, 87, 96, 45, -34, 33, 9,
			-77, -31, 17, -109, -49, -9, 72, -104, -12, 19, -116, 89, -125,
			-124, 107, 37, 53, 111, -82, -126, 112, 124, -113, 32, 22, -103,
			63, -44, -113, 27, 94, 8, 32, -113, -23, 1, -109, 105, -20, 52,
			106, 125, -112, 101, -18, 14, -97, -93, 104, -19, 63, -33, -8, -101,
			-107, 58, 93, 9, 38, 97, -13, 43, -71, -116, 10, -3, 81, -76, -113,
			123, 83, -128, 19, -110, 21, -105, 89, -51, 78, -105, 40, -87, 115,
			-84, 55, -69, 32, -65, 56, -79, 52, -71, 58, -68, 54, -65, 97, -83,
			34, -95, 100, -83, 38, -25, 32, -89, 40, -95, 16, -89, 50, -77, 86,
			-47, 83, -109, 88, -56, 92, -39, 67, -45, 102, -47, 64, -63, 88,
			-33, 65, -105, 69, -40, 95, -38, 90, -110, 8, -119, 82, -45, 84,
			-116, 81, -52, 126, -25, 122, -13, 124, -5, 116, -15, 121, -15, 122,
			-70, 112, -3, 124, -65, 104, -31, 34, -21, 106, -25, 108, -37, 98,
			-11, 118, -19, 108, -20, 46, -29, -105, 27, -98, 23, -110, 20, -86,
			27, -104, 4, -112, 92, -101, 6, -123, 0, -100, 84, -62, 67, -100,
			29, -98, 70, -105, 10, -124, 29, -124, 13, -122, 1, -78, 55, -77,
			59, -76, 116, -70, 55, -70, 121, -78, 59, -4, 32, -76, 35, -70, 34,
			-71, 63, -26, 34, -67, 60, -73, 53, -1, 107, -20, 53, -74, 55, -111,
			78, -47, 93, -62, 93, -42, 95, -42, 91, -36, 90, -44, 93, -97, 83,
			-64, 67, -126, 75, -60, 5, -37, 77, -45, 83, -41, 74, -9, 77, -26,
			65, -14, 123, -104, 127, -9, 123, -16, 117, -110, 101, -10, 123,
			-31, 119, -105, 119, -18, 99, -24, 69, -17, 37, -31, 124, -13, 118,
			-10, 62, -84, 45, -10, 119, 8, -48, 13, -112, 26, -125, 30, -105,
			16, -105, 24, -99, 29, -107, 30, -34, 12, -127, 0, -61, 12, -123,
			70, -101, 2, -107, 22, -115, 12, -116, 36, -104, 47, -73, 47, -71,
			63, -9, -77, -61, -122, -60, 112, -40, 2, -115, -65, 123, -61, 61,
			124, -29, 40, -46, -57, 77, -35, 74, -120, -72, -83, 77, -33, 103,
			-23, -2, -17, -48, 48, -98, -88, 39, 36, -68, 81, -19, 72, 60, 112,
			75, 101, 12, -67, -82, 22, -4, 48, 17, -125, 83, -98, 3, -108, -128,
			-42, -73, 99, -39, 39, -79, -11, 50, 106, 58, -1, -128, -66, -17,
			28, -79, 77, -57, 10, 18, 111, -22, -56, 48 };

	/**
	 * Created lazily by getInstance under the class lock and kept for the life of the process.
	 */
	private static GoClientImpl instance = null;

	/**
	 * Set by createSession and cleared by expireSession together with sessionValid. postCheckin
	 * and claimScoreUrl refuse to run while it is null.
	 */
	private MessageBuffer session = null;

	private boolean sessionValid = false;

	/**
	 * Used as both the connect timeout and the socket timeout for the session and score requests.
	 * A non-zero checkInTimeout passed to createSession replaces it.
	 */
	private int timeoutMillis = 10000;

	/**
	 * Package-visible because ClaimChromeClient compares elapsed load time against it. A non-zero
	 * claimScoreTimeout passed to createSession replaces it.
	 */
	int claimTimeoutMillis = 60000;

	private String gameId = null;

	/**
	 * Together with lastLevel and lastMultiplier, this stays null until a checkin posts
	 * successfully, and claimScoreUrl needs all three to be set.
	 */
	private Long lastScore = null;

	private Integer lastLevel = null;

	private Double lastMultiplier = null;

	/**
	 * Read by ClaimChromeClient to measure load time. claimScore resets it just before loading, so
	 * the timeout counts from that load rather than from construction.
	 */
	long startTime = (new Date()).getTime();

	private final SessionParser sessionParser = new SessionParser();
	
	/**
	 * The two encryptor fields throw GoClientException from their constructors, which is why the
	 * private constructor and getInstance declare it.
	 */
	private final ScoreEncryptor scoreEncoder = new ScoreEncryptor();
	
	private final SessionEncryptor claimEncoder = new SessionEncryptor();
	
	final String decodeString(int index) {
		try {
			// A new transformer per call means each lookup starts from the same state and walks
			// the table from entry 0.
			ByteTransformer byteTransformer = new ByteTransformer(this);

			int stringIndex = 0;
			int decodeIndex = 0;
			// Each entry draws one length byte and then textLength text bytes from
			// byteTransformer, whether or not it is the wanted entry. Entry n is therefore
			// unmasked with whatever follows the draws for the n entries before it.
			while (decodeIndex < encodedStrings.length) {
				// each entry is a key-masked length byte followed by the masked text
				byte[] lengthKey = new byte[1];
				byteTransformer.transform(lengthKey);
				byte encodedLength = encodedStrings[decodeIndex];
				int textLength = lengthKey[0] ^ encodedLength;
				decodeIndex++;

				byte[] textKey = new byte[textLength];
				byteTransformer.transform(textKey);
				// For index 2, entries 0 and 1 are only skipped over, using their lengths, and
				// entry 2 is copied and XORed byte by byte.
				if (stringIndex == index) {
					byte[] textBuffer = Arrays.copyOfRange(encodedStrings,
							decodeIndex, decodeIndex + textLength);
					for (int i = 0; i < textBuffer.length; i++)
						textBuffer[i] ^= textKey[i];

					return new String(textBuffer, "US-ASCII");
				}

				decodeIndex += textLength;
				stringIndex++;
			}

		} catch (UnsupportedEncodingException e) {
		}
		// Reached when index lies past the last entry or US-ASCII decoding is unsupported, so
		// callers may get null.
		return null;

	}

	/**
	 * decodeString(index) with the scheme, host and port of the server that the system property
	 * com.dorrirex.client.server names, when it is set; the path stays.
	 */
	final String serverUrl(int index) {
		String url = decodeString(index);
		String server = System.getProperty("com.dorrirex.client.server");
		if (server == null)
			return url;
		// Searching from just after "//" skips the scheme separator, so the first later slash
		// starts the path. If "//" is at position 5, the search begins at 7. With no path, the
		// server value is returned alone.
		int path = url.indexOf('/', url.indexOf("//") + 2);
		return server + (path < 0 ? "" : url.substring(path));
	}

	/**
	 * Posts the game id as a form field to the session endpoint and returns the raw response body.
	 * Lines are joined without separators, and the method returns null when the body is empty.
	 */
	private final synchronized String requestSession(String uniqueGameId)
			throws GoClientException {

		StringBuilder result = new StringBuilder();
		HttpEntity httpEntity;
		BufferedReader bufferedReader;
		InputStream instream;

		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutMillis);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutMillis);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		Log.d("Implementation", "Read new session from URL: " + serverUrl(6));

		HttpPost httpPost = new HttpPost(serverUrl(6));

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		// The form field name comes from decodeString(12), and the endpoint from serverUrl(6).
		nameValuePairs.add(new BasicNameValuePair(decodeString(12), uniqueGameId));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httpPost);

			int statusCode = response.getStatusLine().getStatusCode();
			Log.d("Implementation", "Status: " + statusCode + " from URL: "
					+ serverUrl(6));

			// This GoClientException is not one of the caught IOException types, so it leaves the
			// method unchanged. The finally block still shuts the client down.
			if (statusCode != 200)
				throw new GoClientException("Http error: " + statusCode);

			httpEntity = response.getEntity();

			instream = httpEntity.getContent();
			bufferedReader = new BufferedReader(new InputStreamReader(
					instream));

			String line;
			while ((line = bufferedReader.readLine()) != null)
				result.append(line);

		} catch (ClientProtocolException e) {
			Log.d("Implementation", "createSessionOnNetwork ", e);
			throw new GoClientException(
					"create session failed, http error communicating with server");
		} catch (IOException e) {
			Log.d("Implementation", "createSessionOnNetwork ", e);
			throw new GoClientException(
					"create session failed, communication error with server");
		} finally {
			// Each request builds its own DefaultHttpClient, so its connection manager is closed
			// here on success and on failure alike.
			httpClient.getConnectionManager().shutdown();
		}

		String content = result.toString();
		if (content == null || content.length() == 0)
			return null;
		
		return content;
	}

	/**
	 * Private so that getInstance is the only way to get a client.
	 */
	private GoClientImpl() throws GoClientException {

		super();

	}

	/**
	 * Closes the activity only if it is not already finishing, so repeated calls just log.
	 */
	synchronized void returnToGame(Activity returnActivity) {

		if (!returnActivity.isFinishing()) {
			returnActivity.finish();
			Log.d("Implementation", "returnToGame finished " + returnActivity);
		} else {
			Log.d("Implementation",
					"returnToGame activity finishing or finished");
		}

	}

	/**
	 * Requires an existing session. It encrypts the score with ScoreEncryptor, then posts it.
	 * Encryption errors become a generic GoClientException after their message is logged, while
	 * HTTP errors from postScore pass through as they are.
	 */
	private final synchronized void postCheckin(String gameId,
			long score, int level, double multiplier) throws GoClientException {

		if (session == null)
			throw new GoClientException(
					"no session exists, call createSession");

		try {

			String encryptedScore = scoreEncoder.encryptScore(session, gameId, score, level, multiplier);
			postScore(encryptedScore);
			
		} catch (ClientException e) {
			Log.d("Implementation", e.getMessage());
			throw new GoClientException("Score checkin failed");
		}

	}

	/**
	 * Callers such as ClaimChromeClient's progress callback may not be on the UI thread, so the
	 * dialog is posted through runOnUiThread rather than shown directly.
	 */
	synchronized void returnToGameWithError(Activity returnActivity) {
		Log.d("Implementation", "returnToGameWithError ");

		Runnable dialog = new ErrorDialogRunner(this, returnActivity);
		returnActivity.runOnUiThread(dialog);

	}



	/**
	 * Sends the encrypted score as form field decodeString(11) to serverUrl(7). Only status 201
	 * counts as accepted, and every other status or I/O failure becomes a GoClientException.
	 */
	private final synchronized void postScore(final String score)
			throws GoClientException {

		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutMillis);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutMillis);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		Log.d("Implementation", "Post score to URL : " + serverUrl(7));

		HttpPost httpPost = new HttpPost(serverUrl(7));

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair(decodeString(11), score));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httpPost);

			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode != 201)
				throw new GoClientException(
						"score checkin Http status code NOT 201, status code: "
								+ statusCode);

		} catch (ClientProtocolException e) {
			Log.d("Implementation", "postScoreToNetwork ", e);
			throw new GoClientException(
					"score checkin failed, http error communicating with server");
		} catch (UnsupportedEncodingException e) {
			Log.d("Implementation", "postScoreToNetwork ", e);
			throw new GoClientException(
					"score checkin failed, Url form encoding not supported");
		} catch (IOException e) {
			Log.d("Implementation", "postScoreToNetwork ", e);
			throw new GoClientException(
					"score checkin failed, communication error with server");

		} finally {
			httpClient.getConnectionManager().shutdown();
		}

	}

	/**
	 * A lazy singleton guarded by the class lock. Construction failures are logged, and any
	 * non-GoClientException is wrapped in one.
	 */
	public static synchronized GoClientImpl getInstance()
			throws GoClientException {
		try {

			if (instance == null)
				instance = new GoClientImpl();
			return instance;
		} catch (GoClientException e) {
			Log.d("Implementation", e.getMessage());
			throw e;
		} catch (Exception e) {
			Log.d("Implementation", e.getMessage());
			throw new GoClientException(e);
		}
	}

	/**
	 * Posts the score for the game id stored by createSession, so createSession must have
	 * succeeded first.
	 */
	public final synchronized void checkin(long score, int level, double multiplier)
			throws GoClientException {

		try {

			postCheckin(gameId, score, level, multiplier);

			// The last values are stored only after postScore saw 201, so claimScoreUrl can only
			// claim a score the server accepted.
			this.lastScore = score;
			this.lastLevel = level;
			this.lastMultiplier = multiplier;
		} catch (GoClientException e) {
			Log.d("Implementation", "checkin - ", e);
			throw e;
		} catch (Exception e) {
			Log.d("Implementation", "checkin - ", e);
			throw new GoClientException(e);
		}

	}

	/**
	 * Builds the claim URL first, so a missing session or score throws before any WebView is
	 * created. It then replaces the activity's content with a JavaScript-enabled WebView loading
	 * that URL.
	 */
	public final synchronized void claimScore(Activity returnActivity)
			throws GoClientException {

		
		try {
			String claimScoreUrl = claimScoreUrl();

			WebView webview = new WebView(returnActivity);

			// ClaimChromeClient enforces claimTimeoutMillis against startTime, and WebPageClient
			// receives the same client and activity.
			webview.setWebChromeClient(new ClaimChromeClient(this, webview, returnActivity));
			webview.setBackgroundColor(Color.rgb(3, 106, 178));
			webview.getSettings().setJavaScriptEnabled(true);

			webview.setWebViewClient(new WebPageClient(this, returnActivity));

			startTime = (new Date()).getTime();
			webview.loadUrl(claimScoreUrl);
			returnActivity.setContentView(webview);

		} catch (GoClientException e) {
			Log.d("Implementation", "claimScore - ", e);
			throw e;
		} catch (Exception e) {
			Log.d("Implementation", "claimScore - ", e);
			throw new GoClientException(e);
		}

		
	}

	@Override
	public void claimScoreIntent(Activity activity) throws GoClientException {
		// IntentActivity calls claimScore on the singleton itself, so the session and last score
		// must already be in place when this is called.
		Intent intent = new Intent(activity.getBaseContext(),
				IntentActivity.class);

		activity.startActivity(intent);
		Log.d("Implementation", "intent started");
	}

	/**
	 * Builds the claim URL as serverUrl(8) followed by a query parameter named decodeString(10),
	 * whose value is the encrypted last score and level. Any failure is logged and rethrown as
	 * GoClientException.
	 */
	public final synchronized String claimScoreUrl() throws GoClientException {

		String claimScoreUrl = null;

		try {
			if (session == null)
				throw new GoClientException(
						"no session exists, call createSession");

			// lastMultiplier must also be set, even though the claim encodes only score and level.
			if (gameId == null || this.lastScore == null || this.lastLevel == null || this.lastMultiplier == null)
				throw new GoClientException("No score submitted yet");

			try {

				 String encryptedClaim = claimEncoder.encryptClaim(
					session, gameId,
					this.lastScore, this.lastLevel);
				 
				claimScoreUrl = serverUrl(8) + "?"
						+ decodeString(10) + "=" + encryptedClaim;

			} catch (ClientException e) {
				throw new GoClientException("problem encoding score claim", e);
			}

		} catch (GoClientException e) {
			Log.d("Implementation", "claimScoreUrl - ", e);
			throw e;
		} catch (Exception e) {
			Log.d("Implementation", "claimScoreUrl - ", e);
			throw new GoClientException(e);
		}
		return claimScoreUrl;
	}

	/**
	 * Returns true if a session exists or was just created, and false when the server's first
	 * array entry is null. A zero timeout keeps the current value, so the defaults are 10000 ms
	 * and 60000 ms.
	 */
	public final synchronized boolean createSession(String uniqueGameId, int checkInTimeout,
			int claimScoreTimeout) throws GoClientException {

		boolean result = true;

		try {

			if (checkInTimeout != 0)
				timeoutMillis = checkInTimeout;

			if (claimScoreTimeout != 0)
				claimTimeoutMillis = claimScoreTimeout;

			// A valid existing session is reused without any request, and then gameId keeps its
			// earlier value even if uniqueGameId differs.
			if (session == null || sessionValid == false) {

				Log.d("Implementation",
						"createSession - No existing session, try to get one");

				try {

					String content = requestSession(uniqueGameId);
					Log.d("Implementation", "createSession - content received");

					// The body must be a JSON array whose first element is the hex session slug.
					// Malformed JSON becomes GoClientException.
					JSONArray jsonArray = new JSONArray(content);

					if (!jsonArray.isNull(0)) {
						Log.d("Implementation",
								"createSession - jsonArray zero is not NULL");
						String sessionSlug = jsonArray.getString(0);

						Log.d("Implementation",
								"createSession - sessionSlug received");

						// NoSuchAlgorithmException comes from the SHA-256 digest in parseSession.
						session = sessionParser.parseSession(sessionSlug);

						gameId = uniqueGameId;
						sessionValid = true;

					} else {
						Log.d("Implementation",
								"Could not create session, jsonArray zero is NULL");
						result = false;

					}

				} catch (NoSuchAlgorithmException e) {
					throw new GoClientException(
							"Could not create session, encryption not supported");

				} catch (JSONException e) {
					throw new GoClientException(
							"Could not create session, invalid info from server");

				}
			}
		} catch (GoClientException e) {
			Log.d("Implementation", e.toString());
			throw e;
		} catch (Exception e) {
			Log.d("Implementation", e.toString());
			throw new GoClientException(e);

		}
		return result;
	}

	/**
	 * The last score fields survive this call, but claimScoreUrl still fails until createSession
	 * builds a new session.
	 */
	public synchronized void expireSession() {
		sessionValid = false;
		session = null;
	}

	public final synchronized boolean sessionCreated() {
		return sessionValid;
	}
}
