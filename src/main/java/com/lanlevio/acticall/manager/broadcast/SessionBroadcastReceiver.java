package com.lanlevio.acticall.manager.broadcast;

import android.content.Context;

import com.lanlevio.acticall.manager.constants.BroadcastConstants;
import com.lanlevio.acticall.manager.network.WebRequestResponse;

/**
 * Forwards only SERVICE_CHECK_SESSION responses to onReceiveSessionCheck. The class is abstract,
 * so it is registered through a subclass that overrides that callback.
 */
public abstract class SessionBroadcastReceiver extends WebRequestBroadcastReceiver {

    @Override
    protected void onReceiveWebRequestResponse(Context context, int service, WebRequestResponse response) {
        if (service == BroadcastConstants.SERVICE_CHECK_SESSION) {
            onReceiveSessionCheck(context, response);
        }
    }

    /**
     * The method is call when a session check message is received
     * @param context
     * @param response
     */
    public void onReceiveSessionCheck(Context context, WebRequestResponse response) {

    }
}
