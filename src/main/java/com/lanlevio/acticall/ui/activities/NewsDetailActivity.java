/*
 * Shows one news item received in the launching intent under "actualite". It fills the title,
 * lead, date, HTML body and image, then marks the item read, saves it through DataManager and
 * broadcasts "NEWS_NOTIFICATION_RECEIVER_ACTION". Inline images are stripped from the body, and
 * each valid link in it gets a clickable span that opens the URL with an ACTION_VIEW intent. On
 * ICE_CREAM_SANDWICH and later, finish fades the root view out over 300 ms before the activity
 * really closes.
 */
package com.lanlevio.acticall.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.lanlevio.acticall.Acticall;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.manager.model.Actualite;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.model.ImageTagFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsDetailActivity extends ActicallFragmentActivity {

    private Actualite mActualite;
    private TextView mChapeau;
    private TextView mContenu;
    private TextView mDate;
    private ImageView mImage;
    private TextView mTitre;
    private View root;
    private ImageManager mImageManager;

    private ImageTagFactory mImageTagFactory;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The theme is applied before super.onCreate and setContentView so the window is built
            // with it; older releases keep the manifest theme.
            setTheme(R.style.WindowTransparent);
        }
        super.onCreate(savedInstanceState);
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        // Setting the screen name on the tracker first makes the app view hit sent next count
        // under "DetailActualites".
        easyTracker.set("&cd", "DetailActualites");
        easyTracker.send(MapBuilder.createAppView().build());


        setContentView(R.layout.fragment_news_detail);

        root = findViewById(R.id.news_detail_container);
        mTitre = (TextView) findViewById(R.id.actualiteTitre);
        mChapeau = (TextView) findViewById(R.id.actualiteChapeau);
        mDate = (TextView) findViewById(R.id.actualiteDate);
        mImage = (ImageView) findViewById(R.id.actualiteImage);
        mContenu = (TextView) findViewById(R.id.actualiteContenu);
        // LinkMovementMethod routes taps to the ClickableSpans built in loadData; without it links
        // would show but not respond.
        mContenu.setMovementMethod(LinkMovementMethod.getInstance());
        mImageManager = Acticall.getImageLoader();
        mImageTagFactory = ImageTagFactory.newInstance(this, R.drawable.miniature_video);

        // obtention de l'intent
        Bundle bundle = getIntent().getExtras();

        // Without this extra, mActualite stays null, the views keep their layout content and
        // saveActu does nothing.
        if (bundle != null && bundle.containsKey("actualite")) {
            mActualite = (Actualite) bundle.getSerializable("actualite");
            loadData();
        }
        // Runs even when nothing was loaded, which is why saveActu checks for null.
        saveActu();
    }


    /**
     * Saves and broadcasts only on the first view of an unread item; an item already read is
     * neither saved again nor broadcast. The broadcast intent has only an action and no extras.
     */
    private void saveActu() {
        if (mActualite != null && !mActualite.isRead()) {
            mActualite.setRead(true);
            DataManager.getInstance(this).getActualiteManager().saveActualite(mActualite);
            Intent i = new Intent();
            i.setAction("NEWS_NOTIFICATION_RECEIVER_ACTION");
            sendBroadcast(i);
        }
    }


    /**
     * Requires mActualite to be non-null; onCreate calls this only after reading it from the
     * extras.
     */
    private void loadData() {
        mTitre.setText(mActualite.getTitre());
        mChapeau.setText(mActualite.getChapo());
        mDate.setText(mActualite.getDateWithFormat("dd MMM yyyy"));


        // Suppression de la etiquette image dans la source html

        Pattern pImages = Pattern.compile("<img.*?/>", Pattern.CASE_INSENSITIVE);
        String contenu = mActualite.getContenu();
        Matcher m = pImages.matcher(contenu);
        // The lazy ".*?" stops at the first "/>", so in "<img src=\"a.png\"/>text" only the tag is
        // removed. Without DOTALL, a tag spread over lines is not matched, and a tag not ending in
        // "/>" stays.
        String _contenu = m.replaceAll("");


        // utilisation de fromHtml()
        Spanned spanned = Html.fromHtml(_contenu);
        // The builder makes the spans from fromHtml editable, so the loop can add and remove
        // spans.
        SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);

        // The spans are collected into an array first, so setSpan and removeSpan inside the loop
        // do not change what is iterated.
        URLSpan[] urlSpans = ssb.getSpans(0, ssb.length(), URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {
            int start = ssb.getSpanStart(urlSpan);
            int end = ssb.getSpanEnd(urlSpan);
            int flags = ssb.getSpanFlags(urlSpan);
            final String _url = urlSpan.getURL();
            if(URLUtil.isValidUrl(_url)) {
                ClickableSpan buttonSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(_url));
                        startActivity(i);
                    }
                };

                // The new span reuses the URLSpan's start, end and flags, so it covers exactly the
                // link text.
                ssb.setSpan(buttonSpan, start, end, flags);
            } else {
                ssb.removeSpan(urlSpan);
            }
        }

        mContenu.setText(ssb);

        // The loader reads this tag from the view to know which image to fetch and show.
        mImage.setTag(mImageTagFactory.build(mActualite.getImgSrc(), this));
        mImageManager.getLoader().load(mImage);
    }


    /**
     * On ICE_CREAM_SANDWICH and later, the real finish is deferred until the 1→0 alpha fade ends.
     * A cancelled fade also finishes, so the activity still closes. Older releases close at once.
     */
    @Override
    public void finish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(root, "alpha", 1.0f, 0.0f);
            alpha.setDuration(300);
            alpha.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    finishActivity();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    finishActivity();
                }
            });
            alpha.start();
        } else {
            super.finish();
        }

    }

    /**
     * Inside the anonymous listener, super.finish() would refer to the listener's superclass. This
     * helper reaches Activity.finish directly, past the override, so the fade is not started
     * again.
     */
    private void finishActivity() {
        super.finish();
    }
}
