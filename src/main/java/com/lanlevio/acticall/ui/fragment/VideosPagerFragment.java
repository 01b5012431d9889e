/*
 * Hosts three VideosFragment pages in a ViewPager, along with a row of three tabs that both follow
 * the pager and drive it. The adapter creates each page with its position as the "Mode" argument,
 * so pages 0, 1 and 2 show group, filiales and sites videos. Tapping a tab moves the pager to the
 * index stored in the tab's tag. Every page change, whether from a tab or a swipe, comes back
 * through onPageSelected to update which tab is selected.
 */
package com.lanlevio.acticall.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ui.view.TabNotificationViewPager;

public class VideosPagerFragment  extends TrackedFragment implements ViewPager.OnPageChangeListener {
	
	private ViewPager mPager;
	
	private TabNotificationViewPager mTabGroupes;
	private TabNotificationViewPager mTabFiliales;
	private TabNotificationViewPager mTabSites;
	
	@Override
	protected String getScreenName() {
		return "Videos";
	}
	
	@Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_videos_pager, container, false);
		
		mPager = (ViewPager) layout.findViewById(R.id.videos_pager);
		// With three pages, a limit of 2 keeps every page alive once built, so switching tabs does
		// not rebuild them.
		mPager.setOffscreenPageLimit(2);
		mPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.fragment_videos_margin_pager));
		
		// The child fragment manager is used because the pages are fragments nested inside this
		// one.
		mPager.setAdapter(new VideosPagerAdapter(getChildFragmentManager()));
		mPager.setOnPageChangeListener(this);
		
		//Tab
		mTabGroupes = (TabNotificationViewPager) layout.findViewById(R.id.videos_tab_pager_one);
		mTabGroupes.setOnClickListener(mTabOnClickListener);
		mTabFiliales = (TabNotificationViewPager) layout.findViewById(R.id.videos_tab_pager_two);
		mTabFiliales.setOnClickListener(mTabOnClickListener);
		mTabSites = (TabNotificationViewPager) layout.findViewById(R.id.videos_tab_pager_three);
		mTabSites.setOnClickListener(mTabOnClickListener);
		
		// Selects the first tab to match the pager's starting page.
		setActiveTab(0);
		
		return layout;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	public void setNotifications()
	{
		
	}
	
	private final View.OnClickListener mTabOnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	// The tab's tag must be a number string, with spaces trimmed, such as " 2 " giving
	    	// page 2; any other tag throws NumberFormatException.
	    	int position = Integer.valueOf(v.getTag().toString().trim());
	    	mPager.setCurrentItem(position, true);
    	}
	};
	
	/**
	 * Set actif tab
	 * @param position 0, 1 or 2
	 */
	private void setActiveTab(int position){
		// Any position other than 0 or 1 selects the sites tab.
		if(position==0){
			mTabGroupes.setSelected(true);
			mTabFiliales.setSelected(false);
			mTabSites.setSelected(false);
		}else if(position==1){
			mTabGroupes.setSelected(false);
			mTabFiliales.setSelected(true);
			mTabSites.setSelected(false);
		}else{
			mTabGroupes.setSelected(false);
			mTabFiliales.setSelected(false);
			mTabSites.setSelected(true);
		}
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
	
	private class VideosPagerAdapter extends FragmentStatePagerAdapter {

		public VideosPagerAdapter(FragmentManager fm) {
	    	super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			VideosFragment fragment = new VideosFragment();
	 
			Bundle bundle = new Bundle();
			// The position doubles as the mode and matches VideosFragment.MODE_GROUPE,
			// MODE_FILIALES and MODE_SITES.
			bundle.putInt("Mode",position);
			fragment.setArguments(bundle);
		    
		    return fragment;
		}

		@Override
		public int getCount() {
			// Three pages, one per mode and one per tab.
			return 3;
		}
	}

}
