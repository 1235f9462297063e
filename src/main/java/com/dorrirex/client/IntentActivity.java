/*
 * A full-screen activity started by claimScoreIntent. It shows an empty layout, then asks the
 * client singleton to replace it with the claim WebView. If claiming throws, it finishes at once,
 * so the player returns to the previous activity.
 */
package com.dorrirex.client;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class IntentActivity extends Activity {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.d("IntentActivity", "intent activity started");

		// Window features are requested before super.onCreate and before any content view is set,
		// since Android rejects them after content exists.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		LinearLayout linearLayout = new LinearLayout(getBaseContext());
		setContentView(linearLayout);

		try {
			GoClientImpl.getInstance().claimScore(this);
			Log.d("Implementation", "score claimed");
		} catch (GoClientException e) {
			finish();
		}

	}
}
