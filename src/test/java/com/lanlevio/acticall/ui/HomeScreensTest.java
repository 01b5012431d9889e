/*
 * Robolectric tests of the two entry screens. The launcher intent of the app's own package must
 * resolve first to LoginActivity, whose form starts shown with its progress view hidden.
 * HomeActivity, built after a user is saved through DataManager, must show that user's name on its
 * action bar button and let each of its four tabs select one pager page. tearDown calls
 * AppTestSupport.resetApp after every test.
 */
package com.lanlevio.acticall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanlevio.acticall.AppTestSupport;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ads.ui.AdFragment;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.manager.model.User;
import com.lanlevio.acticall.ui.activities.HomeActivity;
import com.lanlevio.acticall.ui.activities.LoginActivity;
import com.lanlevio.acticall.ui.fragment.AgendaFragment;
import com.lanlevio.acticall.ui.fragment.NewsPagerFragment;
import com.lanlevio.acticall.ui.fragment.VideosPagerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    /** The manifest's launcher is the login form. */
    @Test
    public void launcherShowsLoginForm() throws Exception {
        // Limiting the launcher intent to this app's package keeps other packages' launchers out
        // of the results, so index 0 can only be one of this app's activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // MATCH_ALL asks the package manager not to filter the matches, so an activity is listed
        // even where the platform would otherwise leave it out.
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, PackageManager.MATCH_ALL);
        assertEquals(LoginActivity.class.getName(), launchers.get(0).activityInfo.name);

        // Built with the same launcher intent and taken through setup, which drives create, start
        // and resume and makes the activity visible, so the view states below are those of a
        // freshly shown screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.connexion_container_login).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.connexion_progress_view).getVisibility());
        assertTrue(login.findViewById(R.id.connexion_login_edittext) instanceof EditText);
        assertTrue(login.findViewById(R.id.connexion_password_edittext) instanceof EditText);
        assertTrue(login.findViewById(R.id.connexion_se_souvenir) instanceof CheckBox);
        assertEquals("Connexion", ((Button) login.findViewById(R.id.connexion_valider)).getText().toString());
    }

    /** Home with a stored user: the action bar names the user, the four tabs switch their pages. */
    @Test
    public void homeSwitchesItsFourTabs() throws Exception {
        // Saved before HomeActivity is built, so the user is already stored when the activity is
        // created; the action bar check below expects prenom, a space, then nom: "Jeanne Dupont".
        User user = new User();
        user.setId(7);
        user.setPrenom("Jeanne");
        user.setNom("Dupont");
        DataManager.getInstance(RuntimeEnvironment.getApplication()).getUserManager().saveUser(user);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Jeanne Dupont", ((Button) home.findViewById(R.id.actionbar_logout)).getText().toString());
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_content_pager);
        // Parallel arrays: index i pairs a tab's view id with the fragment class expected at pager
        // position i.
        int[] tabs = {R.id.tab_home_news, R.id.tab_home_agenda, R.id.tab_home_videos, R.id.tab_home_annonces};
        Class<?>[] pages = {NewsPagerFragment.class, AgendaFragment.class, VideosPagerFragment.class, AdFragment.class};
        // Runs from the last tab down to the first (3, 2, 1, 0), so each click after the first
        // moves the pager to a different page than the one before.
        for (int i = tabs.length - 1; i >= 0; i--) {
            home.findViewById(tabs[i]).performClick();
            AppTestSupport.waitFor("page " + i, () -> true);
            assertEquals(i, pager.getCurrentItem());
            for (int t = 0; t < tabs.length; t++) {
                // Exactly one tab is selected at a time: the clicked one gives true and the other
                // three false.
                assertEquals(t == i, home.findViewById(tabs[t]).isSelected());
            }
            Fragment page = AppTestSupport.homePage(home, i);
            assertNotNull(page);
            assertTrue(pages[i].isInstance(page));
            assertNotNull(page.getView());
        }
    }
}
