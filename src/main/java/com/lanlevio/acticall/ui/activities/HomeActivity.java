/*
 * Main screen: a four-page ViewPager (news, agenda, videos, ads) fed by HomeFragmentPagerAdapter.
 * Four tab buttons are kept in step with the current page by selectedTab, whether the change comes
 * from a swipe, a tab handler, back navigation or state restore. In landscape a page transformer
 * makes the pager slide pages vertically. On creation it links the current user to the Parse
 * installation and subscribes to push, each resume checks Google Play services, and an ads
 * receiver is registered only between onStart and onStop. Back first unwinds the fragment back
 * stack before leaving with RESULT_CANCELED.
 */
package com.lanlevio.acticall.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanlevio.LogUtils;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.ads.data.WebserviceError;
import com.lanlevio.acticall.ads.ui.AbstractAdBroadcastReceiver;
import com.lanlevio.acticall.ads.ui.AdFragment;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.ui.fragment.AgendaFragment;
import com.lanlevio.acticall.ui.fragment.BackStackEntryTitle;
import com.lanlevio.acticall.ui.fragment.NewsPagerFragment;
import com.lanlevio.acticall.ui.fragment.TrackedFragment;
import com.lanlevio.acticall.ui.fragment.VideosPagerFragment;
import com.nineoldandroids.view.ViewHelper;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

/**
 * Activité principale affichant les news, l'agenda, les vidéos et les annonces.
 */
public class HomeActivity extends ActicallFragmentActivity {

    /** Clé de préférence de l'identifiant d'enregistrement gcm */
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String EXTRA_MESSAGE = "message";
    Context mContext;
    /**
     * Tag
     */
    public static final String TAG = "HomeActivity";
    /**
     * Le pager contenant les fragments principaux
     */
    private ViewPager mContentViewPager;

    private final static String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /** L'adapter du pager principal */
    private HomeFragmentPagerAdapter mHomeFragmentPagerAdapter;

