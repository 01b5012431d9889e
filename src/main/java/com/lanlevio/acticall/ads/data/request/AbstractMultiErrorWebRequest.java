/*
 * Turns a web-service reply into a map of field names to error messages, for requests whose only
 * result is that map. The request itself comes from each subclass.
 */
package com.lanlevio.acticall.ads.data.request;

import android.content.Context;

import com.lanlevio.acticall.ads.data.AdsConstants;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractMultiErrorWebRequest extends
		AbstractWebRequest<HashMap<String, String>> {
	public AbstractMultiErrorWebRequest(Context context, AdsConstants.WebService service) {
		super(context, service);
	}

	@Override
	protected HashMap<String, String> parseJson(JSONObject json)
			throws Exception {
		// A reply without an "annonce" object throws, and the base onResponse then broadcasts
		// ERROR_RESPONSE. An absent or empty "error" object gives an empty map. For example,
		// {"annonce":{"error":{"titre":"x"}}} gives {titre=x}.
		JSONObject annonce = json.getJSONObject("annonce");
		HashMap<String, String> errors = new HashMap<String, String>();
		JSONObject errorsObj = annonce.optJSONObject("error");
		if (errorsObj != null) {
			JSONArray names = errorsObj.names();
			for (int i = 0; names != null && i < names.length(); i++) {
				String key = names.getString(i);
				errors.put(key, errorsObj.optString(key));
			}
		}

		return errors;
	}
}
