// Plain stand-in for the Google Play services library's GooglePlayServicesUtil (com.google.android.gms.common),
// not the real library. It holds only the members this app calls and always answers that the services
// are there, so the caller goes on.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services : " + errorCode)
                .create();
    }
}
