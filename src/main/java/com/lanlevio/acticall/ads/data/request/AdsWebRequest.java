/*
 * Fetches the ad list, optionally narrowed by a filter, and turns the reply's "annonces" array
 * into ads sorted with Ad.AdDateComparator. Category ids go into the URL query string. Types and
 * date go into the request params, which JsonActicallRequest appends to the URL because this
 * request is a GET.
 */
package com.lanlevio.acticall.ads.data.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.acticall.ads.data.AdType;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.ads.data.Category;
import com.lanlevio.acticall.ads.data.Filter;
import com.lanlevio.acticall.manager.modelmanager.AuthentificationManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsWebRequest extends AbstractAdRequest<ArrayList<Ad>> {
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.getDefault());
	private final Filter filter;

	public AdsWebRequest(final Context context,
			final AuthentificationManager authManager, final Filter f) {
		super(context, AdsConstants.WebService.RequestList, authManager);
		this.filter = f;
	}

	@Override
	public Request<?> createRequest() throws AuthFailureError {
		String params = "";
		// With categories 3 and 7 this builds "?categories[]=3&categories[]=7", in the set's
		// iteration order, and the substring drops the trailing "&". An empty set adds "?" and
		// then removes it, leaving no query string.
		if (filter != null) {
			Set<Category> categories = filter.getCategories();
			if (categories != null) {
				params += "?";
				for (Category c : categories) {
					params += "categories[]=";
					params += String.valueOf(c.getId());
					params += "&";
				}
				params = params.substring(0, params.length() - 1);
			}
		}

		// With no method and a null body, Volley's JsonObjectRequest uses GET. getUrl then appends
		// the params after the categories, joining them with "&" when "?" is already present.
		JsonActicallRequest request = new JsonActicallRequest(service.getUrl()
				+ params, null, this, this, authManager);
		if (filter != null) {
			// Types become two flags: a set holding only Proposer gives search=0 and offer=1. A
			// null set sends neither flag.
			if (filter.getTypes() != null) {
				request.getParams().put(
						"search",
						filter.getTypes().contains(AdType.Rechercher) ? "1"
								: "0");
				request.getParams().put(
						"offer",
						filter.getTypes().contains(AdType.Proposer) ? "1" : "0");

			}
			if (filter.getDate() != null) {
				// Only the day is sent, as yyyy-MM-dd, formatted with the device's default locale
				// and time zone.
				request.getParams().put("date",
						DATE_FORMAT.format(filter.getDate()));
			}
		}

		return request;
	}

	@Override
	protected ArrayList<Ad> parseJson(JSONObject json) throws JSONException,
			ParseException {
		Ad ad;
		JSONObject annonce;
		ArrayList<Ad> list = new ArrayList<Ad>();
		// A missing "annonces" array, or one ad without "id" or a valid "dateCreation", throws.
		// The whole list is then reported as an error, not returned in part.
		JSONArray annonces = json.getJSONArray("annonces");
		for (int i = 0; i < annonces.length(); i++) {
			annonce = annonces.getJSONObject(i);
			ad = parseAnnonce(annonce);
			list.add(ad);
		}
		// The list is sorted after parsing, so its order follows Ad.AdDateComparator rather than
		// the server's order.
		Collections.sort(list, new Ad.AdDateComparator());

		return list;
	}
}
