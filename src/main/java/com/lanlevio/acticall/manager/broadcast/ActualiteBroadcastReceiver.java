/*
 * Receives web request response broadcasts and passes on only those tagged SERVICE_ACTUALITE to
 * onReceiveActualites, an empty hook that a subclass overrides to read the response.
 */
package com.lanlevio.acticall.manager.broadcast;

import android.content.Context;

import com.lanlevio.acticall.manager.constants.BroadcastConstants;
import com.lanlevio.acticall.manager.network.WebRequestResponse;

public class ActualiteBroadcastReceiver extends WebRequestBroadcastReceiver {

    @Override
    protected void onReceiveWebRequestResponse(Context context, int service, WebRequestResponse response) {
        // Any other service id, including INVALID_SERVICE, falls to the empty default branch and
        // is dropped.
        switch (service) {
            case BroadcastConstants.SERVICE_ACTUALITE:
                onReceiveActualites(context, response);
                break;

            default:
                break;
        }
    }

    /**
     * The method is call when a actualities message is received
     * @param context
     * @param response
     */
    public void onReceiveActualites(Context context, WebRequestResponse response) {

    }
}
