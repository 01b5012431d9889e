package com.lanlevio.acticall.manager.broadcast;

import android.content.Context;

import com.lanlevio.acticall.manager.constants.BroadcastConstants;
import com.lanlevio.acticall.manager.network.WebRequestResponse;

/**
 * Forwards only SERVICE_PLANNING responses. onReceivePlanning has an empty default body, so a
 * subclass overrides it to act on them.
 */
public class PlanningBroadcastReceiver extends WebRequestBroadcastReceiver {

    @Override
    protected void onReceiveWebRequestResponse(Context context, int service, WebRequestResponse response) {
        if (service == BroadcastConstants.SERVICE_PLANNING) {
            onReceivePlanning(context, response);
        }
    }

    /**
     * The method is call when a planning message is received
     * @param context
     * @param response
     */

    public void onReceivePlanning(Context context, WebRequestResponse response) {

    }
}
