/*
 * Shows the news in a three-page pager with a tab for each page, the Site page limited to the
 * sites listed in the user's rights. Each page is a ListView over one of three ActualiteAdapters
 * that the pager adapter builds once and keeps. Tapping a tab moves the pager, and a page change
 * selects the matching tab. While the view exists, a receiver reloads the unread counts and all
 * three lists. Tapping a news opens NewsDetailActivity with that news in the "actualite" extra.
 */
package com.lanlevio.acticall.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.manager.model.Actualite;
import com.lanlevio.acticall.manager.model.UserRight;
import com.lanlevio.acticall.manager.modelmanager.ActualiteManager;
import com.lanlevio.acticall.manager.modelmanager.ActualiteManager.ActualiteCategorie;
import com.lanlevio.acticall.ui.activities.NewsDetailActivity;
import com.lanlevio.acticall.ui.adapter.ActualiteAdapter;
import com.lanlevio.acticall.ui.view.TabNotificationViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Three tabs over a pager of news lists: Groupe, Filiale and Site (the sites of the user's rights).
 * Each tab shows its count of unread news; counts and lists are refreshed when a news is read.
 */
public class NewsPagerFragment extends TrackedFragment implements ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener {

	/**
	 * These page indices also give the order of the tabs and of the adapters array; the tab tags
	 * must hold the same numbers.
	 */
	private static final int PAGE_GROUPE = 0;
	private static final int PAGE_FILIALE = 1;
	private static final int PAGE_SITE = 2;

	private ViewPager mPager;
	private NewsPagerAdapter mAdapter;

	private TabNotificationViewPager mTabGroupes;
	private TabNotificationViewPager mTabFiliales;
	private TabNotificationViewPager mTabSites;

	@Override
	protected String getScreenName() {
		return "Actualites";
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_videos_pager, container, false);

		mPager = (ViewPager) layout.findViewById(R.id.videos_pager);
		// With three pages, a limit of two keeps every page alive whichever one is shown, so the
		// lists are not rebuilt when swiping.
		mPager.setOffscreenPageLimit(2);
		mPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.fragment_videos_margin_pager));

		// The adapter's constructor loads all three lists at once, so it needs the activity that
		// onCreateView runs with.
		mAdapter = new NewsPagerAdapter();
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(this);

		//Tab
		mTabGroupes = (TabNotificationViewPager) layout.findViewById(R.id.videos_tab_pager_one);
		mTabGroupes.setOnClickListener(mTabOnClickListener);
		mTabFiliales = (TabNotificationViewPager) layout.findViewById(R.id.videos_tab_pager_two);
		mTabFiliales.setOnClickListener(mTabOnClickListener);
		mTabSites = (TabNotificationViewPager) layout.findViewById(R.id.videos_tab_pager_three);
		mTabSites.setOnClickListener(mTabOnClickListener);

		// Selects the Groupe tab to match the pager's first page.
		setActiveTab(PAGE_GROUPE);
		setNotifications();

		// Registered for the life of the view: NewsDetailActivity sends this once a news is read.
		getActivity().registerReceiver(mNotificationReceiver, new IntentFilter("NEWS_NOTIFICATION_RECEIVER_ACTION"));

		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView, so the receiver only runs while the tabs it
		// updates exist.
		getActivity().unregisterReceiver(mNotificationReceiver);
	}

	/**
	 * Shows on each tab the number of unread news of its category.
	 */
	public void setNotifications()
	{
		ActualiteManager actualiteManager = DataManager.getInstance(getActivity()).getActualiteManager();
		// The Groupe and Filiale counts pass null for the sites, while the Site count passes the
		// sites from the user's rights.
		mTabGroupes.setNotificationCount(actualiteManager.countUnread(ActualiteCategorie.Groupe, null));
		mTabFiliales.setNotificationCount(actualiteManager.countUnread(ActualiteCategorie.Filiale, null));
		mTabSites.setNotificationCount(actualiteManager.countUnread(ActualiteCategorie.Site, getSites()));
	}

	/**
	 * Les sites sur lesquels l'utilisateur a des droits
	 */
	private List<String> getSites() {
		// Adds one entry per stored right, in the order findAllUserRight returns them. Duplicates
		// are kept, and a user with no rights gives an empty list.
		List<String> sites = new ArrayList<String>();
		for (UserRight right : DataManager.getInstance(getActivity()).getUserManager().findAllUserRight()) {
			sites.add(right.getSite());
		}
		return sites;
	}

	private List<Actualite> findActualites(int position) {
		ActualiteManager actualiteManager = DataManager.getInstance(getActivity()).getActualiteManager();
		switch (position) {
		case PAGE_GROUPE:
			return actualiteManager.findActualitesGroupe();
		case PAGE_FILIALE:
			return actualiteManager.findActualitesFiliale();
		// Covers PAGE_SITE and any other position, so an out-of-range index still gets the site
		// news.
		default:
			return actualiteManager.findActualitesSite(getSites());
		}
	}

	private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads the counts first and then all three lists, whichever page is shown.
			setNotifications();
			mAdapter.refresh();
		}
	};

	private final View.OnClickListener mTabOnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	// Each tab's tag holds its page index as text, for example "1".
	    	int position = Integer.valueOf(v.getTag().toString().trim());
	    	// Scrolls smoothly; when the page changes, the pager calls onPageSelected, which moves
	    	// the tab selection.
	    	mPager.setCurrentItem(position, true);
    	}
	};

	/**
	 * Set actif tab
	 * @param position 0, 1 or 2
	 */
	private void setActiveTab(int position){
		// Exactly one tab is selected for 0, 1 or 2; any other value clears all three.
		mTabGroupes.setSelected(position == PAGE_GROUPE);
		mTabFiliales.setSelected(position == PAGE_FILIALE);
		mTabSites.setSelected(position == PAGE_SITE);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		setActiveTab(position);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		// The ListView returns the entry of its ActualiteAdapter at the tapped row.
		Actualite actualite = (Actualite) adapter.getItemAtPosition(position);

		Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("actualite", actualite);
		intent.putExtras(bundle);
		getActivity().startActivity(intent);
		// NewsDetailActivity fades itself out; no window transition on API 14 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActivity().overridePendingTransition(0, 0);
		}
	}

	/**
	 * One list of news per page, in the order of the tabs.
	 */
	private class NewsPagerAdapter extends PagerAdapter {

		/**
		 * Holds one adapter per page, indexed like the page constants. The adapters outlive the
		 * ListViews, which instantiateItem can make again.
		 */
		private final ActualiteAdapter[] mActualiteAdapters = new ActualiteAdapter[3];

		public NewsPagerAdapter() {
			for (int i = 0; i < mActualiteAdapters.length; i++) {
				mActualiteAdapters[i] = new ActualiteAdapter(getActivity(), findActualites(i));
			}
		}

		/**
		 * Reloads every list from the database.
		 */
		public void refresh() {
			for (int i = 0; i < mActualiteAdapters.length; i++) {
				// setData gives each existing adapter fresh lists, so the ListViews on screen keep
				// their adapters.
				mActualiteAdapters[i].setData(findActualites(i));
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Makes a new ListView each time the pager needs the page, bound to that page's kept
			// adapter and to the fragment's click handler.
			ListView listView = new ListView(getActivity());
			listView.setAdapter(mActualiteAdapters[position]);
			listView.setOnItemClickListener(NewsPagerFragment.this);
			container.addView(listView);
			return listView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ListView itself as the page key, so identity is the
			// test.
			return view == object;
		}

		@Override
		public int getCount() {
			return mActualiteAdapters.length;
		}
	}

}
