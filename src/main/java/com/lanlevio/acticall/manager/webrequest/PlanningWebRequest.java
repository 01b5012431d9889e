/*
 * Downloads the planning for the saved token and replaces the stored planning with it. Each
 * element of the JSON array reply is a pipe-separated line that becomes one Planning. The list is
 * saved only after every line has been read, so an exception while reading lines leaves the stored
 * planning untouched and sets an error. One broadcast reports each outcome.
 */
package com.lanlevio.acticall.manager.webrequest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lanlevio.acticall.manager.model.Authentification;
import com.lanlevio.acticall.manager.model.Planning;
import com.lanlevio.acticall.manager.modelmanager.PlanningManager;
import com.lanlevio.acticall.manager.network.WebRequest;
import com.lanlevio.acticall.manager.network.WebRequestResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class PlanningWebRequest extends BaseWebRequest {	
	
	private static final String sUrl = sBaseUrl + "GetPlannings";
	
	private PlanningManager mManager;
	private Authentification mAuthentification;
	
	public PlanningWebRequest(Context context, Intent intent, PlanningManager manager, Authentification authentification) {
		super(context, intent);
		mManager = manager;
		mAuthentification = authentification;		
	}
	
	@Override
	public void onFailedWebRequest(WebRequest request) {		
		Log.d(PlanningWebRequest.class.getSimpleName(), "failed");
		WebRequestResponse planningRequestResponse = new WebRequestResponse();
		// The error text carries the response status, for example "Error 500: PlanningWebRequest".
		planningRequestResponse.setError("Error " + request.getResponseStatus() + ": PlanningWebRequest");
		Bundle bundle = new Bundle();
		bundle.putSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT, planningRequestResponse);
		sendBroadcast(bundle);
	}

	@Override
	public void onSuccessWebRequest(WebRequest request) {
		String result;
		WebRequestResponse planningRequestResponse = new WebRequestResponse();
		try {
			result = new String(request.getResponseData(), sCharset);
			Log.d(PlanningWebRequest.class.getSimpleName(), "result :" + result);
			JSONArray json = new JSONArray(result);
			List<Planning> plannings = new ArrayList<Planning>();
			for (int i = 0; i < json.length(); i++) {				
				String line = json.getString(i);
				// The -1 limit keeps trailing empty fields, so "a|b||" gives four fields instead
				// of two. A line with fewer than seven fields throws and fails the whole reply.
				String[] values = line.split("\\|", -1);
				String annee = values[0];
				String semaine = values[1];
				String _date = values[2];
				String heureDebut = values[3];
				String heureFin = values[4];
				// Task is lower-cased with the device locale before it is stored and compared.
				String tache = values[5].toLowerCase(Locale.getDefault());
				String duree = values[6];				
				
				Planning planning = new Planning();
				planning.setAnnee(annee);
				planning.setSemaine(semaine);
				planning.setHeureDebut(heureDebut);
				planning.setHeureFin(heureFin);
				planning.setTache(tache);
				
				// Dates must be dd/MM/yyyy. A date that cannot be parsed throws and aborts the
				// whole list.
				Date date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(_date);
				planning.setDate(date);
				// A duration that is not an integer, including an empty field, falls back to 60.
				try {
					planning.setDuration(Integer.valueOf(duree));
				} catch (NumberFormatException e) {
					planning.setDuration(60);
				}
								
				// An entry whose task is "formation" and which has no start time gets 08:00 to
				// 17:00. The end time is overwritten even if one was given.
				if (planning.getTache().equalsIgnoreCase("formation") && TextUtils.isEmpty(planning.getHeureDebut())) {
					planning.setHeureDebut("08:00");
					planning.setHeureFin("17:00");
				} 
				
				plannings.add(planning);
			}			
			
			// The old planning is cleared only after all lines parsed, so a malformed reply does
			// not wipe what is stored.
			mManager.deleteAll();
			mManager.save(plannings);
						
		} catch (Exception e) {
			Log.d(PlanningWebRequest.class.getSimpleName(), String.valueOf(e.getMessage()));
			e.printStackTrace();
			planningRequestResponse.setError("Exception PlanningWebRequest");
		} finally {
			Bundle bundle = new Bundle();
			bundle.putSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT, planningRequestResponse);
			sendBroadcast(bundle);
		}
	}

	@Override
	public WebRequest getWebRequest() {
		HashMap<String, String> methodParameters = new HashMap<String, String>();
		methodParameters.put("token", mAuthentification.getToken());		

		WebRequest request = new WebRequest(sUrl, "GET");
		request.setGenerateCertificate(true);
		request.setMethodParameters(methodParameters);
		return request;
	}

}
