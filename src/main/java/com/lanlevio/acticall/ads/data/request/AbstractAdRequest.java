package com.lanlevio.acticall.ads.data.request;

import android.content.Context;

import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.acticall.ads.data.AdType;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.ads.data.Category;
import com.lanlevio.acticall.ads.data.Comment;
import com.lanlevio.acticall.manager.modelmanager.AuthentificationManager;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractAdRequest<T extends Serializable> extends AbstractWebRequest<T> {
	/**
	 * Shared by every ad request; parses the server's creation timestamps, given as year-month-day
	 * and then 24-hour time, in the device's default locale.
	 */
	private final static DateFormat DATE_TIME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	protected final AuthentificationManager authManager;

	public AbstractAdRequest(Context context, AdsConstants.WebService service,
			final AuthentificationManager authManager) {
		super(context, service);
		this.authManager = authManager;
	}

	/**
	 * A missing object or "id" gives category 0, and a missing "label" gives an empty string.
	 */
	protected Category getCategory(JSONObject obj) {
		return obj == null ? new Category(0, "") : new Category(obj.optInt("id", 0), obj.optString("label"));
	}

	/**
	 * A missing array gives no comments. Every element must be a JSON object, or a JSONException
	 * ends the whole parse. Missing text fields become empty strings, and a missing "owned" counts
	 * as false.
	 */
	protected Collection<Comment> parseResponses(JSONArray responses)
			throws JSONException {
		Collection<Comment> comments = new ArrayList<Comment>();
		Comment comment;
		JSONObject c;
		for (int i = 0; responses != null && i < responses.length(); i++) {
			c = responses.getJSONObject(i);
			comment = new Comment();
			comment.setId(c.optString("id"));
			comment.setContent(c.optString("message"));
			comment.setPhone(c.optString("telephone"));
			comment.setEmail(c.optString("email"));
			comment.setAuteur(c.optString("nom"));
			comment.setFromAuthor(c.optBoolean("owned"));
			comments.add(comment);
		}
		return comments;
	}

	/**
	 * Keeps one string per array position, so the result has the same length and order as the
	 * array; a missing array gives no images.
	 */
	protected Collection<String> parseImages(JSONArray imagesjson) {
		Collection<String> images = new ArrayList<String>();
		for (int i = 0; imagesjson != null && i < imagesjson.length(); i++) {
			images.add(imagesjson.optString(i));
		}
		return images;
	}

	/**
	 * "dateCreation" and "id" are required: a missing key throws JSONException and a badly
	 * formatted date throws ParseException. A missing price becomes NaN, so it can be told apart
	 * from a real 0. Currency defaults to EUR and type to Rechercher.
	 */
	protected Ad parseAnnonce(JSONObject annonce) throws JSONException,
			ParseException {
		Ad ad = new Ad();
		ad.setDate(DATE_TIME_FORMAT.parse(annonce.getString("dateCreation")));
		ad.setId(annonce.getString("id"));
		ad.setPrice(annonce.optDouble("prix", Double.NaN));
		ad.setCategory(getCategory(annonce.optJSONObject("categorie")));
		ad.setDescription(annonce.optString("description"));
		ad.setComments(parseResponses(annonce.optJSONArray("reponses")));
		ad.setBitmaps(parseImages(annonce.optJSONArray("images")));
		JSONArray sites = annonce.optJSONArray("sites");
		for (int i = 0; sites != null && i < sites.length(); i++) {
			ad.getSites().add(sites.getJSONObject(i).optString("nom"));
		}
		ad.setCurrency(annonce.optString("monnaie", "EUR"));
		ad.setType(AdType.parse(annonce.optString("type", "Rechercher")));
		ad.setTitle(annonce.optString("titre"));
		ad.setAuthor(annonce.optString("nom"));
		// Ownership is checked first, so an ad that is both owned and followed is marked mine.
		if (annonce.optBoolean("owned")) {
			ad.setAdState(Ad.AdState.mine);
		} else if (annonce.optBoolean("followed")) {
			ad.setAdState(Ad.AdState.followed);
		} else {
			ad.setAdState(Ad.AdState.unfollowed);
		}
		return ad;
	}
}
