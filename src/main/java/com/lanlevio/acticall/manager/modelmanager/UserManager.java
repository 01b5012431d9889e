/*
 * Stores the signed-in user and that user's rights in two tables, and starts the web requests that
 * fetch them with a token. saveUser empties the user table before writing, so it holds at most one
 * row, which find and current return. Rights are inserted one by one and stay until
 * deleteAllUserRights or logout clears them. Database errors are printed or logged and then
 * swallowed.
 */
package com.lanlevio.acticall.manager.modelmanager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanlevio.acticall.manager.WSManager;
import com.lanlevio.acticall.manager.databases.DatabaseHelper;
import com.lanlevio.acticall.manager.model.User;
import com.lanlevio.acticall.manager.model.UserRight;
import com.lanlevio.acticall.manager.webrequest.UserInformationWebRequest;
import com.lanlevio.acticall.manager.webrequest.UserRightWebRequest;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class UserManager extends WSManager {
	public static final String TAG = "UserMAnager";
	
	private Dao<User, Integer> mDao;
	private Dao<UserRight, Integer> mRightDao;
	
	public UserManager(DatabaseHelper databaseHelper) {
		try {
			this.mDao = databaseHelper.getDao(User.class);
			mRightDao = databaseHelper.getDao(UserRight.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Actions des appels web
	 */
	public void getUserInformation(Context context, String token) {
		Intent i = buildBroadcastIntent(context, SERVICE_USER_INFORMATION);
		
		UserInformationWebRequest wr = new UserInformationWebRequest(context, i, token, this);
		wr.perform();
	}
	
	public void getUserRight(Context context, String token) {
		Intent i = buildBroadcastIntent(context, SERVICE_USER_RIGHT);
		
		UserRightWebRequest wr = new UserRightWebRequest(context, i, token, this);
		wr.perform();
	}
	
	
	/**
	 * Interfaces de recherche et d'enregistrement dans la BD
	 */
	public List<UserRight> findAllUserRight() {
		// The builder is created outside the try because only query can throw here; on failure the
		// method returns an empty list.
		QueryBuilder<UserRight, Integer> queryBuilder = mRightDao.queryBuilder();
		
		List<UserRight> rights;
		try {
			rights = queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
			rights = new LinkedList<>();
		}
		return rights;
	}
	
	/**
	 * Deleting first keeps a single user row, so queryForFirst in find and current always returns
	 * the latest saved user.
	 */
	public void saveUser(User user) {
		try {
			mDao.deleteBuilder().delete();
			mDao.createOrUpdate(user);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same query as current; only the error reporting differs.
	 */
	public User find() {
		User user = null;
		try {
			user = mDao.queryBuilder().queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return user;
	}
	
	public void saveUserRight(UserRight userRight) {
		try {
			// create always adds a row, so rights saved twice stay twice until the table is
			// cleared.
			mRightDao.create(userRight);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteAllUserRights() {
		try {
			mRightDao.deleteBuilder().delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void delete() {
		try {
			mDao.deleteBuilder().delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public User current() {
		User result = null;
		
		QueryBuilder<User, Integer> queryBuilder = mDao.queryBuilder();
		try {
			result = queryBuilder.queryForFirst();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		return result;
	}
	
	/**
	 * Clears the user and all rights; authentication records are not touched here.
	 */
	public void logout(){
		delete();
		deleteAllUserRights();
	}
}
