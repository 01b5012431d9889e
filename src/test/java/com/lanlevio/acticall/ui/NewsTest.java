/*
 * Robolectric tests of the News tab after a login as jdupont through AppTestSupport.openHome, and
 * of the detail screen its list opens. openNews clicks the News tab and returns the view of home
 * page 0. list() takes a page's ListView from that view, and badge() reads a tab's unread count
 * from TabNotificationViewPager's private mNotification field by reflection. The first test checks
 * titles and counts before anything is read; the second opens the first item of page 0, checks the
 * detail, then waits for that page's count to drop by one.
 */
package com.lanlevio.acticall.ui;

import static com.lanlevio.acticall.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlevio.acticall.AppTestSupport;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.ui.activities.HomeActivity;
import com.lanlevio.acticall.ui.activities.NewsDetailActivity;
import com.lanlevio.acticall.ui.view.TabNotificationViewPager;
import com.novoda.imageloader.core.model.ImageTag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The News tab of a user logged in through the stub, and the news detail. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Tab view ids by page index: TABS[p] is the tab whose count badge() reads for page p.
     */
    private static final int[] TABS = {R.id.videos_tab_pager_one, R.id.videos_tab_pager_two, R.id.videos_tab_pager_three};

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    /** jdupont (sites LYON, PARIS): each page holds its category newest first, each tab its unread count. */
    @Test
    public void pagesHoldTheirCategoryNewestFirstAndBadgesCountUnread() throws Exception {
        View news = openNews(AppTestSupport.openHome("jdupont", "secret"));
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("Résultats annuels du groupe", "Nouvelle charte qualité"),
                Arrays.asList("Acticall Sud recrute", "Un nouveau client pour Acticall Nord"),
                Arrays.asList("Travaux au site de Lyon", "Fête du site de Paris"));
        for (int page = 0; page < 3; page++) {
            assertEquals(expected.get(page), titles(list(news, page)));
            // Two per page: nothing has been opened yet, so every listed item counts as unread.
            assertEquals(2, badge(news, page));
        }
        AppTestSupport.render(news.getRootView(), "news");
    }

    /** A tap opens the detail (links kept, images removed, image loaded); the item is read, its badge drops. */
    @Test
    public void tapOpensDetailAndMarksTheNewsRead() throws Exception {
        HomeActivity home = AppTestSupport.openHome("jdupont", "secret");
        View news = openNews(home);
        ListView groupe = list(news, 0);
        // Clicks row 0 of page 0, the first title of the first expected list in the previous test.
        groupe.performItemClick(groupe.getChildAt(0), 0, groupe.getItemIdAtPosition(0));
        NewsDetailActivity detail = AppTestSupport.openStarted(home, NewsDetailActivity.class).get();

        assertEquals("Résultats annuels du groupe", text(detail, R.id.actualiteTitre));
        assertEquals("Une année de croissance pour le groupe.", text(detail, R.id.actualiteChapeau));
        assertTrue(text(detail, R.id.actualiteDate).matches("\\d\\d \\S+ \\d{4}"));
        Spanned contenu = (Spanned) ((TextView) detail.findViewById(R.id.actualiteContenu)).getText();
        // U+FFFC, the object replacement character that stands in the text for an embedded object
        // such as an image span, is stripped and the ends trimmed, so only the paragraphs' text is
        // compared.
        assertEquals("Le chiffre d'affaires progresse de 8 %.\n\nLe détail est sur l'intranet.",
                contenu.toString().replace("\uFFFC", "").trim());
        int link = contenu.toString().indexOf("l'intranet");
        assertEquals("http://news.example/resultats", contenu.getSpans(link, link + 1, URLSpan.class)[0].getURL());
        // URLSpan is itself a ClickableSpan, so a count of two means one more clickable span
        // covers the link besides the URLSpan.
        assertEquals(2, contenu.getSpans(link, link + 1, ClickableSpan.class).length);
        ImageView image = (ImageView) detail.findViewById(R.id.actualiteImage);
        assertEquals("http://news.example/images/actualite-1.png", ((ImageTag) image.getTag()).getUrl());
        // 120 is the width of the stub server's placeholder PNG (120 by 90), so this waits until
        // the loaded bitmap, not just any drawable, is in the view.
        AppTestSupport.waitFor("the image", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 120);
        AppTestSupport.render(detail.getWindow().getDecorView(), "news-detail");

        assertTrue(DataManager.getInstance(home).getActualiteManager().find(1).isRead());
        // Page 0 goes from 2 unread to 1; pages 1 and 2 keep 2, since the opened item is listed on
        // page 0 only.
        AppTestSupport.waitFor("the badge", () -> badge(news, 0) == 1);
        assertEquals(2, badge(news, 1));
        assertEquals(2, badge(news, 2));
        // Fresh rows from the adapter for positions 0 (now read) and 1 (still unread) must differ
        // in typeface.
        TextView read = (TextView) groupe.getAdapter().getView(0, null, groupe).findViewById(R.id.textViewTitle);
        TextView unread = (TextView) groupe.getAdapter().getView(1, null, groupe).findViewById(R.id.textViewTitle);
        assertNotEquals(read.getTypeface(), unread.getTypeface());
    }

    private static View openNews(HomeActivity home) {
        home.findViewById(R.id.tab_home_news).performClick();
        AppTestSupport.waitFor("the news tab", () -> true);
        return AppTestSupport.homePage(home, 0).getView();
    }

    /** The pager adds its pages' lists in page order. */
    private static ListView list(View news, int page) {
        return (ListView) ((ViewGroup) news.findViewById(R.id.videos_pager)).getChildAt(page);
    }

    /**
     * getChildCount counts only the rows the ListView has laid out, not the adapter's items, so
     * this reads the titles on screen.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewTitle)).getText().toString());
        }
        return titles;
    }

    /**
     * getLong reads any integral field up to long by widening. The checked
     * ReflectiveOperationException becomes an AssertionError, so badge() can be called inside the
     * waitFor lambda and fails the test if the field cannot be read.
     */
    private static long badge(View news, int page) {
        try {
            Field count = TabNotificationViewPager.class.getDeclaredField("mNotification");
            count.setAccessible(true);
            return count.getLong(news.findViewById(TABS[page]));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
