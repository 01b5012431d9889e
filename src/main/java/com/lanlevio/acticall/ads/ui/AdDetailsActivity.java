/*
 * Shows one ad passed in the launching intent: an image pager, title, author, subtitle, price,
 * description and comments. A state-dependent button deletes the user's own ad, unfollows it or
 * follows it. Actions go through the ad manager from DataManager, and their results come back as
 * broadcasts caught by three receivers registered between onStart and onStop; each receiver hides
 * the loading view shown when the action started. A successful delete or follow change is
 * announced with a local broadcast and closes the screen.
 */
package com.lanlevio.acticall.ads.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.lanlevio.LogUtils;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.acticall.ads.data.AdType;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.ads.data.Comment;
import com.lanlevio.acticall.ads.data.WebserviceError;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.ui.activities.ActicallFragmentActivity;
import com.lanlevio.ui.Factory;
import com.lanlevio.ui.Holder;
import com.lanlevio.ui.HolderAdapter;
import com.lanlevio.ui.LinearListView;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class AdDetailsActivity extends ActicallFragmentActivity implements View.OnClickListener {
    /**
     * Intent extra key for the Serializable Ad. It is read in onCreate and reused when handing the
     * ad to CommentActivity.
     */
    public static final String AD_PARAM = "AD";

    /**
     * Local broadcast action sent after a successful delete, follow or unfollow, for screens
     * listening through LocalBroadcastManager.
     */
    public static final String AD_FOLLOWED_UNFOLLOWED_DEL = "add-followed-unfollowed-del";


    private FrameLayout pagerLayout;
    private ViewPager pager;
    private ImageAdapter imageAdapter;

    private TextView title;
    private TextView subtitle;
    private TextView price;
    private TextView summary;
    private TextView author;
    private View loading;

    private Button delFollowUnfollowBtn;
    private Button answer;

    private Ad ad;
    private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.FRANCE);
    /**
     * Holds the comment rows and is refilled from the ad on each updateView.
     */
    private HolderAdapter<Comment> adapter;

    /**
     * Receives the result of deleteAd. On success it announces the change and finishes; on error
     * it only hides the spinner and logs, leaving the screen open.
     */
    private BroadcastReceiver deleteReceiver = new AbstractAdBroadcastReceiver<HashMap<String, String>>() {
        @Override
        public void onError(WebserviceError error) {
            loading.setVisibility(View.GONE);
            LogUtils.LOGE("AdDetailsActivity", error.getMessage());
        }

        @Override
        public void onResponse(HashMap<String, String> response) {
            loading.setVisibility(View.GONE);
            LogUtils.LOGI("AdDetailsActivity", response.toString());
            sendFollowedUnfollowedDelBroadcast();
            finish();
        }
    };

    /**
     * Shared by ad reports and comment reports. A non-empty response map is treated as a set of
     * messages and shown in a toast.
     */
    private BroadcastReceiver reportReceiver = new AbstractAdBroadcastReceiver<HashMap<String, String>>() {
        @Override
        public void onError(WebserviceError error) {
            loading.setVisibility(View.GONE);
        }

        @Override
        public void onResponse(HashMap<String, String> response) {
            loading.setVisibility(View.GONE);
            if (!response.isEmpty())
                showErrorToast(AdDetailsActivity.this, response);
        }
    };

    /**
     * Shared by follow and unfollow. On success the state flips: followed becomes unfollowed and
     * any other state becomes followed. Then the change is broadcast and the screen closes.
     * Messages in a non-empty response are toasted first, but the flip still happens.
     */
    private BroadcastReceiver followUnfollowReceiver = new AbstractAdBroadcastReceiver<HashMap<String, String>>() {
        @Override
        public void onError(WebserviceError error) {
            loading.setVisibility(View.GONE);
        }

        @Override
        public void onResponse(HashMap<String, String> response) {
            loading.setVisibility(View.GONE);
            if (!response.isEmpty())
                showErrorToast(AdDetailsActivity.this, response);
            ad.setAdState(ad.getAdState() == Ad.AdState.followed ? Ad.AdState.unfollowed : Ad.AdState.followed);
            sendFollowedUnfollowedDelBroadcast();
            finish();
        }
    };

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * it, not those registered with registerReceiver as in onStart.
     */
    private void sendFollowedUnfollowedDelBroadcast() {
        Intent intent = new Intent(AD_FOLLOWED_UNFOLLOWED_DEL);
        LocalBroadcastManager.getInstance(AdDetailsActivity.this).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Analytics
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.set("&cd", "DetailAnnonces");
        easyTracker.send(MapBuilder.createAppView().build());

        setContentView(R.layout.fragment_ad_details);

        pagerLayout = (FrameLayout) findViewById(R.id.viewpager_layout);
        pager = (ViewPager) findViewById(R.id.fragment_ad_details_image_pager);
        // The adapter reads the ad only when asked for pages, so it can be attached before the ad
        // is loaded; updateView later notifies it.
        pager.setAdapter(imageAdapter = new ImageAdapter(getSupportFragmentManager()));
        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(pager);

        // Previous and next arrows: ViewPager clamps positions outside 0..count-1, so pressing
        // left on the first image stays on it.
        findViewById(R.id.fragment_ad_details_image_pager_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int item = pager.getCurrentItem();
                pager.setCurrentItem(item - 1, true);
            }
        });

        findViewById(R.id.fragment_ad_details_image_pager_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int item = pager.getCurrentItem();
                pager.setCurrentItem(item + 1, true);
            }
        });

        // Reporting the ad shows the spinner, and reportReceiver hides it when the ReportAd result
        // arrives.
        findViewById(R.id.fragment_ad_details_signaler).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loading.setVisibility(View.VISIBLE);
                DataManager.getInstance(getApplicationContext()).getAdManager().report(ad);
            }
        });

        title = (TextView) findViewById(R.id.fragment_ad_details_title);

        author = (TextView) findViewById(R.id.fragment_ad_details_author);

        subtitle = (TextView) findViewById(R.id.fragment_ad_details_subtitle);

        price = (TextView) findViewById(R.id.fragment_ad_details_price);

        summary = (TextView) findViewById(R.id.fragment_ad_details_description);

        LinearListView listView = (LinearListView) findViewById(R.id.fragment_ad_details_answers_list);
        // Each comment row gets a report callback that sends the comment together with its ad. The
        // result comes back to reportReceiver through the ReportComment filter.
        adapter = new HolderAdapter<>(getLayoutInflater(), new Factory<Holder<Comment>>() {
            @Override
            public Holder<Comment> create() {
                return new CommentHolder(new CommentHolder.ReportListener() {
                    @Override
                    public void onReportComment(Comment comment) {
                        loading.setVisibility(View.VISIBLE);
                        DataManager.getInstance(getApplicationContext()).getAdManager().report(ad, comment);
                    }
                });
            }
        });
        listView.setAdapter(adapter);

        delFollowUnfollowBtn = (Button) findViewById(R.id.ad_details_delete);
        delFollowUnfollowBtn.setOnClickListener(this);
        answer = (Button) findViewById(R.id.ad_details_add_answer);
        answer.setOnClickListener(this);

        loading = findViewById(R.id.progress);

        // The ad is taken from the extras only when the AD_PARAM key is present; otherwise ad
        // stays null.
        Bundle args = getIntent().getExtras();
        if (args != null && args.containsKey(AD_PARAM))
            ad = (Ad) args.getSerializable(AD_PARAM);

        LogUtils.LOGI("AdDetailsActivity", "Ad state : " + ad.getAdState());
        // Must run after every view and both adapters exist, because it writes into each of them.
        updateView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so the pager area is hidden whenever the ad has no images.
        if (ad.getBitmaps().size() == 0) {
            pagerLayout.setVisibility(View.GONE);
        } else {
            pagerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing if no ad is set. Otherwise it rewrites every view from the ad, so it can be
     * called again to refresh the screen.
     */
    private void updateView() {
        if (ad != null) {
            imageAdapter.notifyDataSetChanged();
            title.setText(ad.getTitle());
            author.setText(getString(R.string.ad_publish_by, ad.getAuthor()));

            StringBuilder sites = new StringBuilder();
            for (Iterator<String> iter = ad.getSites().iterator(); iter.hasNext(); ) {
                String site = iter.next();
                sites.append(site);

                if (iter.hasNext()) {
                    sites.append(",");
                }
            }

            // The subtitle holds the formatted type, category name, date and first site only; an
            // ad with sites A and B shows A, and an ad with no sites shows an empty string.
            subtitle.setText(getString(R.string.ad_publish_subtitle, AdType.getFormattedType(ad.getType()), ad.getCategory().getName(), ad.getDate(), ad.getSites().isEmpty() ? "" : ad.getSites().get(0)));

            // Uses the French currency format, so 12.5 prints like "12,50 €". When the format is a
            // DecimalFormat, a NaN price prints as a blank and the MAD currency replaces the euro
            // symbol with "MAD".
            NumberFormat priceFormat = NumberFormat.getCurrencyInstance(Locale.FRANCE);

            if (priceFormat instanceof DecimalFormat) {
                DecimalFormatSymbols symbols = ((DecimalFormat) priceFormat).getDecimalFormatSymbols();
                symbols.setNaN(" ");

                if (ad.getCurrency().equalsIgnoreCase("MAD")) {
                    symbols.setCurrencySymbol("MAD");
                }

                ((DecimalFormat) priceFormat).setDecimalFormatSymbols(symbols);
            }

            price.setText(priceFormat.format(ad.getPrice()));
            summary.setText(ad.getDescription());

            // Clearing first keeps comments from being duplicated when updateView runs again.
            adapter.clear();
            adapter.addAll(ad.getComments());

            // Sets the button label for each state; any other state keeps the label from the
            // layout.
            switch (ad.getAdState()) {
                case mine:
                    delFollowUnfollowBtn.setText("Supprimer");
                    break;
                case followed:
                    delFollowUnfollowBtn.setText("Ne plus suivre");
                    break;
                case unfollowed:
                    delFollowUnfollowBtn.setText("Suivre");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ad_details_delete:
                // The spinner stays visible until a receiver gets the result of the action chosen
                // by do3StatesButtonAction.
                loading.setVisibility(View.VISIBLE);
                do3StatesButtonAction();
                break;
            case R.id.ad_details_add_answer:
                Intent intent = new Intent(this, CommentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable(AD_PARAM, ad);
                intent.putExtras(bundle);
                startActivity(intent);
                // Finishing here closes this screen, so it does not stay behind CommentActivity.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same state mapping as the label in updateView: mine deletes, followed unfollows and
     * unfollowed follows.
     */
    private void do3StatesButtonAction() {
        LogUtils.LOGI("AdDetailsActivity", "STATE : " + ad.getAdState());
        switch (ad.getAdState()) {
            case mine:
                DataManager.getInstance(this).getAdManager().deleteAd(ad);
                break;
            case followed:
                DataManager.getInstance(getApplicationContext()).getAdManager().unfollow(ad);
                break;
            case unfollowed:
                DataManager.getInstance(getApplicationContext()).getAdManager().follow(ad);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered with the context, not LocalBroadcastManager, and only while started, so
        // results that arrive while stopped are not seen. reportReceiver and
        // followUnfollowReceiver are each registered under two filters, one for each action they
        // handle.
        registerReceiver(deleteReceiver, AdsConstants.WebService.DeleteAd.createIntentFilter());
        registerReceiver(reportReceiver, AdsConstants.WebService.ReportAd.createIntentFilter());
        registerReceiver(reportReceiver, AdsConstants.WebService.ReportComment.createIntentFilter());

        registerReceiver(followUnfollowReceiver, AdsConstants.WebService.FollowdAd.createIntentFilter());
        registerReceiver(followUnfollowReceiver, AdsConstants.WebService.UnfollowAd.createIntentFilter());
    }

    @Override
    public void onStop() {
        super.onStop();

        // One unregisterReceiver call per receiver removes all the filters it was registered with.
        unregisterReceiver(deleteReceiver);
        unregisterReceiver(reportReceiver);
        unregisterReceiver(followUnfollowReceiver);
    }

    private class ImageAdapter extends FragmentPagerAdapter {

        public ImageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Returns zero pages when the ad or its image list is null, so the pager can be bound
            // before the ad is loaded.
            return ad == null || ad.getBitmaps() == null ? 0 : ad.getBitmaps().size();
        }

        @Override
        public Fragment getItem(int i) {
            // Each page is a FragmentImageView built from the image string at that position.
            return FragmentImageView.newInstance(ad.getBitmaps().get(i));
        }
    }
}
