package com.lanlevio.acticall.manager.webrequest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanlevio.acticall.manager.network.WebRequest;
import com.lanlevio.acticall.manager.network.WebRequestResponse;

import java.util.HashMap;

public class UserWebRequest extends BaseWebRequest {
    private static final String sUrl = sBaseUrl + "GetTokenLdap";
    private String mLogin;
    private String mPassword;

    public UserWebRequest(Context context, Intent intent, String login, String password) {
        super(context, intent);
        mLogin = login;
        mPassword = password;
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
            // The body is passed on as an untouched string; nothing here parses it.
            response.setMessage(result);

        } catch (Exception e) {
            e.printStackTrace();
            response.setError("error");
        } finally {
            // Running in finally guarantees the broadcast whether decoding succeeded or threw.
            Bundle bundle = new Bundle();
            bundle.putSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT, response);
            sendBroadcast(bundle);
        }
    }

    @Override
    public WebRequest getWebRequest() {
        HashMap<String, String> methodParameters = new HashMap<String, String>();
        methodParameters.put("login", mLogin);
        methodParameters.put("password", mPassword);

        // Unlike the rights request, this one uses POST, and both credentials go in the same
        // parameter map.
        WebRequest request = new WebRequest(UserWebRequest.sUrl, "POST");
        request.setGenerateCertificate(true);
        request.setMethodParameters(methodParameters);
        return request;
    }
}
