/*
 * Stores video entries in a local database keyed by String and starts the web request that fetches
 * them. Videos are sorted into group, subsidiary and site categories only by substring matches on
 * the keywords column. findAllSites and countUnread share the clause builder. Both return early
 * for an empty site list, because the builder needs at least one site. Database errors are printed
 * or logged and swallowed.
 */
package com.lanlevio.acticall.manager.modelmanager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.manager.WSManager;
import com.lanlevio.acticall.manager.databases.DatabaseHelper;
import com.lanlevio.acticall.manager.model.Videos;
import com.lanlevio.acticall.manager.webrequest.VideosWebRequest;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VideosManager extends WSManager {
	public static enum VideosCategorie{ Groupe, Filiale, Site }
	
	private Dao<Videos, String> mDao;

	public VideosManager(DatabaseHelper databaseHelper) {
		try {
			mDao = databaseHelper.getDao(Videos.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void getVideos(Context context){
		Intent i = buildBroadcastIntent(context, SERVICE_VIDEOS);
		
		// Unlike the other managers, the request receives the DataManager singleton rather than
		// this manager.
		VideosWebRequest wr = new VideosWebRequest(context, i, DataManager.getInstance(context));
		wr.perform();
	}
	
	/**
	 * Création d'une video dans la BD
	 */
	public void saveVideos(Videos video){
		try {
			mDao.createOrUpdate(video);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves one by one; a failing video is printed and skipped while the rest continue.
	 */
	public void saveVideos(Collection<Videos> videos){
		for(Videos v : videos){
			saveVideos(v);
		}
	}
	
	/**
	 * Suppression de toutes les videos de la BD
	 */
	public void deleteAll(){
		try {
			mDao.deleteBuilder().delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Récupération de tous les videos stockées dans la BD
	 */
	public List<Videos> findAll(){
		List<Videos> videos = new ArrayList<Videos>();
		try {
			QueryBuilder<Videos, String> videosQueryBuilder = mDao.queryBuilder();
			videos = videosQueryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return videos;
	}
	
	
	
	/**
	 * LIKE '%groupe%' matches any keywords containing "groupe", newest publication first.
	 */
	public List<Videos> findAllGroup(){
		List<Videos> videos = new ArrayList<Videos>();
		try {
			QueryBuilder<Videos, String> videosQueryBuilder = mDao.queryBuilder();
			videosQueryBuilder.orderBy("datePublication", false);
			videosQueryBuilder.where().like("keywords", "%groupe%");
			
			videos = videosQueryBuilder.query();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return videos;
	}
	
	/**
	 * Same as findAllGroup but matches "filiales" anywhere in keywords.
	 */
	public List<Videos> findAllFiliales(){
		List<Videos> videos = new ArrayList<Videos>();
		try {
			QueryBuilder<Videos, String> videosQueryBuilder = mDao.queryBuilder();
			videosQueryBuilder.orderBy("datePublication", false);
			videosQueryBuilder.where().like("keywords", "%filiales%");
			
			videos = videosQueryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return videos;
	}
	
	public List<Videos> findAllSites(List<String> sites){
		List<Videos> videos = new ArrayList<Videos>();
		// With no sites there is nothing to match, and getWhereByCategorie cannot build an OR over
		// zero terms.
		if (sites == null || sites.size() == 0){
			return videos;
		}
		
		try {
			QueryBuilder<Videos, String> videosQueryBuilder = mDao.queryBuilder();
			videosQueryBuilder.orderBy("datePublication", false);
			getWhereByCategorie(videosQueryBuilder, VideosCategorie.Site, sites);
			
			videos = videosQueryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return videos;
	}
	
	
	
	/**
	 * Adds "AND read = false" to the category clause and counts rows; for Groupe that is keywords
	 * LIKE '%groupe%' AND read = false.
	 */
	public long countUnread(VideosCategorie categorie, List<String> mSites) {
		long count = 0;
		// As in findAllSites, a null or empty site list has no site video.
		if (categorie == VideosCategorie.Site && (mSites == null || mSites.size() == 0)) {
			return count;
		}
		try {
			QueryBuilder<Videos, String> queryBuilder = mDao.queryBuilder();
			Where<Videos, String> where = getWhereByCategorie(queryBuilder, categorie, mSites);
			where.and().eq("read", false);
			queryBuilder.setCountOf(true);
			count = mDao.countOf(queryBuilder.prepare());
		} catch (SQLException e) {
			Log.e(ActualiteManager.class.getSimpleName(), e.getMessage());
		}
		return count;
	}
	
	/**
	 * Groupe and Filiale are single substring tests on keywords. Site combines one LIKE per site
	 * with or(n), then requires "sites" in keywords as well.
	 */
	private Where<Videos, String> getWhereByCategorie(QueryBuilder<Videos, String> queryBuilder, VideosCategorie categorie, List<String> mSites)
			throws SQLException {
		
		Where<Videos, String> where = queryBuilder.where();
		
		switch (categorie) {
		case Groupe:
			where.like("keywords", "%groupe%");
			break;
		case Filiale:
			where.like("keywords", "%filiales%");
			break;
		case Site:
			// For sites ["A","B"]: ((keywords LIKE %A% OR keywords LIKE %B%) AND keywords LIKE %sites%).
			// The list must not be empty: findAllSites and countUnread return before.
			for (String site : mSites) {
				where.like("keywords", "%" + site + "%");
			}
			where.or(mSites.size()).and().like("keywords", "%sites%");
			break;
		default:
			break;
		}
		
		return where;
	}
	
}
