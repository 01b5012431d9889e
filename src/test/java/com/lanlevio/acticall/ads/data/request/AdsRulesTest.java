/*
 * Robolectric tests of the ads layer. They build list-query URLs from a Filter and parse JSON
 * answers into ads, field-error maps and CGU acceptance. They check how request errors become
 * broadcast WebserviceErrors, and how ad and separator rows are drawn by holder adapters. Each
 * request object is built over the application and the authentication manager of the DataManager
 * singleton. Results sent by broadcast are read back as the last intent recorded by Robolectric's
 * shadow of the application, and AppTestSupport.resetApp runs after every test.
 */
package com.lanlevio.acticall.ads.data.request;

import static com.lanlevio.acticall.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.lanlevio.acticall.AppTestSupport;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.acticall.ads.data.AdType;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.ads.data.Category;
import com.lanlevio.acticall.ads.data.Filter;
import com.lanlevio.acticall.ads.data.WebserviceError;
import com.lanlevio.acticall.ads.ui.AdFragment;
import com.lanlevio.acticall.ads.ui.AdHolder;
import com.lanlevio.acticall.ads.ui.AdTitleSeparator;
import com.lanlevio.acticall.ads.ui.MyFavoriteAdHolder;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.manager.modelmanager.AuthentificationManager;
import com.lanlevio.ui.HolderAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;

