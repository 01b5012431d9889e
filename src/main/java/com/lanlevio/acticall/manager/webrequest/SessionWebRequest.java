/*
 * Checks whether the saved token is still valid. The GET sends the token, and the first element of
 * the JSON array reply is compared with "true" to set the valid flag of a SessionRequestResponse.
 * HTTP failure broadcasts a plain WebRequestResponse, while success and exceptions broadcast a
 * SessionRequestResponse, so receivers get different types depending on the outcome.
 */
package com.lanlevio.acticall.manager.webrequest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanlevio.acticall.manager.model.Authentification;
import com.lanlevio.acticall.manager.network.WebRequest;
import com.lanlevio.acticall.manager.network.WebRequestResponse;
import com.lanlevio.acticall.manager.webresponse.SessionRequestResponse;

import java.util.HashMap;

import org.json.JSONArray;

public class SessionWebRequest extends BaseWebRequest {
	private static final String sUrl = sBaseUrl + "GetControlToken";
	private Authentification mAuthentification;

	public SessionWebRequest(Context context, Intent intent, Authentification authentification) {
		super(context, intent);
		mAuthentification = authentification;
	}

	@Override
	public WebRequest getWebRequest() {
		HashMap<String, String> methodParameters = new HashMap<String, String>();
		methodParameters.put("token", mAuthentification.getToken());

		WebRequest request = new WebRequest(sUrl, "GET");
		request.setGenerateCertificate(true);
		request.setMethodParameters(methodParameters);
		return request;
	}

	@Override
	public void onFailedWebRequest(WebRequest request) {
		WebRequestResponse sessionRequestResponse = new WebRequestResponse();
		sessionRequestResponse.setError("Error " + request.getResponseStatus() + ": SessionWebRequest");

		Bundle bundle = new Bundle();
		bundle.putSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT, sessionRequestResponse);
		sendBroadcast(bundle);	
	}

	@Override
	public void onSuccessWebRequest(WebRequest request) {
		// Created before the try, so the finally broadcast has an object even when reading the
		// body throws.
		SessionRequestResponse sessionRequestResponse = new SessionRequestResponse();
		try {
			String result = new String(request.getResponseData(), sCharset);

			JSONArray resultJSONArray = new JSONArray(result);
			// An empty array leaves valid unset and sets no error.
			if (resultJSONArray.length() > 0)
			{
				String valid = resultJSONArray.getString(0);

				// Exact, case-sensitive match: "true" is valid, while "TRUE" or "1" are not.
				sessionRequestResponse.setValid("true".equals(valid));
			}
		} catch (Exception e) {
			Log.e(SessionWebRequest.class.getSimpleName(), String.valueOf(e.getMessage()));
			sessionRequestResponse.setError("Exception SessionWebRequest");
		} finally {
			Bundle bundle = new Bundle();
			bundle.putSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT, sessionRequestResponse);
			sendBroadcast(bundle);
		}
	}
}
