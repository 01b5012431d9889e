/*
 * Stores planning entries in a local database and starts the web request that fetches them for an
 * authenticated user. Entries are queried by a single day, by a week number, or by a date range
 * that skips rest entries. Each database error is printed and swallowed, so queries return an
 * empty list and saves simply skip the row.
 */
package com.lanlevio.acticall.manager.modelmanager;

import android.content.Context;
import android.content.Intent;

import com.lanlevio.acticall.manager.WSManager;
import com.lanlevio.acticall.manager.databases.DatabaseHelper;
import com.lanlevio.acticall.manager.model.Authentification;
import com.lanlevio.acticall.manager.model.Planning;
import com.lanlevio.acticall.manager.webrequest.PlanningWebRequest;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class PlanningManager extends WSManager {

	private Dao<Planning, Integer> mDao;

	public PlanningManager(DatabaseHelper databaseHelper) {
		try {
			this.mDao = databaseHelper.getDao(Planning.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void getPlanning(Context context, Authentification authentification) {
		Intent intent = buildBroadcastIntent(context, SERVICE_PLANNING);

		PlanningWebRequest wr = new PlanningWebRequest(context, intent, this,
				authentification);
		wr.perform();
	}

	public void save(Planning planning) {
		try {
			// create always inserts; a row whose id already exists raises SQLException, which is
			// printed and skipped.
			mDao.create(planning);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * callBatchTasks lets ORMLite group the inserts. Each save catches its own SQLException, so
	 * one failing row does not stop the others.
	 */
	public void save(final List<Planning> plannings) {
		try {
			mDao.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (Planning activitePlanning : plannings) {
						save(activitePlanning);
					}
					return null;
				}
			});
		} catch (Exception e) {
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

	public List<Planning> findAll() {
		List<Planning> plannings = new ArrayList<Planning>();
		try {
			QueryBuilder<Planning, Integer> queryBuilder = mDao.queryBuilder();
			queryBuilder.orderBy("id", true);
			plannings = queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return plannings;
	}
	
	/**
	 * Truncates the date to midnight of the same day before matching. For example, 14:35:12.250
	 * becomes 00:00:00.000. HOUR, HOUR_OF_DAY and AM_PM are all cleared so neither hour field
	 * keeps a value.
	 */
	public List<Planning> findAll(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTime(date);
		
		cal.clear(Calendar.MILLISECOND);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.AM_PM);
		date = cal.getTime();
		
		List<Planning> plannings = new ArrayList<Planning>();
		try {
			QueryBuilder<Planning, Integer> queryBuilder = mDao.queryBuilder();
			Where<Planning, Integer> where = queryBuilder.where();
			where.rawComparison("date", "=", date);
			plannings = queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return plannings;
	}

	public List<Planning> findAll(int semaine) {
		List<Planning> plannings = new ArrayList<Planning>();
		try {
			QueryBuilder<Planning, Integer> queryBuilder = mDao.queryBuilder();
			Where<Planning, Integer> where = queryBuilder.where();
			where.rawComparison("semaine", "=", "" + semaine);
			plannings = queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return plannings;
	}

	/**
	 * Selects dates in the half-open range [debutSemaine, finSemaine) whose tache is not "repos".
	 * For a Monday-to-next-Monday range, this gives the seven days and excludes the next Monday.
	 */
	public List<Planning> findAll(Date debutSemaine, Date finSemaine) {
		List<Planning> plannings = new ArrayList<Planning>();
		try {
			QueryBuilder<Planning, Integer> queryBuilder = mDao.queryBuilder();
			Where<Planning, Integer> where = queryBuilder.where();
			where.rawComparison("date", ">=", debutSemaine).and()
					.rawComparison("date", "<", finSemaine).and()
					.rawComparison("tache", "<>", "repos");
			// Grouping by date leaves one row per distinct date; which row of a date is returned
			// is left to the database.
			queryBuilder.groupBy("date");
			plannings = queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return plannings;
	}
	
}
