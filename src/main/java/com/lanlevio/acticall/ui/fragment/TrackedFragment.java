package com.lanlevio.acticall.ui.fragment;

import android.support.v4.app.Fragment;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Fragment that sends its screen name to the analytics each time it resumes. Subclasses give the
 * name.
 */
public abstract class TrackedFragment extends Fragment {

	/**
	 * Nom de l'écran envoyé aux statistiques
	 */
	protected abstract String getScreenName();

	@Override
	public void onResume() {
		super.onResume();
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.set("&cd", getScreenName());
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
