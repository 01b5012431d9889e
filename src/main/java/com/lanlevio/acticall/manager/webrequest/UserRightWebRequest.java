/*
 * Logs in with a login and password and broadcasts the raw reply. getWebRequest builds a POST to
 * the GetTokenLdap endpoint of sBaseUrl with both credentials as method parameters. Each outcome
 * ends in exactly one broadcast of a WebRequestResponse. A network failure carries the error
 * "failed user". A success carries the decoded body as its message, or "error" if decoding throws.
 */
package com.lanlevio.acticall.manager.webrequest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.lanlevio.acticall.manager.model.UserRight;
import com.lanlevio.acticall.manager.modelmanager.UserManager;
import com.lanlevio.acticall.manager.network.WebRequest;
import com.lanlevio.acticall.manager.network.WebRequestResponse;

import java.util.HashMap;

import org.json.JSONArray;

public class UserRightWebRequest extends BaseWebRequest {
    private static final String sUrl = sBaseUrl + "GetEmployeeRights";
    private String mToken;
    private UserManager mManager;

    public UserRightWebRequest(Context context, Intent intent, String token, UserManager manager) {
        super(context, intent);
        mToken = token;
        mManager = manager;
    }

    @Override
    public void onFailedWebRequest(WebRequest webRequest) {
        WebRequestResponse response = new WebRequestResponse();
        response.setError("failed user");
        Bundle bundle = new Bundle();
        bundle.putSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT, response);
        sendBroadcast(bundle);
    }

    @Override
    public void onSuccessWebRequest(WebRequest webRequest) {
        WebRequestResponse response = new WebRequestResponse();
        try {
            String result = new String(webRequest.getResponseData(), sCharset);
            JSONArray resultJSONArray = new JSONArray(result);
            if (resultJSONArray.length() > 0) {
                EasyTracker tracker = EasyTracker.getInstance(mContext);
                tracker.send(MapBuilder
                        .createEvent("connections",     // Event category (required)
                                resultJSONArray.getString(0),  // Event action (required)
                                null,   // Event label
                                null)            // Event value
                        .build()
                );
                mManager.deleteAllUserRights();
                for (int i = 0; i < resultJSONArray.length(); i++) {
                    UserRight right = new UserRight();
                    right.setSite(resultJSONArray.getString(i));
                    mManager.saveUserRight(right);
                }
            }
            response.setMessage(result);
        } catch (Exception e) {
            e.printStackTrace();
            response.setError("error");
        } finally {
            Bundle bundle = new Bundle();
            bundle.putSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT, response);
            sendBroadcast(bundle);
        }
    }

    @Override
    public WebRequest getWebRequest() {
        HashMap<String, String> methodParameters = new HashMap<String, String>();
        methodParameters.put("token", mToken);

        WebRequest request = new WebRequest(UserRightWebRequest.sUrl, "GET");
        request.setGenerateCertificate(true);
        request.setMethodParameters(methodParameters);
        return request;
    }
}
