/*
 * Base receiver for web request results. It accepts the ACTION_WEB_REQUEST_RESPONSE action, reads
 * the integer service id and the serialized WebRequestResponse from the intent extras, and passes
 * both to onReceiveWebRequestResponse. Each subclass implements that method and keeps only the
 * service ids it handles.
 */
package com.lanlevio.acticall.manager.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.constants.BroadcastConstants;
import com.lanlevio.acticall.manager.network.WebRequestResponse;

public abstract class WebRequestBroadcastReceiver extends BroadcastReceiver implements BroadcastConstants {

    public static IntentFilter getIntentFilter(Context context){
        IntentFilter intentFilter = new IntentFilter(ACTION_WEB_REQUEST_RESPONSE);
        // The app name string is added as a category, next to the response action.
        intentFilter.addCategory(context.getString(R.string.app_name));
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // The null test comes first, so an intent with no action is skipped instead of throwing.
        if (action != null && action.equals(ACTION_WEB_REQUEST_RESPONSE)) {

            Bundle bundle = intent.getExtras();

            // A missing service extra gives INVALID_SERVICE, so no subclass branch handles it.
            int service = intent.getIntExtra(ACTION_WEB_REQUEST_SERVICE, INVALID_SERVICE);
            // The response travels as a Serializable extra and is cast back here; if nothing was
            // stored under that key, the subclass receives null.
            WebRequestResponse webRequestResponse = (WebRequestResponse) bundle.getSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT);

            onReceiveWebRequestResponse(context, service, webRequestResponse);
        }
    }

    protected abstract void onReceiveWebRequestResponse(Context context, int service, WebRequestResponse response);
}
