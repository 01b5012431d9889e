/*
 * Shows the user's own ads and the ads they follow in one list, plus an information panel toggled
 * by a button. onResume asks the ad manager to search followed ads. The answer arrives as a
 * broadcast that the receiver, registered between onStart and onStop, flattens into title
 * separators and ads for the shared adapter. Tapping an ad row opens that ad's details screen.
 */
package com.lanlevio.acticall.ads.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.acticall.ads.data.AdManager;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.ads.data.MyAdsResponse;
import com.lanlevio.acticall.ads.data.WebserviceError;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.ui.fragment.TrackedFragment;
import com.lanlevio.ui.HolderAdapter;

import java.util.ArrayList;

public class FollowedFragment extends TrackedFragment implements AdapterView.OnItemClickListener, View.OnClickListener{
	private static String TAG = "FollowedFragment";

	private ListView mLesAnnoncesListView;
	/**
	 * Holds mixed items, AdTitleSeparator headers and Ad rows, which is why its element type is
	 * Object.
	 */
	private HolderAdapter<Object> mAnnoncesListAdapter;
	private ExpandableListView mInformationView;
	private Button mInfosBtn;

	public FollowedFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of this fragment.
	 * @return A new instance of FollowedFragment.
	 */
	public static FollowedFragment newInstance() {
		return new FollowedFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_followed, container, false);
		mInformationView = (ExpandableListView) root.findViewById(R.id.ad_followed_informations);
		mInformationView.setAdapter(new InformationsAdapter(getActivity()));
		mInfosBtn = (Button) root.findViewById(R.id.ad_list_infos);
		mInfosBtn.setOnClickListener(this);
		mLesAnnoncesListView = (ListView) root.findViewById(R.id.followed_les_annonces);
		// The adapter is kept in a field because the receiver refills it and onItemClick reads
		// items back from it.
		mLesAnnoncesListView.setAdapter(mAnnoncesListAdapter = MyFavoriteAdHolder.createAdapter(getActivity().getLayoutInflater(), getActivity()));
		mLesAnnoncesListView.setOnItemClickListener(this);

		return root;

	}

	private final BroadcastReceiver receiver = new AbstractAdBroadcastReceiver<MyAdsResponse>() {
		@Override
		public void onError(WebserviceError error) {
			Log.e(TAG, "MyAdsResponse error");
		}

		@Override
		public void onResponse(MyAdsResponse response) {
			Log.e(TAG, "MyAdsResponse onresponse");
			ArrayList<Object> tempList = new ArrayList<Object>();
			// Order is header, own ads, header, followed ads. For example, 2 own ads and 3
			// followed ads give 7 items, with separators at positions 0 and 3.
			tempList.add(0, new AdTitleSeparator("Mes annonces", R.drawable.icon_annonce_perso));
			tempList.addAll(response.getMyAds());
			tempList.add(new AdTitleSeparator("Mes annonces suivies", R.drawable.icon_annonce_suivie));
			tempList.addAll(response.getFollowedsAds());
			// Clearing first replaces the previous result instead of appending to it on each
			// resume.
			mAnnoncesListAdapter.clear();
			mAnnoncesListAdapter.addAll(tempList);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart, which runs before onResume sends the request, so the response
		// finds the receiver in place.
		this.getActivity().registerReceiver(receiver, AdsConstants.WebService.FollowedList.createIntentFilter());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the list is refetched each time the screen comes back.
		getAdManager().searchFollowedAds();
	}

	private AdManager getAdManager(){
		return DataManager.getInstance(getActivity()).getAdManager();
	}

	@Override
	protected String getScreenName() {
		return "AnnoncesSuivies";
	}

	@Override
	public void onStop() {
		super.onStop();
		this.getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// Separator rows are not Ad instances, so the cast throws and the catch below swallows
			// it; tapping a header therefore does nothing.
			Ad ad = (Ad) mAnnoncesListAdapter.getItem(position);
			showAdDetails(ad);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void showAdDetails(Ad ad) {
		Intent intent = new Intent(getActivity(), AdDetailsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable(AdDetailsActivity.AD_PARAM, ad);
		intent.putExtras(bundle);
		getActivity().startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ad_list_infos:
			// INVISIBLE keeps the panel's space in the layout, unlike GONE, so the list does not
			// move when toggled.
			if (mInformationView.getVisibility() == View.VISIBLE) {
				mInformationView.setVisibility(View.INVISIBLE);
			} else {
				mInformationView.setVisibility(View.VISIBLE);
			}
			break;

		default:
			break;
		}
		
	}

}
