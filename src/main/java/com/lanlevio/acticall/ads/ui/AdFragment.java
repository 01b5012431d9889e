/*
 * Builds the ads screen: a three-button tab bar over a three-page ViewPager (ad list, publishing
 * form, followed ads) and a full-screen CGU panel that covers it until the user accepts. The
 * buttons and the pager keep each other in step: a tap moves the pager through onClick, and a
 * swipe re-highlights a button through onPageSelected. Two broadcast receivers, registered in
 * onStart and unregistered in onStop, watch web service answers. A list request that fails with
 * error code SHOW_CGU reveals the panel. A successful accept hides the panel again and starts
 * fresh list and followed-ads searches.
 */
package com.lanlevio.acticall.ads.ui;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlevio.LogUtils;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.ads.data.WebserviceError;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.ui.fragment.TrackedFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class AdFragment extends TrackedFragment implements View.OnClickListener, PublishFragment.PublishDoneListener,
		ViewPager.OnPageChangeListener {

	/**
	 * Error resource id that, when returned for an ad list request, means the CGU must be shown
	 * before ads can be used.
	 */
	public static final int SHOW_CGU = 1;

	private View loadView;
	private Button consultButton;
	private Button publishButton;
	private Button followButton;

	private ViewPager pager;

	// éléments qui gerent l'acceptation des CGU
	private RelativeLayout CGULayout;
	private Button acceptCGUBtn;

	public void makeCGUDialogBoxVisible(boolean isVisible) {
		if (isVisible) {
			CGULayout.setVisibility(View.VISIBLE);
		} else {
			CGULayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Only its error path matters here: the ad list itself is handled by the list page, and this
	 * receiver just opens the CGU panel when the error id equals SHOW_CGU.
	 */
	private final BroadcastReceiver adResponseReceiver = new AbstractAdBroadcastReceiver<ArrayList<Ad>>() {
		@Override
		public void onResponse(ArrayList<Ad> response) {
		}

		@Override
		public void onError(WebserviceError error) {
			LogUtils.LOGI("AdFragment", "codeErreur : " + error.getResid());
			if (error.getResid() == SHOW_CGU) {
				makeCGUDialogBoxVisible(true);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_ads, container, false);

		loadView = root.findViewById(R.id.progress);

		// *****************************barre a trois boutons
		consultButton = (Button) root.findViewById(R.id.ad_tab_consult);
		consultButton.setOnClickListener(this);
		publishButton = (Button) root.findViewById(R.id.ad_tab_publish);
		publishButton.setOnClickListener(this);
		followButton = (Button) root.findViewById(R.id.ad_tab_follow);
		followButton.setOnClickListener(this);

		// *********************ecran CGU
		CGULayout = (RelativeLayout) root.findViewById(R.id.CGU_screen);

		TextView CGUContent = (TextView) root.findViewById(R.id.cgu_textview);
		CGUContent.setMovementMethod(new ScrollingMovementMethod());
		// The raw HTML resource is read into one string by getContent and rendered as styled text.
		// The scrolling movement method set just above lets long text scroll inside the TextView.
		CGUContent.setText(Html.fromHtml(getContent(R.raw.cgu)));
		CGUContent.setTextSize(12);

		acceptCGUBtn = (Button) root.findViewById(R.id.accept_cgu_btn);
		// Shows the progress view and asks the ad manager to accept. The answer arrives through
		// acceptCGUReceiver, which hides the progress view again on both success and error.
		acceptCGUBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadView.setVisibility(View.VISIBLE);
				DataManager.getInstance(getActivity()).getAdManager().doAcceptCGU();
			}
		});

		// *****pager
		pager = (ViewPager) root.findViewById(R.id.ad_pager);
		pager.setAdapter(new AdAdapter(getFragmentManager()));
		// Count is 3, so all three pages stay alive off screen and are not recreated when the user
		// moves between tabs.
		pager.setOffscreenPageLimit(pager.getAdapter().getCount());
		pager.setOnPageChangeListener(this);
		// The consult tab starts highlighted because the pager opens on page 0.
		consultButton.setSelected(true);
		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().registerReceiver(acceptCGUReceiver, AdsConstants.WebService.AcceptCGU.createIntentFilter());
		// Both filters must be unregistered in onStop with the same receiver objects. Registering
		// twice without an unregister in between would leave duplicate registrations.
		getActivity().registerReceiver(adResponseReceiver, AdsConstants.WebService.RequestList.createIntentFilter());
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(acceptCGUReceiver);
		getActivity().unregisterReceiver(adResponseReceiver);
	}

	@Override
	public void onClick(View v) {
		selectItem(v);
		v.setSelected(true);

		// Each tab button carries its page index as a tag, for example " 1" trims to 1 and moves
		// the pager to the publishing page. A tag that is not an integer makes Integer.valueOf
		// throw.
		int position = Integer.valueOf(v.getTag().toString().trim());
		pager.setCurrentItem(position);
	}

	@Override
	public void onPublishDone() {
		// Called by the publishing page once it is done, so the user lands back on the ad list.
		pager.setCurrentItem(0);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Clears all three buttons before selecting one, so exactly one tab appears selected.
	 */
	private void selectItem(View view) {
		consultButton.setSelected(false);
		publishButton.setSelected(false);
		followButton.setSelected(false);
		view.setSelected(true);
	}

	@Override
	public void onPageSelected(int page) {
		switch (page) {
		case 0:
			selectItem(consultButton);
			break;
		case 1:
			selectItem(publishButton);
			break;
		case 2:
			selectItem(followButton);
			break;
		default:
			break;
		}
	}

	private class AdAdapter extends FragmentPagerAdapter {

		public AdAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = AdListFragment.newInstance();
				break;
			case 1:
				// The enclosing fragment is passed in as the PublishDoneListener, so onPublishDone
				// is called back here.
				fragment = PublishFragment.newInstance(AdFragment.this);
				break;

			case 2:
				fragment = FollowedFragment.newInstance();
				break;
			default:
				// Not reached while getCount returns 3. An empty Fragment is returned rather than
				// null.
				fragment = new Fragment();
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}
	}

	private BroadcastReceiver acceptCGUReceiver = new AbstractAdBroadcastReceiver<HashMap<String, String>>() {
		@Override
		public void onError(WebserviceError error) {
			loadView.setVisibility(View.GONE);
			Toast.makeText(getActivity(), "Impossible d'accepter les CGU.", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onResponse(HashMap<String, String> response) {
			loadView.setVisibility(View.GONE);
			String ret = response.get("acceptees");

			// An empty map short-circuits before ret is used. Otherwise "acceptees" must equal
			// "true" ignoring case, so "TRUE" counts as accepted and "false" shows the failure
			// toast.
			if (response.isEmpty() || !ret.equalsIgnoreCase("true")) {
				Toast.makeText(getActivity(), "Impossible d'accepter les CGU.", Toast.LENGTH_SHORT).show();
			} else {
				LogUtils.LOGI("error : ", "" + response.get("acceptees"));
				// A null filter is passed for the unfiltered search, so both lists are reloaded
				// once access is granted.
				DataManager.getInstance(getActivity()).getAdManager().searchAds(null);
				DataManager.getInstance(getActivity()).getAdManager().searchFollowedAds();

				LogUtils.LOGI("AcceptCGU response", response.toString());
				makeCGUDialogBoxVisible(false);
			}
		}
	};

	@Override
	protected String getScreenName() {
		return "Annonces";
	}

	/**
	 * Reads a raw resource line by line and concatenates the lines with no separator, so line
	 * breaks are dropped. The HTML markup carries the layout. On IOException the stack trace is
	 * printed and whatever was read so far is returned.
	 */
	private String getContent(int cguFile) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(getActivity().getResources().openRawResource(cguFile)));

		StringBuffer out = new StringBuffer();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				out.append(line);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toString();
	}
}
