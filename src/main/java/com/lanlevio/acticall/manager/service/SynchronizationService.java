/*
 * Runs one background synchronisation round. onStartCommand clears four static "received" flags,
 * registers four static broadcast receivers on the application context, then fires the news,
 * planning, videos, user-information and user-rights requests. Each receiver sets its flag when
 * its result broadcast arrives, unregisters itself and calls stopService. stopService acts only
 * once all four flags are true: it then broadcasts the synchronisation action and stops the
 * service. The flags and receivers are static, so their state outlives any single service
 * instance, and a start command that arrives while a round is running sends no new requests.
 */
package com.lanlevio.acticall.manager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lanlevio.acticall.Acticall;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.manager.broadcast.ActualiteBroadcastReceiver;
import com.lanlevio.acticall.manager.broadcast.PlanningBroadcastReceiver;
import com.lanlevio.acticall.manager.broadcast.UserBroadcastReceiver;
import com.lanlevio.acticall.manager.broadcast.VideosBroadcastReceiver;
import com.lanlevio.acticall.manager.broadcast.WebRequestBroadcastReceiver;
import com.lanlevio.acticall.manager.constants.BroadcastConstants;
import com.lanlevio.acticall.manager.model.Authentification;
import com.lanlevio.acticall.manager.network.WebRequestResponse;

public class SynchronizationService extends Service
{
	/**
	 * Count handed to getActualites on every round.
	 */
	private static final int sNbNews = 1000000;

	/**
	 * The flags start true, so the first onStartCommand sees no round in progress and starts one.
	 * onStartCommand sets all four to false, and each receiver sets its own back to true.
	 */
	private static boolean sNewsReceived = true;
	private static boolean sPlanningReceived = true;
	private static boolean sVideosReceived = true;
	private static boolean sUserReceived = true;

	/**
	 * The response object is not inspected, so an error result counts as received just like a
	 * success.
	 */
	private static ActualiteBroadcastReceiver sActualiteBroadcastReceiver = new ActualiteBroadcastReceiver()
	{
		@Override
		public void onReceiveActualites(Context context, WebRequestResponse webRequestResponse)
		{
			sNewsReceived = true;
			// The receiver unregisters after its one result, so it must be registered again by the
			// next onStartCommand.
			context.unregisterReceiver(this);
			stopService(context);
		}
	};

	private static PlanningBroadcastReceiver sPlanningBroadcastReceiver = new PlanningBroadcastReceiver()
	{
		@Override
		public void onReceivePlanning(Context context, WebRequestResponse webRequestResponse)
		{
			sPlanningReceived = true;
			context.unregisterReceiver(this);
			stopService(context);
		}
	};

	private static VideosBroadcastReceiver sVideosBroadcastReceiver = new VideosBroadcastReceiver()
	{
		@Override
		public void onReceiveVideos(Context context, WebRequestResponse webRequestResponse)
		{
			sVideosReceived = true;
			context.unregisterReceiver(this);
			stopService(context);
		}
	};

	/**
	 * The user part needs two results, rights and information. It tracks them in instance fields
	 * and marks sUserReceived only once both have arrived, in either order.
	 */
	private static UserBroadcastReceiver sUserBroadcastReceiver = new UserBroadcastReceiver()
	{
		private boolean mUserRightReceived = false;
		private boolean mUserInformationReceived = false;

		@Override
		public void onReceiveUserRight(Context context, WebRequestResponse webRequestResponse)
		{
			mUserRightReceived = true;
			reset(context);
		}
		@Override
		public void onReceiveUserInformation(Context context, WebRequestResponse webRequestResponse)
		{
			mUserInformationReceived = true;
			reset(context);
		}
		public void reset(Context context)
		{
			// Both instance flags are cleared before unregistering, so the next round counts the
			// two user results from zero again.
			if (isFinishing())
			{
				mUserRightReceived = false;
				mUserInformationReceived = false;
				sUserReceived = true;
				context.unregisterReceiver(this);
				stopService(context);
			}
		}
		private boolean isFinishing()
		{
			return mUserRightReceived && mUserInformationReceived;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The first branch stops the service when no round is running and no authentification is
	 * saved. The second starts a round. While a round is running neither branch applies and the
	 * call only returns START_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Sans authentification enregistrée, il n'y a rien à synchroniser.
		if (isFinishing() && DataManager.getInstance(getApplicationContext()).getAuthentificationManager().find() == null)
		{
			stopSelf();
			return START_NOT_STICKY;
		}
		if (isFinishing())
		{
			// Clearing all four flags marks a round as in progress, so later start commands skip
			// both branches until every result is back.
			sNewsReceived = false;
			sPlanningReceived = false;
			sVideosReceived = false;
			sUserReceived = false;

			Context context = getApplicationContext();

			// All four receivers share one intent filter; each reacts through its own typed
			// callback.
			context.registerReceiver(sActualiteBroadcastReceiver, WebRequestBroadcastReceiver.getIntentFilter(context));
			context.registerReceiver(sPlanningBroadcastReceiver, WebRequestBroadcastReceiver.getIntentFilter(context));
			context.registerReceiver(sVideosBroadcastReceiver, WebRequestBroadcastReceiver.getIntentFilter(context));
			context.registerReceiver(sUserBroadcastReceiver, WebRequestBroadcastReceiver.getIntentFilter(context));

			DataManager dataManager = DataManager.getInstance(context);

			dataManager.getActualiteManager().getActualites(context, sNbNews);

			// The same record supplies the planning request and the token for both user requests.
			Authentification authentification = dataManager.getAuthentificationManager().find();

			dataManager.getPlanningManager().getPlanning(context, authentification);
			dataManager.getVideosManager().getVideos(context);
			dataManager.getUserManager().getUserInformation(context, authentification.getToken());
			dataManager.getUserManager().getUserRight(context, authentification.getToken());
		}
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	/**
	 * True only when no round is in progress, either because all four parts have reported or
	 * because no round has started.
	 */
	private static boolean isFinishing()
	{
		return sNewsReceived && sPlanningReceived && sVideosReceived && sUserReceived;
	}

	/**
	 * Every receiver calls this after its result, but only the last one to finish passes the
	 * check. That call broadcasts SYNCHRONIZATION_ACTION with the app name as category and asks
	 * Acticall to stop the service.
	 */
	private static void stopService(Context context)
	{
		if (isFinishing()) {
			Intent intent = new Intent();
			intent.addCategory(context.getString(R.string.app_name));
			intent.setAction(BroadcastConstants.SYNCHRONIZATION_ACTION);
			context.sendBroadcast(intent);
			Acticall.stopSynchronizationService(context);
		}
	}

}
