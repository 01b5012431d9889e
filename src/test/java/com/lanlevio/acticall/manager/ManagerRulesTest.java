/*
 * Robolectric tests of the query rules behind the news, planning and video lists, over rows saved
 * straight through the managers of the DataManager singleton. Each test saves a small hand-built
 * set. It then checks which rows each finder returns, in which order, and how many are counted
 * unread. One test also drives PlanningWebRequest with canned answers and collects what a
 * registered PlanningBroadcastReceiver gets. Factories build rows with dates in one fixed month,
 * and helpers flatten results to ids or tasks so that whole lists compare in one assertion.
 */
package com.lanlevio.acticall.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.lanlevio.acticall.AppTestSupport;
import com.lanlevio.acticall.manager.broadcast.PlanningBroadcastReceiver;
import com.lanlevio.acticall.manager.constants.BroadcastConstants;
import com.lanlevio.acticall.manager.model.Actualite;
import com.lanlevio.acticall.manager.model.Planning;
import com.lanlevio.acticall.manager.model.Videos;
import com.lanlevio.acticall.manager.modelmanager.ActualiteManager;
import com.lanlevio.acticall.manager.modelmanager.ActualiteManager.ActualiteCategorie;
import com.lanlevio.acticall.manager.modelmanager.PlanningManager;
import com.lanlevio.acticall.manager.modelmanager.VideosManager;
import com.lanlevio.acticall.manager.network.WebRequest;
import com.lanlevio.acticall.manager.network.WebRequestResponse;
import com.lanlevio.acticall.manager.webrequest.PlanningWebRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/** The query rules the News, Agenda and Videos tabs rest on, over plain inserted rows. */
@RunWith(RobolectricTestRunner.class)
public class ManagerRulesTest {

    /**
     * All managers come from this one DataManager instance of the application.
     */
    private final DataManager mData = DataManager.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    /** Groupe: no filiale nor site; Filiale: a filiale, no site; Site: one of the given sites, whatever its filiale. */
    @Test
    public void newsCategoriesNewestFirstAndUnreadCounts() {
        ActualiteManager news = mData.getActualiteManager();
        // Ids 1 to 3 have neither filiale nor site, 4 and 5 have a filiale only, and 6 to 8 have a
        // site (7 has a filiale too); the fourth argument is the day and the fifth the read flag.
        news.saveActualites(Arrays.asList(
                news(1, "", "", 2, false), news(2, "", "", 5, true), news(3, "", "", 3, false),
                news(4, "Sud", "", 4, false), news(5, "Nord", "", 1, true),
                news(6, "", "LYON", 1, false), news(7, "Sud", "PARIS", 6, false), news(8, "", "MARSEILLE", 7, false)), false);
        List<String> sites = Arrays.asList("LYON", "PARIS");

        // Groupe sorted newest first: days 5, 3 and 2 give ids 2, 3, 1.
        assertEquals(Arrays.asList(2, 3, 1), ids(news.findActualitesGroupe()));
        // Filiale takes 4 (day 4) then 5 (day 1), whatever the filiale's name.
        assertEquals(Arrays.asList(4, 5), ids(news.findActualitesFiliale()));
        // Site takes 7 (PARIS, day 6) before 6 (LYON, day 1); 7 is kept despite its filiale, and 8
        // is left out because MARSEILLE is not given.
        assertEquals(Arrays.asList(7, 6), ids(news.findActualitesSite(sites)));
        // Worked: Groupe counts 1 and 3, as 2 is read; Filiale counts only 4, as 5 is read; LYON
        // and PARIS count 6 and 7; MARSEILLE alone counts 8.
        assertEquals(2, news.countUnread(ActualiteCategorie.Groupe, null));
        assertEquals(1, news.countUnread(ActualiteCategorie.Filiale, null));
        assertEquals(2, news.countUnread(ActualiteCategorie.Site, sites));
        assertEquals(1, news.countUnread(ActualiteCategorie.Site, Collections.singletonList("MARSEILLE")));

        // A new synchronisation brings the read news 2 again unread: it stays read.
        news.saveActualites(Collections.singletonList(news(2, "", "", 5, false)), true);
        // Still only 1 and 3 are unread, so the saved row 2 kept its read flag.
        assertEquals(2, news.countUnread(ActualiteCategorie.Groupe, null));
    }

