/*
 * Fetches the news feed as XML and stores it. getWebRequest builds a GET carrying the item count
 * and the news login, and onSuccessWebRequest parses the body with a SAX handler and saves the
 * resulting list through ActualiteManager. HTTP failure, parse failure and success each end in one
 * broadcast carrying a WebRequestResponse, with an error text set in both failure cases.
 */
package com.lanlevio.acticall.manager.webrequest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanlevio.acticall.manager.model.Actualite;
import com.lanlevio.acticall.manager.modelmanager.ActualiteManager;
import com.lanlevio.acticall.manager.network.WebRequest;
import com.lanlevio.acticall.manager.network.WebRequestResponse;
import com.lanlevio.acticall.manager.xml.ActualiteParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class ActualiteWebRequest extends BaseWebRequest {

	private static final String sUrl = sBaseUrlActualite;
	private ActualiteManager mActualiteManager;
	private int mNbActus;

	public ActualiteWebRequest(Context context, Intent intent, ActualiteManager actualiteManager, int nbActus) {
		super(context, intent);
		mContext = context;
		mActualiteManager = actualiteManager;
		mNbActus = nbActus;
	}

	@Override
	public WebRequest getWebRequest() {
		HashMap<String, String> methodParameters = new HashMap<String, String>();
		// The count is sent as its decimal string, so 1000000 becomes "1000000".
		methodParameters.put("count", String.valueOf(mNbActus));
		methodParameters.put("login", sLoginActualites);
		methodParameters.put("pswd", sPasswordActualites);

		WebRequest request = new WebRequest(sUrl, "GET");
		// This request, unlike the token-based ones here, is built with certificate generation
		// turned off.
		request.setGenerateCertificate(false);
		request.setMethodParameters(methodParameters);
		return request;
	}

	@Override
	public void onFailedWebRequest(WebRequest request) {
		WebRequestResponse actualiteRequestResponse = new WebRequestResponse();
		// The error text carries the response status; a 404 gives "Error 404:
		// ActualiteWebRequest".
		actualiteRequestResponse.setError("Error " + request.getResponseStatus() + ": ActualiteWebRequest");

		Bundle bundle = new Bundle();
		bundle.putSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT, actualiteRequestResponse);
		sendBroadcast(bundle);
	}

	@Override
	public void onSuccessWebRequest(WebRequest request) {
		WebRequestResponse actualiteRequestResponse = new WebRequestResponse();
		try {
			SAXParserFactory fabrique = SAXParserFactory.newInstance();
			// With namespace awareness on, the SAX handler receives namespace URIs and local names
			// separately.
			fabrique.setNamespaceAware(true);
			SAXParser parseur = fabrique.newSAXParser();
			ActualiteParser handler = new ActualiteParser();
			InputStream xmlStream = new ByteArrayInputStream(request.getResponseData());
			parseur.parse(xmlStream, handler);

			ArrayList<Actualite> actualites = handler.getActualitesListe();
			// Reached only if parsing succeeded; an exception from parse or save skips it and sets
			// the error instead.
			mActualiteManager.saveActualites(actualites, true);	

		} catch (Exception e) {
			Log.e(ActualiteWebRequest.class.getSimpleName(), String.valueOf(e.getMessage()));
			actualiteRequestResponse.setError("Exception ActualiteWebRequest");
		} finally {
			// The finally block broadcasts in every case, so each success callback sends exactly
			// one response, carrying an error when parsing or saving threw.
			Bundle bundle = new Bundle();
			bundle.putSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT, actualiteRequestResponse);
			sendBroadcast(bundle);
		}
	}
}
