/*
 * Listens for the synchronization action and calls the subclass's onReceiveSynchronizationService
 * when it arrives. getIntentFilter builds the filter used to register it, adding the app name
 * string as a category alongside the action.
 */
package com.lanlevio.acticall.manager.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.constants.BroadcastConstants;

public abstract class SynchronizationBroadcastReceiver
        extends BroadcastReceiver implements BroadcastConstants {

    public static IntentFilter getIntentFilter(Context context) {
        IntentFilter intentFilter = new IntentFilter(SYNCHRONIZATION_ACTION);
        intentFilter.addCategory(context.getString(R.string.app_name));
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The action test keeps any other intent delivered to this receiver from starting a
        // synchronization.
        if (action.equals(SYNCHRONIZATION_ACTION)) {
            onReceiveSynchronizationService(context);
        }
    }

    /**
     * The method must be override to start synchronization
     * @param context
     */
    protected abstract void onReceiveSynchronizationService(Context context);
}
