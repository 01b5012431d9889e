/*
 * Keeps authentication records in a local database and starts the token and session web requests,
 * each with a broadcast intent from WSManager. checkSession reads the first stored record. If
 * there is none, it answers at once by broadcasting an invalid session response. Otherwise it
 * sends that record to the server for checking. Database errors are printed and swallowed, so
 * callers get null or no effect.
 */
package com.lanlevio.acticall.manager.modelmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanlevio.acticall.manager.WSManager;
import com.lanlevio.acticall.manager.databases.DatabaseHelper;
import com.lanlevio.acticall.manager.model.Authentification;
import com.lanlevio.acticall.manager.webrequest.AuthentificationWebRequest;
import com.lanlevio.acticall.manager.webrequest.SessionWebRequest;
import com.lanlevio.acticall.manager.webresponse.SessionRequestResponse;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

public class AuthentificationManager extends WSManager {
	
	private Dao<Authentification, Integer> mDao;
	
	public AuthentificationManager(DatabaseHelper databaseHelper) {
		try {
			mDao = databaseHelper.getDao(Authentification.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The username and password go straight to the request together with this manager; nothing is
	 * stored here.
	 */
	public void getToken(Context context, String username, String password) {
		Intent intent = buildBroadcastIntent(context, SERVICE_AUTHENTIFICATION);
		
		AuthentificationWebRequest wr = new AuthentificationWebRequest(context, intent, this, username, password);
		wr.perform();
	}
	
	public void saveAuthentification(Authentification authentification) {
		try {
			mDao.createOrUpdate(authentification);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteAll() {
		try {
			mDao.deleteBuilder().delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the record with the lowest id, or null when the table is empty or the query fails.
	 */
	public Authentification find() {
		Authentification authentification = null;
		try {
			QueryBuilder<Authentification, Integer> queryBuilder = mDao.queryBuilder();
			queryBuilder.orderBy("id", true);
			authentification = queryBuilder.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return authentification;
	}
	
	
	
	
	/**
	 * Both branches deliver the result on the same SERVICE_CHECK_SESSION intent. The local branch
	 * puts its response object under ACTION_WEB_REQUEST_RESPONSE_OBJECT, so receivers read it from
	 * the same extra key.
	 */
	public void checkSession(Context context) {
		Intent intent = buildBroadcastIntent(context, SERVICE_CHECK_SESSION);
		
		Authentification authentification = find();
		
		if (authentification == null) {
			Log.d(AuthentificationManager.class.getSimpleName(), "authentification == null");
			SessionRequestResponse sessionResponse = new SessionRequestResponse();
			sessionResponse.setValid(false);
			
			Bundle extras = new Bundle();
			extras.putSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT, sessionResponse);
			intent.putExtras(extras);
			
			context.sendBroadcast(intent);
			
		} else {
			// Unlike the token request, this request gets the stored record instead of this
			// manager.
			SessionWebRequest wr = new SessionWebRequest(context, intent, authentification);
			wr.perform();
		}
		
	}
}
