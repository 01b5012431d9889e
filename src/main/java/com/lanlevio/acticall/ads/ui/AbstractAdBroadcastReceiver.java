/*
 * Base receiver that unpacks a web-service result broadcast and hands it to the subclass's onError
 * or onResponse, and provides toast helpers for showing errors. The error extra is checked first,
 * so an intent carrying both extras reaches only onError. An intent with neither extra is ignored.
 */
package com.lanlevio.acticall.ads.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lanlevio.acticall.ads.data.WebserviceError;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractAdBroadcastReceiver<T extends Serializable> extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("ERROR_RESPONSE")) {
            WebserviceError error = (WebserviceError) intent.getSerializableExtra("ERROR_RESPONSE");
            onError(error);
            // After the subclass callback, the error is shown as the text of its string resource,
            // a colon, and its message.
            showExceptionToast(context, error);
        } else if (intent.hasExtra("CONTENT_RESPONSE")) {
            T content = (T) intent.getSerializableExtra("CONTENT_RESPONSE");
            onResponse(content);
        }
    }

    abstract public void onError(WebserviceError error);

    abstract public void onResponse(T response);

    public void showExceptionToast(Context c, WebserviceError result) {
        try {
            Toast.makeText(c, c.getString(result.getResid()) + " : " + result.getMessage(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // the toast is optional, failures are ignored
        }

    }

    /**
     * Joins the map's values with newlines and no trailing newline, in the map's iteration order;
     * for example, values x and y give x, a newline, then y. An empty map shows an empty toast,
     * which is why the callers check isEmpty first.
     */
    public void showErrorToast(Context c, Map<String, String> result) {
        String errorstr = "";
        for (Iterator<String> iter = result.values().iterator(); iter.hasNext(); ) {
            String error = iter.next();
            errorstr += error;
            if (iter.hasNext())
                errorstr += "\n";
        }
        Toast.makeText(c, errorstr, Toast.LENGTH_LONG).show();
    }

}
