/*
 * Shows the ad list page, with a filter panel and an information panel that toggle over it.
 * Loading starts in onStart with getAds, and receiver fills the adapter when the list response
 * broadcast arrives. The filter panel is managed by the inner FilterManager, which gathers type
 * checkboxes, selected categories and a period, then sends a filtered search. Local broadcasts
 * after publishing or follow changes trigger a reload. Tapping a row opens the details activity
 * with the Ad serialized in the intent.
 */
package com.lanlevio.acticall.ads.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.acticall.ads.data.AdManager;
import com.lanlevio.acticall.ads.data.AdType;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.ads.data.Category;
import com.lanlevio.acticall.ads.data.Filter;
import com.lanlevio.acticall.ads.data.WebserviceError;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.ui.fragment.TrackedFragment;
import com.lanlevio.ui.HolderAdapter;
import com.lanlevio.ui.LinearListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateMidnight;
import org.joda.time.Period;

public class AdListFragment extends TrackedFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private HolderAdapter<Ad> adListAdapter;
	private View loadingView;
	private ListView adList;
	private View filterView;
	private ExpandableListView informationView;
	private TextView emptyMsg;

	/**
	 * Created with the fragment, but its views are only wired when onCreateView calls
	 * filterManager.onCreateView.
	 */
	private final FilterManager filterManager = new FilterManager();

	public static AdListFragment newInstance() {
		return new AdListFragment();
	}

	private AdManager getAdManager() {
		return DataManager.getInstance(getActivity()).getAdManager();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ad_list_infos:
			if (informationView.getVisibility() == View.VISIBLE) {
				informationView.setVisibility(View.INVISIBLE);
			} else {
				informationView.setVisibility(View.VISIBLE);
				filterView.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.ad_list_filter:
			if (filterView.getVisibility() == View.VISIBLE) {
				filterView.setVisibility(View.INVISIBLE);
			} else {
				filterView.setVisibility(View.VISIBLE);
				informationView.setVisibility(View.INVISIBLE);
				// Refreshes the category rows each time the filter panel opens.
				filterManager.display();
			}
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ad_list, container, false);
		loadingView = view.findViewById(R.id.progress);

		adList = (ListView) view.findViewById(R.id.ad_list_view);
		adListAdapter = AdHolder.createAdapter(getActivity().getLayoutInflater(), getActivity());
		adList.setAdapter(adListAdapter);
		adList.setOnItemClickListener(this);

		filterView = view.findViewById(R.id.ad_list_filters);

		informationView = (ExpandableListView) view.findViewById(R.id.ad_list_informations);
		informationView.setAdapter(new InformationsAdapter(getActivity()));

		emptyMsg = (TextView) view.findViewById(R.id.ad_list_msg_empty);

		view.findViewById(R.id.ad_list_infos).setOnClickListener(this);
		view.findViewById(R.id.ad_list_filter).setOnClickListener(this);

		filterManager.onCreateView(view);

		return view;
	}

	/**
	 * Owns the filter panel's widgets and turns their state into a Filter for AdManager.searchAds.
	 */
	private class FilterManager implements View.OnClickListener {
		private Filter filter = null;

		private CompoundButton offer;
		private CompoundButton request;
		private Spinner dateSpinner;
		/**
		 * Shared by reference with every CategorySelectionHolder made for this panel. The
		 * checkboxes add and remove categories here, and applyFilter hands the same set to the
		 * Filter.
		 */
		private final HashSet<Category> categorySelection = new HashSet<Category>();

		private HolderAdapter<Category> adapter;
		private HolderAdapter<Period> dateAdapter;

		public FilterManager() {
		}

		public void display() {
			adapter.notifyDataSetChanged();
		}

		/**
		 * Builds a new Filter on each call. If neither type box is checked, both types are
		 * included, so an unchecked panel matches the same types as checking both.
		 */
		private void applyFilter() {
			filter = new Filter();

			Set<AdType> types = new HashSet<AdType>();
			if (offer.isChecked())
				types.add(AdType.Proposer);

			if (request.isChecked())
				types.add(AdType.Rechercher);
			if (!request.isChecked() && !offer.isChecked()) {
				types.add(AdType.Rechercher);
				types.add(AdType.Proposer);
			}

			filter.setTypes(types);
			filter.setCategories(categorySelection);

			Period period = (Period) dateSpinner.getSelectedItem();
			// The date bound is today's midnight minus the chosen period. For example, a period of
			// 7 days selected today gives midnight seven days ago.
			filter.setDate(DateMidnight.now().minus(period).toDate());

			getAdManager().searchAds(filter);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.ad_list_filter_done:
				// The progress view shown here is hidden only by receiver's onResponse or onError.
				loadingView.setVisibility(View.VISIBLE);
				applyFilter();
				filterView.setVisibility(View.GONE);
				break;
			}
		}

		public void onCreateView(View view) {
			Collection<Category> categories = DataManager.getInstance(getActivity().getApplicationContext()).getAdManager().getCategories();

			view.findViewById(R.id.ad_list_filter_done).setOnClickListener(this);
			offer = (CompoundButton) view.findViewById(R.id.ad_list_filter_offer);
			request = (CompoundButton) view.findViewById(R.id.ad_list_filter_request);

			LinearListView categoryListView = (LinearListView) view.findViewById(R.id.ad_list_filter_list2);
			adapter = CategorySelectionHolder.createAdapter(getActivity().getLayoutInflater(), getActivity(), categorySelection, categories);
			Log.i("AdListFragment", "categorySelection = " + categorySelection);
			Log.i("AdListFragment", "categories = " + categories);
			categoryListView.setAdapter(adapter);
			// After the adapter is set, the list's first child view is hidden.
			categoryListView.getChildAt(0).setVisibility(View.GONE);
			dateSpinner = (Spinner) view.findViewById(R.id.ad_list_filter_date);

			dateAdapter = PeriodAdapter.createHolderAdapter(getActivity().getLayoutInflater());
			dateSpinner.setAdapter(dateAdapter);
			// The spinner defaults to the adapter's last entry.
			dateSpinner.setSelection(dateAdapter.getCount() - 1);
		}
	}

	private final BroadcastReceiver receiver = new AbstractAdBroadcastReceiver<ArrayList<Ad>>() {
		@Override
		public void onResponse(ArrayList<Ad> response) {
			loadingView.setVisibility(View.GONE);

			// Replaces the whole list with the response rather than appending, then shows the
			// empty message only when no ads came back.
			adListAdapter.clear();
			adListAdapter.addAll(response);

			if (!response.isEmpty())
				emptyMsg.setVisibility(View.GONE);
			else
				emptyMsg.setVisibility(View.VISIBLE);
		}

		@Override
		public void onError(WebserviceError error) {
			// On error the previous list stays as it was and only the progress view is hidden.
			loadingView.setVisibility(View.GONE);
		}
	};

	/**
	 * Reloads the full list whenever one of the two local broadcasts registered in onResume
	 * arrives.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadingView.setVisibility(View.VISIBLE);
			getAdManager().getAds();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Ad ad = adListAdapter.getItem(position);
		showAdDetails(ad);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Requests ads before the response receiver is registered on the next lines.
		getAdManager().getAds();
		loadingView.setVisibility(View.VISIBLE);

		getActivity().registerReceiver(receiver, AdsConstants.WebService.RequestList.createIntentFilter());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The same receiver instance is registered for two filters. A single unregisterReceiver
		// call in onStop removes both registrations.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(PublishFragment.AD_PUBLISHED));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(AdDetailsActivity.AD_FOLLOWED_UNFOLLOWED_DEL));

		// Both panels start hidden each time the fragment resumes.
		filterView.setVisibility(View.INVISIBLE);
		informationView.setVisibility(View.INVISIBLE);

	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}

	private void showAdDetails(Ad ad) {
		Intent intent = new Intent(getActivity(), AdDetailsActivity.class);
		Bundle bundle = new Bundle();
		// The Ad goes into the bundle under AD_PARAM as a Serializable, so the details activity
		// receives a copy rather than this list's instance.
		bundle.putSerializable(AdDetailsActivity.AD_PARAM, ad);
		intent.putExtras(bundle);
		getActivity().startActivity(intent);
	}

	@Override
	protected String getScreenName() {
		return "ListeAnnonces";
	}

}