    /** A day at any hour gives its rows; a week number its rows; a range [start, end) one row a day, no "repos". */
    @Test
    public void planningsByDayWeekAndRange() {
        PlanningManager plannings = mData.getPlanningManager();
        plannings.save(Arrays.asList(
                planning(18, "12", "08:00", "réunion"), planning(18, "12", "14:00", "production"),
                planning(19, "12", "09:00", "production"), planning(20, "12", "", "repos"),
                planning(25, "13", "09:00", "formation")));

        // A 15:30 time still finds both rows of day 18, so only the day counts, and they come as
        // réunion then production.
        assertEquals(Arrays.asList("réunion", "production"), taches(plannings.findAll(day(18, 15, 30))));
        // 09:00 falls between the two start times, yet both rows still come back.
        assertEquals(Arrays.asList("réunion", "production"), taches(plannings.findAll(day(18, 9, 0))));
        // A day with no row gives an empty list.
        assertEquals(Collections.emptyList(), taches(plannings.findAll(day(21, 15, 30))));
        // Week "12" has four rows, the repos one included: two on day 18, one each on days 19 and
        // 20.
        assertEquals(4, plannings.findAll(12).size());
        assertEquals(Arrays.asList("formation"), taches(plannings.findAll(13)));
        // Worked: from day 18 to day 25, day 25 is left out as the end, day 20 is dropped as
        // repos, and day 18's two rows give one, so days 18 and 19 remain.
        List<Planning> month = plannings.findAll(day(18, 0, 0), day(25, 0, 0));
        assertEquals(Arrays.asList(day(18, 0, 0), day(19, 0, 0)), Arrays.asList(month.get(0).getDate(), month.get(1).getDate()));
        assertEquals(2, month.size());
    }

    /** GetPlannings' answer: a line with no duration is kept; an answer that cannot be read is broadcast as an error. */
    @Test
    public void planningAnswerSavedOrBroadcastAsError() {
        Context app = RuntimeEnvironment.getApplication();
        List<WebRequestResponse> received = new ArrayList<>();
        // The receiver collects each planning response and is registered with the filter the
        // receiver class provides.
        app.registerReceiver(new PlanningBroadcastReceiver() {
            @Override
            public void onReceivePlanning(Context context, WebRequestResponse response) {
                received.add(response);
            }
        }, PlanningBroadcastReceiver.getIntentFilter(app));
        // The response intent carries SERVICE_PLANNING as its service extra; the last argument is
        // null.
        PlanningWebRequest request = new PlanningWebRequest(app, new Intent(BroadcastConstants.ACTION_WEB_REQUEST_RESPONSE)
                .putExtra(BroadcastConstants.ACTION_WEB_REQUEST_SERVICE, BroadcastConstants.SERVICE_PLANNING), mData.getPlanningManager(), null);

        // One pipe-separated line whose last field is empty; it is saved under day 18 with its
        // task read as "réunion" in lower case.
        request.onSuccessWebRequest(answer("[\"2024|12|18/03/2024|08:00|12:00|Réunion|\"]"));
        // The response comes by broadcast and not within this call, so the test polls until it
        // arrives.
        AppTestSupport.waitFor("the planning", () -> received.size() == 1);
        assertFalse(received.get(0).isError());
        assertEquals(Arrays.asList("réunion"), taches(mData.getPlanningManager().findAll(day(18, 0, 0))));

        // Plain text in place of the expected array.
        request.onSuccessWebRequest(answer("Erreur interne"));
        AppTestSupport.waitFor("the error", () -> received.size() == 2);
        assertTrue(received.get(1).isError());
    }

