/*
 * A Runnable that builds and shows a dialog asking the player to return to the game.
 * GoClientImpl.returnToGameWithError posts it to the UI thread, and its OK button hands the same
 * client and activity to DialogClickListener.
 */
package com.dorrirex.client;

import android.app.Activity;
import android.app.AlertDialog;

class ErrorDialogRunner implements Runnable {

	final GoClientImpl impl;
	final Activity activity;
	
	ErrorDialogRunner(GoClientImpl impl, Activity activity) {

		this.impl = impl;
		this.activity = activity;
		
	}

	
    @Override
    public void run() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setMessage("An error occurred, please return to the game.");
        dialogBuilder.setPositiveButton("OK", new DialogClickListener(impl, activity));
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
