/*
 * Tests the app's Ads tab end to end under Robolectric, against the stub server that
 * AppTestSupport starts once per JVM. Each test goes through openAds, which logs in through the
 * real login form, optionally runs a step before Home, opens Home and switches to the Ads tab. The
 * tests then tap views and use AppTestSupport.waitFor until the app's background requests change
 * the screen, reading results back from the ListViews, whose items mix Ad rows and
 * AdTitleSeparator headers. Activities the app starts are only recorded, so openStarted and
 * openDetails build them. tearDown resets the app's singletons so every test logs in afresh.
 */
package com.lanlevio.acticall.ads;

import static com.lanlevio.acticall.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanlevio.acticall.AppTestSupport;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.acticall.ads.data.AdType;
import com.lanlevio.acticall.ads.data.Category;
import com.lanlevio.acticall.ads.ui.AdDetailsActivity;
import com.lanlevio.acticall.ads.ui.AdTitleSeparator;
import com.lanlevio.acticall.ads.ui.CommentActivity;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.manager.model.Authentification;
import com.lanlevio.acticall.ui.activities.HomeActivity;
import com.lanlevio.acticall.ui.activities.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

/**
 * The Ads tab, from the login form to the stub server's ads service.
 * jdupont has not accepted the terms (only the terms test logs him in); the other tests are mmartin's.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Set by openAds; the tests drive Home's lifecycle through it (pause, resume, restart,
     * recreate) while other activities are on top.
     */
    private ActivityController<HomeActivity> mHomeController;
    /**
     * Must be read again from the controller after recreate, which replaces the activity instance.
     */
    private HomeActivity mHome;

    @Before
    public void setUp() throws Exception {
        // server() starts the stub server only on its first call in the JVM, so later tests reuse
        // it along with any ads earlier tests added.
        AppTestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        // Without this, the next test would meet this test's DataManager, cookies and Parse state,
        // because Robolectric runs every test in the same JVM.
        AppTestSupport.resetApp();
    }

    /** Terms screen on the first visit (403), accepting them loads the list. */
    @Test
    public void termsThenList() throws Exception {
        // This user has not accepted the terms, so the ads service answers with the terms screen
        // rather than ads.
        openAds("jdupont", "secret", null);
        View terms = mHome.findViewById(R.id.CGU_screen);
        AppTestSupport.waitFor("the terms screen", () -> terms.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) mHome.findViewById(R.id.cgu_textview)).getText().toString().contains("Conditions"));
        // Nothing is listed while the terms are pending.
        assertEquals(0, list().getCount());
        look(mHome, "ads-terms");

        mHome.findViewById(R.id.accept_cgu_btn).performClick();
        // The stub server is shared by every test in the JVM, so the count is a lower bound rather
        // than an exact number.
        AppTestSupport.waitFor("the list", () -> terms.getVisibility() == View.GONE && list().getCount() >= 3);
        assertTrue(titles(list()).containsAll(Arrays.asList("Écran 24 pouces", "Covoiturage Aix – Lyon", "Studio près du site")));
        look(mHome, "ads-list");
    }

    /** Information panel, filters (offer/request, categories, period), empty message. */
    @Test
    public void informationPanelFiltersAndEmptyMessage() throws Exception {
        openAds("mmartin", "motdepasse", null);
        AppTestSupport.waitFor("the list", () -> list().getCount() >= 3);

        // listPage restricts the lookup to the ad list's page, since the followed page has a
        // button with the same id.
        listPage().findViewById(R.id.ad_list_infos).performClick();
        ExpandableListView informations = (ExpandableListView) listPage().findViewById(R.id.ad_list_informations);
        assertEquals(View.VISIBLE, informations.getVisibility());
        String[] sections = {"Règles de diffusion", "Conditions générales d'utilisation", "Avertissement"};
        // Each of the three groups must have its title, expand, and hold HTML text in its first
        // child.
        for (int i = 0; i < 3; i++) {
            assertEquals(sections[i], informations.getExpandableListAdapter().getGroup(i));
            assertTrue(informations.expandGroup(i));
            assertTrue(informations.getExpandableListAdapter().getChild(i, 0).toString().contains("<p>"));
        }
        look(mHome, "ads-informations");

        // Offers only, in the third category, over the default period, leaves one ad;
        // categoryIndex 3 also makes filter draw the panel.
        filter(true, false, 3, -1);
        assertEquals(Arrays.asList("Écran 24 pouces"), titles(list()));
        // Requests only, with no category checked.
        filter(false, true, 0, -1);
        assertEquals(Arrays.asList("Covoiturage Aix – Lyon"), titles(list()));
        assertEquals(View.GONE, mHome.findViewById(R.id.ad_list_msg_empty).getVisibility());
        filter(false, true, 0, 1); // requests of the last day: the only one is two days old
        assertEquals(Arrays.asList(), titles(list()));
        // An empty result shows the empty message instead of rows.
        assertEquals(View.VISIBLE, mHome.findViewById(R.id.ad_list_msg_empty).getVisibility());
        look(mHome, "ads-empty");
    }

    /** Publish with a camera and a gallery photo; missing fields and server errors as toasts. */
    @Test
    public void publishAdWithCameraAndGalleryPhotos() throws Exception {
        openAds("mmartin", "motdepasse", null);
        mHome.findViewById(R.id.ad_tab_publish).performClick();
        mHome.findViewById(R.id.ad_create_publish).performClick();
        // Publishing an empty form is stopped by this toast before anything is sent.
        assertEquals("Veuillez remplir les champs obligatoires", ShadowToast.getTextOfLatestToast());

        fillForm("Table en chêne");
        ((TextView) mHome.findViewById(R.id.ad_create_price)).setText("35");
        // the camera writes where the app asked (EXTRA_OUTPUT)
        Intent camera = choosePicture(R.id.ad_create_preview1, 0);
        // The app chose the file via EXTRA_OUTPUT, so the test writes a 200x100 image there and
        // answers RESULT_OK with no data, as a camera does.
        writeImage(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 200, 100);
        shadowOf(mHome).receiveResult(camera, Activity.RESULT_OK, null);
        // the gallery answers a media Uri, whose file the app looks up
        File picked = writeImage(new File(RuntimeEnvironment.getApplication().getCacheDir(), "galerie.jpg"), 150, 150);
        // Registers MediaProvider under the "media" authority so the app's lookup of the gallery
        // Uri reaches it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MediaProvider.sPath = picked.getAbsolutePath();
        Intent gallery = choosePicture(R.id.ad_create_preview2, 1);
        // MediaProvider ignores the Uri and answers sPath for any query, so the id in the Uri only
        // has to look like a media item.
        shadowOf(mHome).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        look((View) mHome.findViewById(R.id.ad_create_name).getParent(), "ads-publish-form");

        mHome.findViewById(R.id.ad_create_publish).performClick();
        // The list only shows the new ad after the publish request has finished and the list has
        // reloaded.
        AppTestSupport.waitFor("the new ad in the list", () -> titles(list()).contains("Table en chêne"));
        assertEquals("Annonce publiée", ShadowToast.getTextOfLatestToast());
        // After a successful publish the form is cleared and the pager returns to its first page.
        assertEquals("", ((TextView) mHome.findViewById(R.id.ad_create_title)).getText().toString());
        assertEquals(0, ((ViewPager) mHome.findViewById(R.id.ad_pager)).getCurrentItem());
        Ad ad = ad(list(), "Table en chêne");
        assertEquals(35.0, ad.getPrice(), 0);
        assertEquals(2, ad.getBitmaps().size());
        // The widths match the camera image (200) and the gallery image (150), so the loop checks
        // that each uploaded picture is the one sent, in the same order, by downloading it from
        // the URL the server gave back.
        int[] widths = {200, 150};
        for (int i = 0; i < 2; i++) {
            assertTrue(ad.getBitmaps().get(i).startsWith("https://portal.example/ads/images/"));
            try (InputStream in = new URL(ad.getBitmaps().get(i)).openStream()) {
                assertEquals(widths[i], BitmapFactory.decodeStream(in).getWidth());
            }
        }
        look(mHome, "ads-published");

        // A title of spaces gets past the form's own check but is refused by the server with a
        // field error.
        fillForm("   ");
        // Counting toasts makes sure the error is the only toast, with no success toast alongside
        // it.
        int toasts = ShadowToast.shownToastCount();
        mHome.findViewById(R.id.ad_create_publish).performClick();
        AppTestSupport.waitFor("the server's field error", () -> "Le titre est obligatoire.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("the field error alone, no \"Annonce publiée\"", toasts + 1, ShadowToast.shownToastCount());
        // A refused publish leaves the form filled in.
        assertEquals("Marie", ((TextView) mHome.findViewById(R.id.ad_create_name)).getText().toString());

        mHomeController.recreate(); // a turned screen: the pager's pages come back without the factory
        mHome = mHomeController.get();
        // Publishing must still work once the activity has been rebuilt.
        fillForm("Table ronde");
        mHome.findViewById(R.id.ad_create_publish).performClick();
        AppTestSupport.waitFor("the ad after the turn", () -> titles(list()).contains("Table ronde"));
        assertEquals("Annonce publiée", ShadowToast.getTextOfLatestToast());
    }

    /** My ads and followed ads under their titles; follow and unfollow from the details. */
    @Test
    public void followAndUnfollowUnderTheTwoTitles() throws Exception {
        openAds("mmartin", "motdepasse", null);
        ListView followed = (ListView) mHome.findViewById(R.id.followed_les_annonces);
        // At least four rows: the two section titles and at least two ads of the user's own.
        AppTestSupport.waitFor("my ads", () -> followed.getCount() >= 4 && list().getCount() >= 3);
        List<String> rows = titles(followed);
        assertEquals("Mes annonces", rows.get(0));
        // The rows between the first title and this one are the user's own ads.
        int followedTitle = rows.indexOf("Mes annonces suivies");
        assertTrue(rows.subList(1, followedTitle).containsAll(Arrays.asList("Covoiturage Aix – Lyon", "Studio près du site")));
        // The screen ad is neither the user's nor followed at the start.
        assertFalse(rows.contains("Écran 24 pouces"));

        AdDetailsActivity details = openDetails(list(), "Écran 24 pouces");
        // On an ad the user neither owns nor follows, this button offers to follow it.
        assertEquals("Suivre", ((TextView) details.findViewById(R.id.ad_details_delete)).getText().toString());
        details.findViewById(R.id.ad_details_delete).performClick();
        // the details close and the list reloads on the "add-followed-unfollowed-del" broadcast
        AppTestSupport.waitFor("the followed ad", () -> details.isFinishing()
                && ad(list(), "Écran 24 pouces").getAdState() == Ad.AdState.followed);
        mHomeController.pause().resume(); // back on Home: the followed list reloads
        AppTestSupport.waitFor("the followed list", () -> titles(followed).contains("Écran 24 pouces"));
        rows = titles(followed);
        // Now listed after the second title, in the followed section.
        assertTrue(rows.indexOf("Écran 24 pouces") > rows.indexOf("Mes annonces suivies"));
        // Switches to the followed tab only to draw that page.
        mHome.findViewById(R.id.ad_tab_follow).performClick();
        look(mHome, "ads-followed");

        AdDetailsActivity again = openDetails(followed, "Écran 24 pouces");
        // Opened again from the followed list, the same button now offers to unfollow.
        assertEquals("Ne plus suivre", ((TextView) again.findViewById(R.id.ad_details_delete)).getText().toString());
        again.findViewById(R.id.ad_details_delete).performClick();
        AppTestSupport.waitFor("the unfollowed ad", () -> again.isFinishing()
                && ad(list(), "Écran 24 pouces").getAdState() == Ad.AdState.unfollowed);
        mHomeController.pause().resume();
        // After the unfollow, the reload drops the ad from the followed list.
        AppTestSupport.waitFor("the followed list", () -> !titles(followed).contains("Écran 24 pouces"));
    }

    /** Details (texts, price, pictures, comments); report the ad, a comment; delete one's own ad. */
    @Test
    public void detailsReportAndDelete() throws Exception {
        // Two JPEGs with swapped sizes, so each picture of the ad is distinct.
        File[] pictures = {writeImage(File.createTempFile("velo", ".jpg"), 120, 80), writeImage(File.createTempFile("velo", ".jpg"), 80, 120)};
        // an ad of mmartin's with two pictures, sent as PublishFragment does, before Home opens
        openAds("mmartin", "motdepasse", context -> {
            // Runs with the LoginActivity as context, after the token is stored and before Home
            // opens, so Home's first load already includes this ad.
            Ad ad = new Ad();
            ad.setType(AdType.Proposer);
            ad.setAuthor("Marie");
            ad.setCategory(new Category(5, "Loisirs"));
            ad.setTitle("Vélo de ville");
            ad.setPrice(120);
            ad.setEcheance(new Date(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS * 30));
            ad.setDescription("Vélo révisé, avec panier.");
            ad.getBitmaps().add(pictures[0].toURI().toString());
            ad.getBitmaps().add(pictures[1].toURI().toString());
            DataManager.getInstance(context).getAdManager().sendAd(ad);
            // The app announces the finished send with a broadcast whose action ends in ".PostAd",
            // and Home must not open before it.
            AppTestSupport.waitFor("the ad sent", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                    .stream().anyMatch(sent -> sent.getAction().endsWith(".PostAd")));
        });
        AppTestSupport.waitFor("the list", () -> titles(list()).contains("Vélo de ville"));

        AdDetailsActivity details = openDetails(list(), "Vélo de ville");
        assertEquals("Vélo de ville", text(details, R.id.fragment_ad_details_title));
        assertEquals("Publiée par Marie", text(details, R.id.fragment_ad_details_author));
        // Type, category, a dd/MM/yyyy date and the city, joined by " - ".
        assertTrue(text(details, R.id.fragment_ad_details_subtitle).matches("Proposé - Loisirs - le \\d\\d/\\d\\d/\\d{4} - MARSEILLE"));
        // \h matches the no-break spaces a currency format can put before the symbol, so the
        // comparison does not depend on which space the locale uses.
        assertEquals("120,00 €", text(details, R.id.fragment_ad_details_price).replaceAll("\\h", " "));
        assertEquals("Vélo révisé, avec panier.", text(details, R.id.fragment_ad_details_description));
        ViewPager pager = (ViewPager) details.findViewById(R.id.fragment_ad_details_image_pager);
        assertEquals(View.VISIBLE, details.findViewById(R.id.viewpager_layout).getVisibility());
        // Two pictures give two pages, and with more than one page the indicator is shown.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, details.findViewById(R.id.indicator).getVisibility());
        // The right arrow moves from page 0 to page 1.
        details.findViewById(R.id.fragment_ad_details_image_pager_right).performClick();
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the scroll, as between two taps
        details.findViewById(R.id.fragment_ad_details_image_pager_left).performClick();
        assertEquals(0, pager.getCurrentItem());
        look(details, "ads-details");

        // Reporting the ad shows the progress until the server answers; answered checks that no
        // error toast follows.
        details.findViewById(R.id.fragment_ad_details_signaler).performClick();
        answered(details);
        // On one's own ad the same button deletes instead of following.
        assertEquals("Supprimer", text(details, R.id.ad_details_delete));
        details.findViewById(R.id.ad_details_delete).performClick();
        // The list reloads after the delete, so it must be both without the ad and back to at
        // least the stub's ads.
        AppTestSupport.waitFor("the deleted ad", () -> details.isFinishing() && !titles(list()).contains("Vélo de ville")
                && list().getCount() >= 3);

        AdDetailsActivity other = openDetails(list(), "Écran 24 pouces");
        ViewGroup comments = (ViewGroup) other.findViewById(R.id.fragment_ad_details_answers_list);
        assertEquals("Est-il toujours disponible ?", text(comments.getChildAt(0), R.id.cell_comment_content));
        assertEquals("Moi", text(comments.getChildAt(0), R.id.cell_comment_author_infos)); // the viewer's own answer
        assertEquals("Jean Dupont, jean.dupont@example.com", text(comments.getChildAt(1), R.id.cell_comment_author_infos)); // no phone
        // Reports the second comment, which has the same progress-then-answer behaviour as
        // reporting the ad.
        comments.getChildAt(1).findViewById(R.id.cell_comment_signaler).performClick();
        answered(other);
        look(comments, "ads-details-comments");
    }

    /** Answer an ad (a field error as a toast first); the comment then shows on the ad. */
    @Test
    public void answerAnAd() throws Exception {
        openAds("mmartin", "motdepasse", null);
        AppTestSupport.waitFor("the list", () -> list().getCount() >= 3);
        // The comment count before answering, to check later that exactly one was added.
        int answers = ad(list(), "Écran 24 pouces").getComments().size();
        AdDetailsActivity details = openDetails(list(), "Écran 24 pouces");
        mHomeController.pause().stop(); // covered by the details
        // Adding an answer closes the details and starts CommentActivity.
        details.findViewById(R.id.ad_details_add_answer).performClick();
        assertTrue(details.isFinishing());
        CommentActivity comment = AppTestSupport.openStarted(details, CommentActivity.class).get();
        assertEquals("Répondre à l'annonce « Écran 24 pouces »", text(comment, R.id.ad_comment_title));
        ((EditText) comment.findViewById(R.id.ad_comment_name)).setText("Marie Martin");
        ((EditText) comment.findViewById(R.id.ad_comment_phone)).setText("0611111111");
        comment.findViewById(R.id.ad_create_publish).performClick();
        // Without a message the comment is refused with this field error.
        AppTestSupport.waitFor("the field error", () -> "Le message est obligatoire.".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) comment.findViewById(R.id.ad_comment_content)).setText("Le câble est-il fourni ?");
        look(comment, "ads-comment");
        comment.findViewById(R.id.ad_create_publish).performClick();
        // A sent comment makes CommentActivity start the details again.
        AppTestSupport.waitFor("the details again", () -> shadowOf(comment).peekNextStartedActivity() != null);
        // Only checks that AdDetailsActivity was the activity started and consumes its intent.
        AppTestSupport.openStarted(comment, AdDetailsActivity.class);

        mHomeController.restart().resume(); // back on Home: the list reloads
        AppTestSupport.waitFor("the answered ad", () -> ad(list(), "Écran 24 pouces").getComments().size() == answers + 1);
        ViewGroup comments = (ViewGroup) openDetails(list(), "Écran 24 pouces").findViewById(R.id.fragment_ad_details_answers_list);
        // The newest comment is the last child, and as the viewer's own it is signed "Moi".
        View last = comments.getChildAt(comments.getChildCount() - 1);
        assertEquals("Le câble est-il fourni ?", text(last, R.id.cell_comment_content));
        assertEquals("Moi", text(last, R.id.cell_comment_author_infos));
    }

    /** A token the server never issued: 401, the user is logged out, the login screen opens. */
    @Test
    public void unknownTokenLogsOut() throws Exception {
        // Replaces the stored token before Home opens, so Home's first request carries a token the
        // server rejects.
        openAds("mmartin", "motdepasse", context -> {
            Authentification auth = DataManager.getInstance(context).getAuthentificationManager().find();
            auth.setToken("0123456789abcdef");
            DataManager.getInstance(context).getAuthentificationManager().saveAuthentification(auth);
        });
        AppTestSupport.waitFor("the login screen", () -> shadowOf(mHome).peekNextStartedActivity() != null);
        Intent login = shadowOf(mHome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TOP, so the login screen replaces the stack instead of landing on top of Home.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Logging out removes the stored user.
        assertNull(DataManager.getInstance(mHome).getUserManager().find());
    }

    // ---- helpers ----

    /** Logs in through the login form, runs the given step once the token is stored, opens Home and its Ads tab. */
    private void openAds(String login, String password, Consumer<Context> beforeHome) throws Exception {
        // logIn returns once Home's start is recorded; the intent stays queued, so openStarted
        // below can still take it.
        LoginActivity activity = AppTestSupport.logIn(login, password);
        if (beforeHome != null) {
            // The LoginActivity serves as the Context for DataManager in the given step.
            beforeHome.accept(activity);
        }
        mHomeController = AppTestSupport.openStarted(activity, HomeActivity.class);
        mHome = mHomeController.get();
        mHome.findViewById(R.id.tab_home_annonces).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pager's scroll
    }

    /** Lets the frames, scrolls and image loader run, then draws to target/screens/name.png. */
    private static void look(Activity activity, String name) throws Exception {
        // The decor view covers the whole window, so the picture includes any bars or dialogs in
        // it.
        look(activity.getWindow().getDecorView(), name);
    }

    private static void look(View view, String name) throws Exception {
        // Advancing the looper clock by a second lets animations and scrolls end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long end = System.currentTimeMillis() + 500;
        // waitFor keeps idling the main looper for 500 ms of real time, giving the image loader's
        // threads time to deliver pictures; render returns null unless native graphics are on.
        AppTestSupport.waitFor("the pictures", () -> System.currentTimeMillis() > end);
        AppTestSupport.render(view, name);
    }

    private ListView list() {
        // findViewById on Home returns the first view with this id in its tree, which is the ad
        // list page's list.
        return (ListView) mHome.findViewById(R.id.ad_list_view);
    }

    /** The root of AdListFragment's page (FollowedFragment's page has an ad_list_infos button too). */
    private View listPage() {
        // The list's grandparent is the page root that holds both the list and the ad_list_infos
        // button.
        return (View) list().getParent().getParent();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Every item is taken to be an Ad or a separator; any other type would throw
            // ClassCastException.
            titles.add(item instanceof Ad ? ((Ad) item).getTitle() : ((AdTitleSeparator) item).getLibelle());
        }
        return titles;
    }

    private static Ad ad(ListView list, String title) {
        // A missing title gives index -1, and getItemAtPosition returns null for a negative
        // position.
        return (Ad) list.getItemAtPosition(titles(list).indexOf(title));
    }

    /** Taps the row of the ad in the list and opens the details it starts. */
    private AdDetailsActivity openDetails(ListView list, String title) {
        int position = titles(list).indexOf(title);
        // Clicks with a freshly made row view and uses the position as the id, as the ListView
        // would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The details are started from Home, so Home records the intent for openStarted.
        return AppTestSupport.openStarted(mHome, AdDetailsActivity.class).get();
    }

    /** Waits for a report's answer: the progress hides again, and no error toast. */
    private static void answered(Activity details) {
        View loading = details.findViewById(R.id.progress);
        // The progress must show right after the tap, while the request is in flight.
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Clearing toasts first means any toast seen after the wait came from this report.
        ShadowToast.reset();
        AppTestSupport.waitFor("the report's answer", () -> loading.getVisibility() == View.GONE);
        assertNull(ShadowToast.getLatestToast());
    }

    /** Fills the filter panel and applies it; categoryIndex 0 = none, period -1 = the default (3 months). */
    private void filter(boolean offer, boolean request, int categoryIndex, int period) throws Exception {
        mHome.findViewById(R.id.ad_list_filter).performClick();
        ((CheckBox) mHome.findViewById(R.id.ad_list_filter_offer)).setChecked(offer);
        ((CheckBox) mHome.findViewById(R.id.ad_list_filter_request)).setChecked(request);
        ViewGroup categories = (ViewGroup) mHome.findViewById(R.id.ad_list_filter_list2);
        // Child 0 is not touched; each category checkbox from 1 is checked only when it equals
        // categoryIndex, so 0 leaves all of them unchecked.
        for (int i = 1; i < categories.getChildCount(); i++) {
            ((CheckBox) categories.getChildAt(i)).setChecked(i == categoryIndex);
        }
        // A negative period leaves the spinner's selection as it is.
        if (period >= 0) {
            ((Spinner) mHome.findViewById(R.id.ad_list_filter_date)).setSelection(period);
        }
        // Draws the open panel only for the call that picks category 3.
        if (categoryIndex == 3) {
            look(mHome, "ads-filters");
        }
        mHome.findViewById(R.id.ad_list_filter_done).performClick();
        // The progress next to the list shows during the filtered reload; the wait ends when it is
        // hidden.
        View loading = ((ViewGroup) list().getParent()).findViewById(R.id.progress);
        AppTestSupport.waitFor("the filtered list", () -> loading.getVisibility() == View.GONE);
    }

    /**
     * Fills the required fields only; the price is set separately by the test that needs it.
     */
    private void fillForm(String title) {
        ((TextView) mHome.findViewById(R.id.ad_create_name)).setText("Marie");
        ((Spinner) mHome.findViewById(R.id.ad_create_categorie)).setSelection(4); // Maison
        ((TextView) mHome.findViewById(R.id.ad_create_title)).setText(title);
        ((TextView) mHome.findViewById(R.id.ad_create_content)).setText("Table et quatre chaises.");
    }

    /** Taps a photo slot and picks the item of PictureHelper's dialog; returns what the app started for a result. */
    private Intent choosePicture(int slot, int item) {
        mHome.findViewById(slot).performClick();
        // The dialog's items choose the source; the tests use 0 for the camera and 1 for the
        // gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The intent the app passed to startActivityForResult, which the test answers with
        // receiveResult.
        return shadowOf(mHome).getNextStartedActivityForResult().intent;
    }

    private static File writeImage(File file, int width, int height) throws Exception {
        // A solid-colour bitmap of the given size, saved as JPEG at quality 90; parent folders are
        // created first.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Plays the device's media store: the picked image's file path. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the test can set it after Robolectric has created the provider instance.
         */
        static String sPath;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A one-row cursor with only the DATA column, whatever the Uri, projection, selection
            // or order asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {sPath});
            return cursor;
        }

        // nothing else is asked of it
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