    private static WebRequest answer(String body) {
        // Only the response bytes matter to onSuccessWebRequest here; the body is stored as UTF-8
        // bytes.
        WebRequest request = new WebRequest("https://services.example/");
        request.setResponseData(body.getBytes(StandardCharsets.UTF_8));
        return request;
    }

    /** Keywords: "groupe", "filiales", or "sites" with one of the user's sites; newest first. */
    @Test
    public void videosByKeywords() {
        VideosManager videos = mData.getVideosManager();
        // Each keyword string starts with its category word, and the sites ones add a site name.
        videos.saveVideos(Arrays.asList(
                video("g1", "groupe", 1), video("g2", "groupe LYON", 3), video("f1", "filiales", 2),
                video("s1", "sites LYON", 4), video("s2", "sites PARIS", 6), video("s3", "sites MARSEILLE", 5)));

        // "groupe LYON" still counts as groupe, and newest first puts g2 (day 3) before g1 (day
        // 1).
        assertEquals(Arrays.asList("g2", "g1"), videoIds(videos.findAllGroup()));
        assertEquals(Arrays.asList("f1"), videoIds(videos.findAllFiliales()));
        assertEquals(Arrays.asList("s1"), videoIds(videos.findAllSites(Arrays.asList("LYON"))));
        // Several sites merge into one list by date: s2 (day 6) comes before s1 (day 4).
        assertEquals(Arrays.asList("s2", "s1"), videoIds(videos.findAllSites(Arrays.asList("LYON", "PARIS"))));
        // The order of the given sites does not matter: s2, s3, s1 follow their days 6, 5, 4.
        assertEquals(Arrays.asList("s2", "s3", "s1"), videoIds(videos.findAllSites(Arrays.asList("MARSEILLE", "LYON", "PARIS"))));
        // With no sites given, nothing is returned, even though site videos exist.
        assertEquals(Collections.emptyList(), videoIds(videos.findAllSites(Collections.<String>emptyList())));
    }

    private static Date day(int dayOfMarch2024, int hour, int minute) {
        // Every test date falls in one fixed month, and only the day and time vary.
        return new GregorianCalendar(2024, Calendar.MARCH, dayOfMarch2024, hour, minute).getTime();
    }

    private static Actualite news(int id, String filiale, String site, int day, boolean read) {
        Actualite a = new Actualite();
        a.setId(id);
        a.setFiliale(filiale);
        a.setSite(site);
        a.setDate(day(day, 10, 0));
        a.setRead(read);
        return a;
    }

    private static Planning planning(int day, String semaine, String debut, String tache) {
        Planning p = new Planning();
        p.setDate(day(day, 0, 0));
        p.setSemaine(semaine);
        p.setHeureDebut(debut);
        p.setTache(tache);
        return p;
    }

    private static Videos video(String id, String keywords, int day) {
        Videos v = new Videos();
        v.setId(id);
        v.setKeywords(keywords);
        v.setDatePublication(day(day, 12, 0));
        return v;
    }

    private static List<Integer> ids(List<Actualite> list) {
        // Flattening to ids lets order and content be checked with a single assertEquals; taches
        // and videoIds do the same for tasks and video ids.
        List<Integer> ids = new ArrayList<>();
        for (Actualite a : list) {
            ids.add(a.getId());
        }
        return ids;
    }

    private static List<String> taches(List<Planning> list) {
        List<String> taches = new ArrayList<>();
        for (Planning p : list) {
            taches.add(p.getTache());
        }
        return taches;
    }

    private static List<String> videoIds(List<Videos> list) {
        List<String> ids = new ArrayList<>();
        for (Videos v : list) {
            ids.add(v.getId());
        }
        return ids;
    }
}
