/*
 * Posts the user's acceptance of the CGU to the AcceptCGU service. It reports the server's
 * "acceptees" flag, as text, in a map.
 */
package com.lanlevio.acticall.ads.data.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.lanlevio.LogUtils;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.manager.modelmanager.AuthentificationManager;

import java.util.HashMap;

import org.json.JSONObject;

public class AcceptCGUWebRequest extends AbstractMultiErrorWebRequest {

	private AuthentificationManager authManager;

	public AcceptCGUWebRequest(final Context context,
			AuthentificationManager authManager) {
		super(context, AdsConstants.WebService.AcceptCGU);
		this.authManager = authManager;
	}

	@Override
	public Request<?> createRequest() throws AuthFailureError {
		final String url = service.getUrl();
		final JsonActicallRequest request = new JsonActicallRequest(
				Request.Method.POST, url, null, this, this, authManager);

		// Because the request is a POST, JsonActicallRequest.getBody encodes this map into the
		// form body as "accepted=1&".
		request.getParams().put("accepted", "1");

		return request;
	}

	@Override
	/*
	 * Parser
	 * */
	protected HashMap<String, String> parseJson(JSONObject json)
			throws Exception {
		LogUtils.LOGI("acceptCGUWebRequest", "" + json);
		// A missing "cgu" object throws here, and the base onResponse reports it as
		// ERROR_RESPONSE.
		JSONObject rep = json.getJSONObject("cgu");
		HashMap<String, String> errors = new HashMap<String, String>();
		
		if (rep != null) {
			boolean acceptation = rep.getBoolean("acceptees");
			LogUtils.LOGI("acceptCGUWebRequest", "CGU acceptation : "
					+ acceptation);
			// Stored as text, so {"cgu":{"acceptees":true}} gives {acceptees=true}. A missing flag
			// makes getBoolean throw instead.
			errors.put("acceptees", "" + acceptation);
		}
		
		return errors;

	}
}