    /** Contient le boutton de news */
    private Button mNewsButton;
    /** Contient le boutton de l'agenda */
    private Button mAgendaButton;
    /** Contient le boutton des videos */
    private Button mVideosButton;
    /** Contient le boutton des annonces */
    private Button mAdButton;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The inherited setContentView also builds the action bar helper for this layout.
        setContentView(R.layout.activity_home);
        mContext = getApplicationContext();
        mContentViewPager = (ViewPager) findViewById(R.id.home_content_pager);
        this.mHomeFragmentPagerAdapter = new HomeFragmentPagerAdapter(getSupportFragmentManager());
        mContentViewPager.setAdapter(this.mHomeFragmentPagerAdapter);
        // With the limit equal to the page count (4), every page stays attached, so switching tabs
        // never destroys and recreates a fragment.
        mContentViewPager.setOffscreenPageLimit(mContentViewPager.getAdapter().getCount());
        // Le tab suit aussi la page atteinte par un glissement
        mContentViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                selectedTab(position);
            }
        });
        this.mNewsButton = (Button) findViewById(R.id.tab_home_news);
        this.mAgendaButton = (Button) findViewById(R.id.tab_home_agenda);
        this.mVideosButton = (Button) findViewById(R.id.tab_home_videos);
        this.mAdButton = (Button) findViewById(R.id.tab_home_annonces);
        
        // Runs on every creation, including recreation after a configuration change.
        register2ParseNotifications();

    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the tab highlight from the pager's current page, which covers the first start,
        // where no page-change event has fired yet.
        final int currentItem = this.mContentViewPager.getCurrentItem();
        this.selectedTab(currentItem);
        // Paired with unregisterReceiver in onStop; unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two calls must stay in these matching
        // callbacks.
        registerReceiver(this.receiver, AdsConstants.WebService.RegisterForNotifications.createIntentFilter());

    }

    /*
     * (non-Javadoc) * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(this.receiver);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.setOrientationViewPager();
          // Runs on each resume, so a device without usable Play services is prompted or closed
          // every time the screen comes back.
          checkPlayServices();

    }

    /**
     * Change l'animation du pager selon l'orientation de l'écran.
     */
    private void setOrientationViewPager() {
        // Landscape installs the vertical transformer and portrait removes it, restoring the
        // default horizontal slide; any other orientation value leaves the previous transformer in
        // place.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.mContentViewPager.setPageTransformer(true, this.verticalPageTransformer);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.mContentViewPager.setPageTransformer(true, null);
        }
    }

    /** Transition vertical sur le pager */
    private final ViewPager.PageTransformer verticalPageTransformer = new ViewPager.PageTransformer() {

        // ViewPager already shifts each page by width times position horizontally; translationX
        // cancels that shift and translationY moves the page by its height instead. For example,
        // at position -0.5 on a 480 by 800 page, X becomes 240 and Y becomes -400, so the page
        // sits half off the top with no sideways offset.
        @Override
        public void transformPage(final View v, final float position) {
            if (position < -1) {
                // [-Infinity,-1)
                // This page is way off-screen to the left.

            } else if (position <= 0) { // [-1,0]
                ViewHelper.setTranslationY(v, v.getHeight() * position);
                ViewHelper.setTranslationX(v, v.getWidth() * -position);
            } else { // (0,1]
                // Takes every position above 0, including pages more than one width to the right,
                // with the same formula as the branch above.
                ViewHelper.setTranslationY(v, v.getHeight() * position);
                ViewHelper.setTranslationX(v, v.getWidth() * -position);

            }
        }
    };

    /**
     * Sélectionne le tab
     * @param position
     *            La position du tab
     */
    private void selectedTab(final int position) {
        // Exactly one button is selected for positions 0 to 3, in the adapter's page order; any
        // other value clears all four.
        this.mNewsButton.setSelected(position == 0);
        this.mAgendaButton.setSelected(position == 1);
        this.mVideosButton.setSelected(position == 2);
        this.mAdButton.setSelected(position == 3);
    }

    /**
     * Affiche le contenu de la vue news
     */
    public void newsClick(final View view) {
        this.mContentViewPager.setCurrentItem(0, true);
        // Sets the highlight directly as well as through onPageSelected, so the tab is right even
        // if no page-change event arrives.
        this.selectedTab(0);
    }
    /**
     * Retourne au tab News
     */
    public void goBackToNewsTab() {
        // Same steps as newsClick but without a View argument, for calls from code.
        this.mContentViewPager.setCurrentItem(0, true);
        this.selectedTab(0);
    }

    /**
     * Affiche le contenu de la vue Agenda
     */
    public void agendaClick(final View view) {
        this.mContentViewPager.setCurrentItem(1, true);
        this.selectedTab(1);
    }

    /**
     * Affiche le contenu de la vue Videos
     * 
     * @param view
     */
    public void videosClick(final View view) {
        this.mContentViewPager.setCurrentItem(2, true);
        this.selectedTab(2);
    }

    /**
     * Affiche le contenu de la vue Annonces
     * 
     */
    public void annoncesClick(final View view) {
        this.mContentViewPager.setCurrentItem(3, true);
        this.selectedTab(3);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // The key must match the one read in onRestoreInstanceState.
        outState.putInt("contentpagerstate", this.mContentViewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 when the key is absent, which highlights the news tab.
        final int position = savedInstanceState.getInt("contentpagerstate");
        this.selectedTab(position);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {

        // Récupérer le fragment manager
        final FragmentManager fm = getSupportFragmentManager();
        // Récupérer le nombre de fragment dans le backstack
        final int backStackCount = fm.getBackStackEntryCount();
        // Only the top entry is checked: when it is a news detail, the pager is moved back to page
        // 0 before popping so the user lands on the news tab.
        if (backStackCount > 0) {
            // Récupérer le dernier fragment
            final FragmentManager.BackStackEntry bse = fm.getBackStackEntryAt(backStackCount - 1);
            // S'il est dans le news alors le forcer
            if (bse.getName().equals(BackStackEntryTitle.NEWS_DETAIL)) {
                this.mContentViewPager.setCurrentItem(0, true);
                this.selectedTab(0);
            }
            // Dépiler l'élément
            fm.popBackStack();
        } else {
            // Exit
            setResult(RESULT_CANCELED);
            // When started by LoginActivity.launchHomeActivity, this result reaches its
            // onActivityResult, which finishes the login screen whatever the code.
            super.onBackPressed();
        }
    }

    /**
     * Verifier si les services de Google sont présent.
     */

    private boolean checkPlayServices() {
        // Returns true only when Play services report SUCCESS; otherwise a resolvable problem
        // shows the library's dialog with request code 9000 and an unresolvable one logs and
        // finishes the activity, both returning false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                LogUtils.LOGI(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void storeRegistrationId(Context context, String regId) {
        // Stores the id and the current version code together in the preferences file returned by
        // getGcmPreferences.
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        LogUtils.LOGI(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    private static int getAppVersion(Context context) {
        try {
            // Looks up this app's own package, so NameNotFoundException is not expected and is
            // rethrown unchecked instead of being declared.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private SharedPreferences getGcmPreferences(Context context) {
     
        // Preferences file named by this class's simple name, in private mode.
        return getSharedPreferences(HomeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }


    /**
     * Associe l'utilisateur courant à l'installation Parse et s'abonne au canal de diffusion.
     */
    public void register2ParseNotifications() {
        try {
            // Any exception while reading the current user or storing the id is logged, and the
            // subscription below still runs.
            String userId = "" + DataManager.getInstance(HomeActivity.this).getUserManager().current().getId();
            ParseInstallation.getCurrentInstallation().put("userId", userId);
        } catch (Exception e1) {
            Log.e(TAG, e1.getMessage(), e1);
        }
        // Subscription happens in the background; the callback only logs success or the
        // ParseException.
        ParsePush.subscribeInBackground("", new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.i(TAG, "successfully subscribed to the broadcast channel.");
                } else {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Registered with the ads notification-registration intent filter between onStart and onStop;
     * both callbacks ignore what they receive.
     */
    private final BroadcastReceiver receiver = new AbstractAdBroadcastReceiver<String>() {

        @Override
        public void onError(final WebserviceError error) {
        }

        @Override
        public void onResponse(final String response) {
        }
    };

    /**
     * Le pageradapter qui gère les onglets principaux
     */
    private static class HomeFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * @param fm
         */
        public HomeFragmentPagerAdapter(final FragmentManager fm) {
            super(fm);
        }
        
        /*
         * (non-Javadoc)
         * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
         */
        @Override
        public Fragment getItem(final int position) {
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for a position;
            // positions outside 0 to 3 return null.
            TrackedFragment fragment = null;
            switch (position) {
            case 0:
                fragment = new NewsPagerFragment();
                break;
            case 1:
                fragment = new AgendaFragment();
                break;
            case 2:
                fragment = new VideosPagerFragment();
                break;
            case 3:
                fragment = new AdFragment();
                break;
            default:
                break;
            }
            return fragment;
        }
        
        /*
         * (non-Javadoc)
         * @see android.support.v4.view.PagerAdapter#getCount()
         */
        @Override
        public int getCount() {
            // The count fixes the number of pages and, through setOffscreenPageLimit, how many
            // stay attached; it must match the cases in getItem and in selectedTab.
            return 4;
        }
    }

}