/** The ads rules: the list query, the reading of ads, field errors and error answers, the rows of the lists. */
@RunWith(RobolectricTestRunner.class)
public class AdsRulesTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Taken from the DataManager singleton, so every request built in this class shares the same
     * authentication manager.
     */
    private final AuthentificationManager mAuth = DataManager.getInstance(mApp).getAuthentificationManager();

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    @Test
    public void listQueryCarriesTheFilter() throws Exception {
        // With no filter the URL ends in a bare '?'.
        assertEquals("https://portal.example/ads/list?", new AdsWebRequest(mApp, mAuth, null).createRequest().getUrl());
        Filter filter = new Filter();
        filter.setCategories(new LinkedHashSet<Category>());
        // An empty category set adds no parameter, so the URL is the same bare '?'.
        assertEquals("https://portal.example/ads/list?", new AdsWebRequest(mApp, mAuth, filter).createRequest().getUrl());

        filter.setCategories(new LinkedHashSet<>(Arrays.asList(new Category(2, "Véhicules"), new Category(5, "Loisirs"))));
        filter.setTypes(Collections.singleton(AdType.Proposer));
        filter.setDate(new GregorianCalendar(2014, Calendar.MARCH, 5, 17, 30).getTime());
        String url = new AdsWebRequest(mApp, mAuth, filter).createRequest().getUrl();
        // The categories come first, in the set's insertion order (2 then 5, kept by the
        // LinkedHashSet).
        assertTrue(url, url.startsWith("https://portal.example/ads/list?categories[]=2&categories[]=5&"));
        // The pairs after the category pairs have no fixed order, so the query after '?' is split
        // on '&' and sorted before it is compared.
        List<String> pairs = new ArrayList<>(Arrays.asList(url.substring(url.indexOf('?') + 1).split("&")));
        Collections.sort(pairs);
        // Worked: the type Proposer gives offer=1 and search=0, and the date keeps only its day in
        // yyyy-MM-dd form, losing the 17:30 time.
        assertEquals(Arrays.asList("categories[]=2", "categories[]=5", "date=2014-03-05", "offer=1", "search=0"), pairs);
    }

    @Test
    public void adsAreReadWithTheirPricesStatesAndSites() throws Exception {
        AdsWebRequest request = new AdsWebRequest(mApp, mAuth, null);
        // The four ads cover a full ad, an empty category with empty lists, a zero price, and an
        // ad with none of the optional keys.
        List<Ad> ads = request.parseJson(new JSONObject("{annonces:["
                + "{id:'1', dateCreation:'2014-03-05 10:00:00', owned:true, followed:true, prix:12.5, monnaie:'MAD',"
                + " type:'proposer', titre:'Vélo', nom:'Jean', categorie:{id:5, label:'Loisirs'},"
                + " sites:[{nom:'LYON'},{nom:'PARIS'}], images:['https://portal.example/ads/images/a.jpg'],"
                + " reponses:[{id:'9', message:'Oui', nom:'Jean', owned:true}]},"
                + "{id:'2', dateCreation:'2014-03-06 09:00:00', followed:true, categorie:{}, sites:[], reponses:[], images:[]},"
                + "{id:'3', dateCreation:'2014-03-04 23:59:59', prix:0, categorie:{id:1}, sites:[{nom:'LYON'}], reponses:[], images:[]},"
                + "{id:'6', dateCreation:'2014-03-03 08:00:00'}]}")); // no category, sites, answers nor images: none
        List<String> read = new ArrayList<>();
        for (Ad ad : ads) {
            // Each ad is flattened to one string: id, state, price, currency, type, sites, then
            // category id and name run together, then images.
            read.add(ad.getId() + " " + ad.getAdState() + " " + ad.getPrice() + " " + ad.getCurrency() + " " + ad.getType()
                    + " " + ad.getSites() + " " + ad.getCategory().getId() + ad.getCategory().getName() + " " + ad.getBitmaps());
        }
        // newest first; owned wins over followed; no price is NaN, apart from 0; EUR and Rechercher by default
        assertEquals(Arrays.asList("2 followed NaN EUR Rechercher [] 0 []",
                "1 mine 12.5 MAD Proposer [LYON, PARIS] 5Loisirs [https://portal.example/ads/images/a.jpg]",
                "3 unfollowed 0.0 EUR Rechercher [LYON] 1 []", "6 unfollowed NaN EUR Rechercher [] 0 []"), read);
        // After the newest-first sort, index 1 is ad '1'; its single answer has owned true and
        // reads as coming from the author.
        assertTrue(ads.get(1).getComments().iterator().next().isFromAuthor());

        // the followed list sets the states from its two arrays, whatever the flags say
        MyAdsRequest mine = new MyAdsRequest(mApp, mAuth);
        // Ad '4' has owned true, yet it is read as followed because it sits in the followed array.
        assertEquals(Ad.AdState.followed, mine.parseJson(new JSONObject("{annonces:{my_annonces:[],"
                + " followed:[{id:'4', dateCreation:'2014-03-05 10:00:00', owned:true, categorie:{}, sites:[], reponses:[], images:[]}]}}"))
                .getFollowedsAds().get(0).getAdState());

        // one ad without its date (yyyy-MM-dd HH:mm:ss) fails the whole list: an error is broadcast, no content
        request.onResponse(new JSONObject("{annonces:[{id:'5', dateCreation:'05/03/2014'}]}"));
        // onResponse answers through a broadcast, so its result is read back from the last intent
        // sent.
        Intent sent = lastBroadcast();
        assertFalse(sent.hasExtra("CONTENT_RESPONSE"));
        // The error kept in ERROR_RESPONSE carries error_unknown as its resid.
        assertEquals(R.string.error_unknown, ((WebserviceError) sent.getSerializableExtra("ERROR_RESPONSE")).getResid());
    }

    @Test
    public void fieldErrorsAndErrorAnswers() throws Exception {
        // A DeleteAd action over an empty Ad; its parseJson returns a map from field name to
        // message.
        AdAction action = new AdAction(mApp, mAuth, AdsConstants.WebService.DeleteAd, new Ad());
        // Copying into a TreeMap sorts the keys, nom before titre, so toString does not depend on
        // the parsed map's order.
        assertEquals("{nom=Le nom est obligatoire., titre=Le titre est obligatoire.}", new TreeMap<>(action.parseJson(
                new JSONObject("{annonce:{error:{titre:'Le titre est obligatoire.', nom:'Le nom est obligatoire.'}}}"))).toString());
        // No error key and an empty error object both give an empty map.
        assertTrue(action.parseJson(new JSONObject("{annonce:{id:'4'}}")).isEmpty());
        assertTrue(action.parseJson(new JSONObject("{annonce:{id:'4', error:{}}}")).isEmpty());
        action.onResponse(new JSONObject("{annonces:[]}")); // no "annonce": an error, not an empty success
        assertEquals(R.string.error_unknown, error(lastBroadcast()).getResid());
        // The CGU answer becomes a map of strings: the JSON boolean true is read as the text
        // "true".
        assertEquals(Collections.singletonMap("acceptees", "true"),
                new AcceptCGUWebRequest(mApp, mAuth).parseJson(new JSONObject("{cgu:{acceptees:true}}")));

        // A 403 authentication failure is reported with AdFragment.SHOW_CGU as its resid.
        action.onErrorResponse(new AuthFailureError(new NetworkResponse(403, new byte[0], Collections.<String, String>emptyMap(), false)));
        assertEquals(AdFragment.SHOW_CGU, error(lastBroadcast()).getResid());
        // A 500 server error is reported as error_server.
        action.onErrorResponse(new ServerError(new NetworkResponse(500, new byte[0], Collections.<String, String>emptyMap(), false)));
        assertEquals(R.string.error_server, error(lastBroadcast()).getResid());
        action.onErrorResponse(new NoConnectionError()); // no answer at all: the network error is told
        assertEquals(R.string.error_network, error(lastBroadcast()).getResid());
    }

    /**
     * Robolectric's shadow records every broadcast intent in order, so the last one is the latest
     * answer; if none was sent, get(-1) throws.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static WebserviceError error(Intent intent) {
        // getSerializableExtra returns null when the ERROR_RESPONSE extra is absent.
        return (WebserviceError) intent.getSerializableExtra("ERROR_RESPONSE");
    }

    @Test
    public void mixedRowsGetTheirOwnViewsAndAdRowsAreRecycled() {
        // setup() takes the activity through creation and resume, which gives a real inflater and
        // context for the rows.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout parent = new LinearLayout(activity);
        Ad free = ad("Vélo", 0, "EUR"), priced = ad("Studio", 450, "MAD");
        // The favourites adapter holds separators and ads in one list of Object.
        HolderAdapter<Object> mixed = MyFavoriteAdHolder.createAdapter(activity.getLayoutInflater(), activity);
        mixed.addAll(Arrays.asList(new AdTitleSeparator("Mes annonces", R.drawable.icon_annonce_perso), free,
                new AdTitleSeparator("Mes annonces suivies", R.drawable.icon_annonce_suivie), priced));

        View title = mixed.getView(0, null, parent);
        assertEquals("Mes annonces", text(title, R.id.ad_separator_libelle));
        // the title row offered back for an ad row is not reused: a row of the ad's own kind is made
        View adRow = mixed.getView(1, title, parent);
        // A different instance shows that a new ad row was inflated.
        assertNotSame(title, adRow);
        assertEquals("Vélo", text(adRow, R.id.ad_cell_title));
        assertEquals("", text(adRow, R.id.ad_cell_price)); // no price shown for 0
        // An ad row offered back for a separator position still gives a separator that shows its
        // own label.
        View secondTitle = mixed.getView(2, adRow, parent);
        assertEquals("Mes annonces suivies", text(secondTitle, R.id.ad_separator_libelle));
        assertEquals("Studio", text(mixed.getView(3, secondTitle, parent), R.id.ad_cell_title));

        // This adapter holds ads only, so a row offered back is always of the right kind.
        HolderAdapter<Ad> list = AdHolder.createAdapter(activity.getLayoutInflater(), activity);
        list.addAll(Arrays.asList(free, priced));
        View row = list.getView(0, null, parent);
        // The row built for the free ad comes back rebound to the priced ad, as the text checks
        // that follow show.
        assertSame(row, list.getView(1, row, parent));
        assertEquals("Studio", text(row, R.id.ad_cell_title));
        // The author line joins "Publiée par", the author and the sites.
        assertEquals("Publiée par Marie - LYON", text(row, R.id.ad_cell_author));
        // Worked: 450 in MAD shows with two decimals and a comma; \h turns any horizontal space,
        // such as a non-breaking one, into a plain space before the comparison.
        assertEquals("450,00 MAD", text(row, R.id.ad_cell_price).replaceAll("\\h", " "));
    }

    /**
     * Only the title, price and currency vary; each ad gets the same author, one site (LYON), the
     * type Proposer, category 5 and the current date.
     */
    private static Ad ad(String title, double price, String currency) {
        Ad ad = new Ad();
        ad.setTitle(title);
        ad.setAuthor("Marie");
        ad.getSites().add("LYON");
        ad.setType(AdType.Proposer);
        ad.setCategory(new Category(5, "Loisirs"));
        ad.setDate(new Date());
        ad.setPrice(price);
        ad.setCurrency(currency);
        return ad;
    }
}
