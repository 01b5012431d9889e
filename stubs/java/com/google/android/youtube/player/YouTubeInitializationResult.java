// Plain stand-in for the YouTube Android Player API's YouTubeInitializationResult
// (com.google.android.youtube.player), not the real library. It holds only the members this app calls;
// the stand-in player never fails, so no result is ever made.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    ;

    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(toString())
                .create();
    }
}
