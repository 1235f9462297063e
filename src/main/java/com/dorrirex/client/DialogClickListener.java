/*
 * Dialog click handler that sends the user back to the game through the owning client, whatever
 * button was pressed.
 */
package com.dorrirex.client;

import android.app.Activity;
import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {
    final GoClientImpl owner;
    private final Activity activity;

    public DialogClickListener(final GoClientImpl owner, final Activity activity) {
        this.owner=owner;
        this.activity=activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        owner.returnToGame(activity);
    }
}
