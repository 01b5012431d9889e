/*
 * Narrows web request response broadcasts to SERVICE_AUTHENTIFICATION and hands them to
 * onReceiveAuthentificationToken. The class declares no abstract method, yet it must still be
 * subclassed before it can be registered.
 */
package com.lanlevio.acticall.manager.broadcast;

import android.content.Context;

import com.lanlevio.acticall.manager.constants.BroadcastConstants;
import com.lanlevio.acticall.manager.network.WebRequestResponse;

public abstract class AuthentificationBroadcastReceiver extends WebRequestBroadcastReceiver {

    @Override
    protected void onReceiveWebRequestResponse(Context context, int service, WebRequestResponse response) {
        // SERVICE_AUTHENTIFICATION_USER (2) does not match here, so only id 1 reaches the hook.
        if (service == BroadcastConstants.SERVICE_AUTHENTIFICATION) {
            onReceiveAuthentificationToken(context, response);
        }
    }

    /**
     * The method is call when a token message is received
     * @param context
     * @param response
     */
    public void onReceiveAuthentificationToken(Context context, WebRequestResponse response) {

    }
}
