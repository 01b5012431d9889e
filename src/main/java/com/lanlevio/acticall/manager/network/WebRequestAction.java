/*
 * Base for listeners that start their own request in perform(). The progress callbacks default to
 * no-ops, and a helper turns a failed request into a user-facing message.
 */
package com.lanlevio.acticall.manager.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import javax.net.ssl.HttpsURLConnection;

public abstract class WebRequestAction implements WebRequest.WebRequestListener {
    public abstract void perform();

    @Override
    public void onUploadProgress(WebRequest webRequest, int progress) {
    }

    @Override
    public void onDownloadProgress(WebRequest webRequest, int progress) {
    }

    protected static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * AsyncWebRequest sets 408 for timeouts, unknown hosts and socket errors. Only in that case is
     * connectivity checked, to choose between the no-internet message and the generic one; every
     * other failure gets the generic message.
     */
    protected String codeErreurFailed(Context context, WebRequest webRequest) {
        if (webRequest.getResponseStatus() == HttpsURLConnection.HTTP_CLIENT_TIMEOUT) {
            return (!isNetworkAvailable(context)) ? "Internet indisponible" : "Connexion erreur";
        }

        return "Connexion erreur";
    }
}
