/*
 * Base for the app's JSON web-service calls. Each subclass builds a Volley request in
 * createRequest, passing itself as both listener and error listener, so the outcome comes back
 * here. A reply goes through parseJson and is broadcast under CONTENT_RESPONSE. A parse failure or
 * a Volley error is broadcast as a WebserviceError under ERROR_RESPONSE. In both cases the
 * broadcast uses the Intent that the service enum creates.
 */
package com.lanlevio.acticall.ads.data.request;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lanlevio.LogUtils;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.ads.data.WebserviceError;
import com.lanlevio.acticall.ads.ui.AdFragment;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.ui.activities.LoginActivity;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class AbstractWebRequest<T extends Serializable> implements
		Response.ErrorListener, Response.Listener<JSONObject> {
	private final String TAG = LogUtils.makeLogTag(AbstractWebRequest.class);
	protected final Context mContext;
	protected final AdsConstants.WebService service;

	public AbstractWebRequest(final Context context, final AdsConstants.WebService service) {
		this.mContext = context;
		this.service = service;
	}

	protected void sendBroadcast(final Bundle data) {
		final Intent intent = service.createIntent();
		intent.putExtras(data);
		// With a null context nothing is sent, so the result is dropped without notice.
		if (mContext != null && intent != null) {
			mContext.sendBroadcast(intent);
		}
	}

	public abstract Request<?> createRequest() throws AuthFailureError;

	protected abstract T parseJson(JSONObject json) throws Exception;

	@Override
	public final void onResponse(JSONObject response) {
		LogUtils.LOGD("AbstractWebRequest", "> response : "
				+ response.toString());
		try {
			// Any exception from parseJson, such as a missing JSON key or an unparsable date, is
			// caught below and reported as an error instead of content.
			T data = parseJson(response);
			// CONTENT_RESPONSE
			Bundle bundle = new Bundle();
			bundle.putSerializable("CONTENT_RESPONSE", data);
			sendBroadcast(bundle);
		} catch (Exception ex) {
			// A JSONException or ParseException matches none of the Volley error types, so
			// getErrorMessage maps it to R.string.error_unknown.
			LogUtils.LOGE(TAG, ex.getMessage(), ex);
			// ERROR_RESPONSE
			Bundle bundle = new Bundle();
			bundle.putSerializable("ERROR_RESPONSE", new WebserviceError(
					getErrorMessage(ex), ex.getMessage()));
			sendBroadcast(bundle);
		}
	}

	/**
	 * Picks a string resource id from the Volley error subclass. Any other exception gives
	 * error_unknown.
	 */
	private int getErrorMessage(Exception error) {
		if (error instanceof AuthFailureError) {
			return R.string.error_auth;
		} else if (error instanceof NetworkError) {
			return R.string.error_network;
		} else if (error instanceof ServerError) {
			return R.string.error_server;
		} else if (error instanceof TimeoutError) {
			return R.string.error_timeout;
		} else {
			return R.string.error_unknown;
		}
	}

	/**
	 * Logs the user out first and then opens LoginActivity. FLAG_ACTIVITY_CLEAR_TOP closes any
	 * activities above an existing login screen in the task instead of stacking a new one on top.
	 */
	public void AskForReconnexion() {

		DataManager.getInstance(mContext).getUserManager().logout();
		Intent intent = new Intent(mContext, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(intent);
	}

	/**
	 * A failure without an HTTP response, such as a timeout or no network, is broadcast with its
	 * message resource. A 401 triggers reconnection and then broadcasts an empty bundle. A 403
	 * reports AdFragment.SHOW_CGU instead of a message resource.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		// networkResponse is set only when the server answered, so the status-code switch runs
		// only for HTTP replies.
		NetworkResponse response = error.networkResponse;
		Bundle bundle = new Bundle();

		if (response != null) {
			switch (response.statusCode) {
			case 403:
				LogUtils.LOGI("AbstractWebRequest", "ERROR 403");
				bundle.putSerializable("ERROR_RESPONSE", new WebserviceError(AdFragment.SHOW_CGU,
						error.getMessage()));
				break;
			case 401:
				LogUtils.LOGI("AbstractWebRequest", "ERROR 401");
				AskForReconnexion();
				break;

			// Any other status, for example 404 or 500, falls back to the same error-type mapping
			// used for failures without a response.
			default: // Autres StatusCodes
				LogUtils.LOGI("AbstractWebRequest",
						"StatusCode inconnu : statusCode ="
								+ response.statusCode);
				// ERROR_RESPONSE
				bundle.putSerializable("ERROR_RESPONSE", new WebserviceError(
						getErrorMessage(error), error.getMessage()));
				break;
			}
		} else {
			bundle.putSerializable("ERROR_RESPONSE", new WebserviceError(
					getErrorMessage(error), error.getMessage()));
		}
		// Every branch, including 401, reaches this single broadcast.
		sendBroadcast(bundle);

	}
}
