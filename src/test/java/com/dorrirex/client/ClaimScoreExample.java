package com.dorrirex.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run under Robolectric as the README says: it plays the game's part
 * (session, check-in, claimScoreIntent) and Android's part of starting the IntentActivity that the
 * game asked for. Its name keeps it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ClaimScoreExample {

	@Test
	public void claimAScore() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		try {
			GoClient client = GoClientImpl.getInstance();

			// Each input can be overridden with a -D system property; the default game id is the
			// tests' id in lower case.
			String gameId = System.getProperty("gameId",
					"00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff");
			System.out.println("createSession: " + client.createSession(gameId, 0, 0));

			long score = Long.parseLong(System.getProperty("score", "4200"));
			int level = Integer.parseInt(System.getProperty("level", "7"));
			double multiplier = Double.parseDouble(System.getProperty("multiplier", "1.5"));
			client.checkin(score, level, multiplier);
			System.out.println("checkin: score " + score + ", level " + level + ", multiplier " + multiplier
					+ " accepted");

			client.claimScoreIntent(game);
			// Robolectric records started activities instead of launching them, so the intent is
			// read from the shadow and the activity is built from it below.
			Intent intent = shadowOf(game).getNextStartedActivity();
			System.out.println("claimScoreIntent started: " + intent.getComponent().getClassName());

			Activity claim = Robolectric.buildActivity(IntentActivity.class, intent).setup().get();
			ViewGroup content = claim.findViewById(android.R.id.content);
			System.out.println("claim page: " + shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
		} catch (GoClientException e) {
			System.out.println("GoClientException: " + e.getMessage());
		}
	}
}
