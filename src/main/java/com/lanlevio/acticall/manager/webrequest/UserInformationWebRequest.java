/*
 * Fetches the employee record for a token and saves it as a User. The first element of the JSON
 * array reply is a pipe-separated line whose five fields go to setId, setCivilite, setNom,
 * setPrenom and setFonction in that order. Only a line of exactly five fields is saved, but the
 * raw line is put in the response message either way. One broadcast reports every outcome.
 */
package com.lanlevio.acticall.manager.webrequest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanlevio.acticall.manager.model.User;
import com.lanlevio.acticall.manager.modelmanager.UserManager;
import com.lanlevio.acticall.manager.network.WebRequest;
import com.lanlevio.acticall.manager.network.WebRequestResponse;

import java.util.HashMap;

import org.json.JSONArray;

public class UserInformationWebRequest extends BaseWebRequest {

	public static final String TAG = "UserInformationWebRequest";

	private static final String sUrl = sBaseUrl + "GetEmployeeInfo";
	private UserManager mManager;
	private String mToken;

	public UserInformationWebRequest(Context context, Intent intent, String token, UserManager manager) {
		super(context, intent);
		mManager = manager;
		mToken = token;
	}

	@Override
	public WebRequest getWebRequest() {
		HashMap<String, String> methodParameters = new HashMap<String, String>();
		methodParameters.put("token", mToken);

		WebRequest request = new WebRequest(sUrl, "GET");
		request.setGenerateCertificate(true);
		request.setMethodParameters(methodParameters);
		return request;
	}

	@Override
	public void onFailedWebRequest(WebRequest request) {
		WebRequestResponse userInformationRequestResponse = new WebRequestResponse();
		userInformationRequestResponse.setError("User WebRequest failed");

		Bundle bundle = new Bundle();
		bundle.putSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT, userInformationRequestResponse);
		sendBroadcast(bundle);
	}

	@Override
	public void onSuccessWebRequest(WebRequest request) {
		WebRequestResponse userInformationRequestResponse = new WebRequestResponse();
		try {
			String result = new String(request.getResponseData(), sCharset);
			Log.e(TAG, "RESULT = " + result);
			JSONArray resultArray = new JSONArray(result);
			if (resultArray.length() > 0) {
				String rawUserInfo = resultArray.getString(0);
				// The -1 limit keeps trailing empty fields, so "7|a|b|c|" still counts five
				// fields, with an empty last one.
				String splited[] = rawUserInfo.split("\\|", -1);
				// Any other field count skips the save without setting an error; the message still
				// carries the raw line.
				if (splited.length == 5) {
					User user = new User();
					// A non-numeric id throws, which skips both the save and the message and sets
					// the error.
					user.setId(Integer.parseInt(splited[0]));
					user.setCivilite(splited[1]);
					user.setNom(splited[2]);
					user.setPrenom(splited[3]);
					user.setFonction(splited[4]);
					mManager.saveUser(user);
				}
				userInformationRequestResponse.setMessage(rawUserInfo);
			}

		} catch (Exception e) {
			e.printStackTrace();
			userInformationRequestResponse.setError("Exception UserInformationWebRequest");
		} finally {
			Bundle bundle = new Bundle();
			bundle.putSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT, userInformationRequestResponse);
			sendBroadcast(bundle);
		}
	}

}
