/*
 * A Volley JSON request that sends the stored login token and cookie as headers. It sends a
 * mutable params map either as a form-encoded POST body or as a GET query string. Callers fill the
 * map through getParams after construction and before the queue sends the request.
 */
package com.lanlevio.acticall.ads.data.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanlevio.LogUtils;
import com.lanlevio.acticall.manager.model.Authentification;
import com.lanlevio.acticall.manager.modelmanager.AuthentificationManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsonActicallRequest extends JsonObjectRequest {
	private static final int TIMEOUT_MS = 30000;
	
	private static final String TAG = LogUtils.makeLogTag(JsonActicallRequest.class);
	
	final AuthentificationManager authManager;
	/**
	 * getParams returns this map itself, so callers add fields by changing it. A HashMap gives no
	 * fixed order of fields in the encoded output.
	 */
	private Map<String, String> params = new HashMap<String, String>();

	public JsonActicallRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
			final AuthentificationManager authManager) {
		super(method, url, jsonRequest, listener, errorListener);
		this.authManager = authManager;
		// Allows one retry. Volley grows the timeout by the timeout times the multiplier, so with
		// 1.0 a first 30-second try is followed by a 60-second retry.
		setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 1, 1.0F));
	}

	public JsonActicallRequest(String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
			final AuthentificationManager authManager) {
		super(url, jsonRequest, listener, errorListener);
		this.authManager = authManager;
		setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 1, 1.0F));
	}

	/**
	 * Every pair ends with "&", so {accepted=1} encodes as "accepted=1&" and an empty map gives an
	 * empty string. URLEncoder throws on a null key or value.
	 */
	protected String encodeParameters(Map<String, String> params,
			String paramsEncoding) throws UnsupportedEncodingException {
		StringBuilder encodedParams = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			encodedParams.append(URLEncoder.encode(entry.getKey(),
					paramsEncoding));
			encodedParams.append('=');
			encodedParams.append(URLEncoder.encode(entry.getValue(),
					paramsEncoding));
			encodedParams.append('&');
		}
		return encodedParams.toString();
	}

	@Override
	public String getUrl() {
		String url = super.getUrl();
		// Builds on super.getUrl, the URL given at construction, so repeated calls do not stack
		// parameters. If encoding fails, the bare URL is returned.
		if (getMethod() == Method.GET) {
			try {
				// the url may already carry a query string
				url += (url.contains("?") ? "&" : "?")
						+ encodeParameters(getParams(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LogUtils.LOGE(TAG, e.getMessage(), e);
			} catch (AuthFailureError e) {
				LogUtils.LOGE(TAG, e.getMessage(), e);
			}
		}
		return url;
	}

	@Override
	public byte[] getBody() {
		if (getMethod() == Method.POST) {
			try {
				// The percent-encoded text is plain ASCII, so the platform charset used by
				// getBytes does not change the bytes.
				return encodeParameters(getParams(), "UTF-8").getBytes();
			} catch (UnsupportedEncodingException e) {
				LogUtils.LOGE(TAG, e.getMessage(), e);
			} catch (AuthFailureError e) {
				LogUtils.LOGE(TAG, e.getMessage(), e);
			}
		}
		// For GET, or when encoding fails, this falls back to the JSON body given to the
		// constructor, which these callers pass as null.
		return super.getBody();
	}

	@Override
	public String getBodyContentType() {
		// Matches getBody: a POST carries form fields, so the parent's JSON content type would
		// mislabel them.
		return (getMethod() == Method.POST) ? "application/x-www-form-urlencoded"
				: super.getBodyContentType();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		final Map<String, String> headers = new HashMap<String, String>();
		// The login record is read on every send, so the request uses the token current at that
		// moment. find must return a non-null record, or getToken fails here.
		final Authentification auth = authManager.find();
		headers.put("X-Acticall-Token", auth.getToken());
		headers.put("X-Acticall-Set-Cookie", auth.getCookie());
		return headers;
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		return params;
	}

}
