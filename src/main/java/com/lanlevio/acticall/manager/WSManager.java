/*
 * Builds the intents that web-service managers broadcast: each has one shared response action plus
 * the request code as an extra, so receivers can match responses to requests.
 */
package com.lanlevio.acticall.manager;

import android.content.Context;
import android.content.Intent;

import com.lanlevio.acticall.manager.constants.BroadcastConstants;

/**
 * Base pour tout manager de webservice
 */
public class WSManager implements BroadcastConstants {

    protected static Intent buildBroadcastIntent(Context context, int requestCode) {
        Intent intent = new Intent();
        intent.setAction(ACTION_WEB_REQUEST_RESPONSE);
        intent.putExtra(ACTION_WEB_REQUEST_SERVICE, requestCode);
        return intent;
    }
}
