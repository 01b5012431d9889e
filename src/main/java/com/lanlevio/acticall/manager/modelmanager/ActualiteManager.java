/*
 * Stores news items (Actualite) in a local database through an ORMLite DAO, and starts the web
 * request that fetches them, handing it a broadcast intent built by WSManager. Rows fall into
 * three categories based on the mFiliale and mSite columns. The three find methods and countUnread
 * all build that filter through getWhereByCategorie. Each database method catches SQLException,
 * logs it, and returns a default instead: an empty list, null or zero. saveActualites can keep the
 * read flag already stored for each id, so a refresh does not turn read items back into unread
 * ones.
 */
package com.lanlevio.acticall.manager.modelmanager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanlevio.acticall.manager.WSManager;
import com.lanlevio.acticall.manager.databases.DatabaseHelper;
import com.lanlevio.acticall.manager.model.Actualite;
import com.lanlevio.acticall.manager.webrequest.ActualiteWebRequest;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ActualiteManager extends WSManager {
	public static enum ActualiteCategorie{ Groupe, Filiale, Site }
	
	/**
	 * Set only in the constructor; if getDao throws, the error is only logged and the field stays
	 * null.
	 */
	private Dao<Actualite, Integer> mDao;
	
	public ActualiteManager(DatabaseHelper databaseHelper) {
		try {
			this.mDao = databaseHelper.getDao(Actualite.class);
		} catch (SQLException e) {
			Log.e(ActualiteManager.class.getSimpleName(), e.getMessage());
		}
	}
	
	
	/**
	 * Actions des appels web
	 */
	public void getActualites(Context context, int nbActus) {
		// The intent tagged with SERVICE_ACTUALITE goes to the request together with this manager
		// and the requested number of items, unchanged.
		Intent i = buildBroadcastIntent(context, SERVICE_ACTUALITE);
		
		ActualiteWebRequest wr = new ActualiteWebRequest(context, i, this, nbActus);
		wr.perform();
	}
	
	
	/**
	 * Interfaces de recherches dans la BD
	 */
	public List<Actualite> findActualitesGroupe() {
		List<Actualite> actualites = new ArrayList<Actualite>();
		
		try {
			QueryBuilder<Actualite, Integer> queryBuilder = mDao.queryBuilder();
			// The returned Where is not needed here because the clause is already attached to the
			// builder; orderBy with false sorts by mDate descending, newest first.
			getWhereByCategorie(queryBuilder, ActualiteCategorie.Groupe, null);
			queryBuilder.orderBy("mDate", false);
			actualites = queryBuilder.query();
		} catch (SQLException e) {
			Log.e(ActualiteManager.class.getSimpleName(), e.getMessage());
		}
		return actualites;
	}
	
	/**
	 * Same query shape as findActualitesGroupe, but it keeps rows with a non-empty mFiliale and an
	 * empty mSite.
	 */
	public List<Actualite> findActualitesFiliale() {
		List<Actualite> actualites = new ArrayList<Actualite>();
		
		try {
			QueryBuilder<Actualite, Integer> queryBuilder = mDao.queryBuilder();
			getWhereByCategorie(queryBuilder, ActualiteCategorie.Filiale, null);
			queryBuilder.orderBy("mDate", false);
			actualites = queryBuilder.query();
		} catch (SQLException e) {
			Log.e(ActualiteManager.class.getSimpleName(), e.getMessage());
		}
		return actualites;
	}
	
	/**
	 * Site news are rows whose mSite equals one of the strings in mSites.
	 */
	public List<Actualite> findActualitesSite(List<String> mSites) {
		List<Actualite> actualites = new ArrayList<Actualite>();
		
		try {
			QueryBuilder<Actualite, Integer> queryBuilder = mDao.queryBuilder();
			getWhereByCategorie(queryBuilder, ActualiteCategorie.Site, mSites);
			queryBuilder.orderBy("mDate", false);
			actualites = queryBuilder.query();
		} catch (SQLException e) {
			Log.e(ActualiteManager.class.getSimpleName(), e.getMessage());
		}
		return actualites;
	}
	
	
	/**
	 * With keepIsRead, each incoming item copies the read flag of the stored row with the same id
	 * before saving. For example, if id 7 is stored as read and arrives unread, it is saved as
	 * read. New ids keep their incoming flag.
	 */
	public void saveActualites(List<Actualite> actualites, boolean keepIsRead) {
		for (Actualite a : actualites) {
			if (keepIsRead) {
				Actualite currentA = find(a.getId());
				if (currentA != null) a.setRead(currentA.isRead());
			}
			saveActualite(a);
		}
	}
	
	public void saveActualite(Actualite actualite) {
		try {
			// createOrUpdate inserts the row when its id is absent and overwrites the stored row
			// otherwise.
			mDao.createOrUpdate(actualite);
		} catch (SQLException e) {
			Log.e(ActualiteManager.class.getSimpleName(), e.getMessage());
		}
	}
	
	public void deleteAll() {
		try {
			mDao.deleteBuilder().delete();
		} catch (SQLException e) {
			Log.e(ActualiteManager.class.getSimpleName(), e.getMessage());
		}
	}
	
	public List<Actualite> findAll() {
		List<Actualite> actualites = new ArrayList<Actualite>();
		try {
			QueryBuilder<Actualite, Integer> queryBuilder = mDao.queryBuilder();
			actualites = queryBuilder.query();
		} catch (SQLException e) {
			Log.e(ActualiteManager.class.getSimpleName(), e.getMessage());
		}
		return actualites;
	}
	
	/**
	 * Returns null both when no row has this id and when the query fails.
	 */
	public Actualite find(Integer id) {
		Actualite actualite = null;
		try {
			actualite = mDao.queryForId(id);
		} catch (SQLException e) {
			Log.e(ActualiteManager.class.getSimpleName(), e.getMessage());
		}
		return actualite;
	}
	
	
	
	
	/**
	 * Adds "AND mRead = false" to the category filter, and setCountOf turns the query into a row
	 * count. For Groupe this counts rows where mFiliale = '' AND mSite = '' AND mRead = false. The
	 * result is 0 on error.
	 */
	public long countUnread(ActualiteCategorie categorie, List<String> mSites) {
		long count = 0;
		try {
			QueryBuilder<Actualite, Integer> queryBuilder = mDao.queryBuilder();
			Where<Actualite, Integer> where = getWhereByCategorie(queryBuilder, categorie, mSites);
			where.and().eq("mRead", false);
			queryBuilder.setCountOf(true);
			count = mDao.countOf(queryBuilder.prepare());
		} catch (SQLException e) {
			Log.e(ActualiteManager.class.getSimpleName(), e.getMessage());
		}
		return count;
	}
	
	
	
	
	/**
	 * Builds the category clause on the builder's Where and returns it so callers can chain more
	 * conditions. Groupe means no filiale and no site, Filiale means a filiale but no site, and
	 * Site means mSite is in mSites.
	 */
	private Where<Actualite, Integer> getWhereByCategorie(QueryBuilder<Actualite, Integer> queryBuilder, ActualiteCategorie categorie, List<String> mSites)
			throws SQLException {
		
		Where<Actualite, Integer> where = queryBuilder.where();
		
		switch (categorie) {
		case Filiale:
			where.ne("mFiliale", "").and().eq("mSite", "");
			break;
		case Groupe:
			where.eq("mFiliale", "").and().eq("mSite", "");
			break;
		case Site:
			where.in("mSite", mSites);
			break;
		// Each of the three enum values is handled above.
		default:
			break;
		}
		
		return where;
	}
}
