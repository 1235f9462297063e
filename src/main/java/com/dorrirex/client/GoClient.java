/*
 * Public contract of the score client: create a session, check scores in against it, then claim
 * the last accepted score by URL, by in-activity WebView or through a launched activity.
 */
package com.dorrirex.client;

import android.app.Activity;

public interface GoClient {

	void claimScoreIntent(Activity activity) throws GoClientException;
	
	boolean createSession(String uniqueGameId, int checkinTimeout,
			int claimScoreTimeout) throws GoClientException;

	boolean sessionCreated() ;

	void expireSession() ;

	void checkin(long score, int level, double multiplier)
			throws GoClientException;

	String claimScoreUrl() throws GoClientException;

	void claimScore(Activity activity) throws GoClientException;

}
