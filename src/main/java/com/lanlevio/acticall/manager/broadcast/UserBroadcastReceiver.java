package com.lanlevio.acticall.manager.broadcast;

import android.content.Context;

import com.lanlevio.acticall.manager.constants.BroadcastConstants;
import com.lanlevio.acticall.manager.network.WebRequestResponse;

/**
 * The default callbacks are empty, so a subclass overrides only the ones it needs.
 */
public class UserBroadcastReceiver extends WebRequestBroadcastReceiver {

    @Override
    protected void onReceiveWebRequestResponse(Context context, int service, WebRequestResponse response) {
        // Two services share this receiver: SERVICE_USER_RIGHT (6) and SERVICE_USER_INFORMATION
        // (5) each go to their own callback. Any other code is dropped.
        if (service == BroadcastConstants.SERVICE_USER_RIGHT) {
            onReceiveUserRight(context, response);
        } else if (service == BroadcastConstants.SERVICE_USER_INFORMATION) {
            onReceiveUserInformation(context, response);
        }
    }

    /**
     * The method is call when a user right message is received
     * @param context
     * @param response
     */

    public void onReceiveUserRight(Context context, WebRequestResponse response) {

    }

    /**
     * The method is call when a user information message is received
     * @param context
     * @param response
     */

    public void onReceiveUserInformation(Context context, WebRequestResponse response) {

    }

}
