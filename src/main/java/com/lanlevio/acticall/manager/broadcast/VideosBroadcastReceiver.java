/*
 * Routes web request response broadcasts tagged SERVICE_VIDEOS to onReceiveVideos, an empty hook
 * that a subclass overrides. A plain instance registered as is receives those responses and does
 * nothing with them.
 */
package com.lanlevio.acticall.manager.broadcast;

import android.content.Context;

import com.lanlevio.acticall.manager.constants.BroadcastConstants;
import com.lanlevio.acticall.manager.network.WebRequestResponse;

public class VideosBroadcastReceiver extends WebRequestBroadcastReceiver {

    @Override
    protected void onReceiveWebRequestResponse(Context context, int service, WebRequestResponse response) {
        // All other service ids reach the empty default branch and are ignored.
        switch (service) {
            case BroadcastConstants.SERVICE_VIDEOS:
                onReceiveVideos(context, response);
                break;

            default:
                break;
        }
    }

    /**
     * The method is call when a video message is received
     *
     * @param context
     * @param response
     */
    public void onReceiveVideos(Context context, WebRequestResponse response) {

    }
}
