/*
 * Exchanges a login and password for a token. The GET carries both as parameters, and on success
 * the first element of the JSON array reply becomes the token. That token is stored, together with
 * the Set-Cookie header when it is non-empty, in the saved Authentification. Each outcome is
 * reported by one broadcast, and the raw reply text goes into the response message.
 */
package com.lanlevio.acticall.manager.webrequest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanlevio.LogUtils;
import com.lanlevio.acticall.manager.model.Authentification;
import com.lanlevio.acticall.manager.modelmanager.AuthentificationManager;
import com.lanlevio.acticall.manager.network.WebRequest;
import com.lanlevio.acticall.manager.network.WebRequestResponse;

import java.util.HashMap;

import org.json.JSONArray;

public class AuthentificationWebRequest extends BaseWebRequest {

	public static final String TAG = "AuthentificationWebRequest";

	private static final String sUrl = sBaseUrl + "GetToken";
	private final AuthentificationManager mManager;
	private String mLogin;	
	private String mPassword;	

	public AuthentificationWebRequest(Context context, Intent intent, AuthentificationManager manager, String login, String password) {
		super(context, intent);
		mManager = manager;
		mLogin = login;
		mPassword = password;
	}

	@Override
	public WebRequest getWebRequest() {
		HashMap<String, String> methodParameters = new HashMap<String, String>();
		methodParameters.put("login", mLogin);
		methodParameters.put("password", mPassword);

		WebRequest request = new WebRequest(sUrl, "GET");
		request.setGenerateCertificate(true);
		request.setMethodParameters(methodParameters);
		return request;
	}

	@Override
	public void onFailedWebRequest(WebRequest request) {
		WebRequestResponse authentificationRequestResponse = new WebRequestResponse();
		authentificationRequestResponse.setError("failed");

		Bundle bundle = new Bundle();
		bundle.putSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT, authentificationRequestResponse);
		sendBroadcast(bundle);

		LogUtils.LOGI(TAG, "auth FAILURE");
	}

	@Override
	public void onSuccessWebRequest(WebRequest request) {
		WebRequestResponse authentificationRequestResponse = new WebRequestResponse();
		try {
			// The raw body is stored as the message before parsing, so listeners still see it if
			// JSON parsing then fails.
			String result = new String(request.getResponseData(), sCharset);
			authentificationRequestResponse.setMessage(result);

			JSONArray resultJSONArray = new JSONArray(result);
			// An empty array saves nothing and still broadcasts without an error.
			if (resultJSONArray.length() > 0)
			{
				String token = resultJSONArray.getString(0);
				String cookie = request.getHeaderField("Set-Cookie");
				Log.e(TAG, "Auth token received");
				// An existing record is reused, so fields not set here keep their values; a new
				// one is made only when none is stored.
				Authentification authentification = mManager.find();
				if (authentification == null) {
					authentification = new Authentification();
				}

				authentification.setToken(token);

				// The cookie replaces the stored one only when the header is non-empty, so an
				// empty header keeps the previous cookie.
				if (!cookie.isEmpty()) {
					authentification.setCookie(cookie);
				}

				// Everything is deleted first, so the saved record does not sit beside older ones.
				mManager.deleteAll();
				mManager.saveAuthentification(authentification);
			}
		} catch (Exception e) {
			e.printStackTrace();
			authentificationRequestResponse.setError("error");
		} finally {
			// Runs on success and on exception, so every success callback produces one broadcast.
			Bundle bundle = new Bundle();
			bundle.putSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT, authentificationRequestResponse);
			sendBroadcast(bundle);
		}
	}

}
