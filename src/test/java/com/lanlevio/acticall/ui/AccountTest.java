package com.lanlevio.acticall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanlevio.acticall.Acticall;
import com.lanlevio.acticall.AppTestSupport;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.manager.broadcast.SessionBroadcastReceiver;
import com.lanlevio.acticall.manager.broadcast.SynchronizationBroadcastReceiver;
import com.lanlevio.acticall.manager.model.Authentification;
import com.lanlevio.acticall.manager.model.User;
import com.lanlevio.acticall.manager.model.UserRight;
import com.lanlevio.acticall.manager.modelmanager.UserManager;
import com.lanlevio.acticall.manager.service.SynchronizationService;
import com.lanlevio.acticall.manager.network.WebRequestResponse;
import com.lanlevio.acticall.manager.webresponse.SessionRequestResponse;
import com.lanlevio.acticall.ui.activities.HomeActivity;
import com.lanlevio.acticall.ui.activities.LoginActivity;
import com.nineoldandroids.animation.ValueAnimator;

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

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The account: log in and its refusals, remember me, session check, logout, through the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Application mApp;
    private WebRequestResponse mSessionAnswer;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        mApp = RuntimeEnvironment.getApplication();
        // NineOldAndroids keeps its running animations per thread: a new process starts with none.
        ValueAnimator.clearAllAnimations();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    /** Connect -> token -> synchronisation into SQLite -> Home, which names the user. */
    @Test
    public void logInSynchronisesAndOpensHome() {
        LoginActivity login = start().get();
        logIn(login, false);

        DataManager data = data();
        assertNotNull(data.getAuthentificationManager().find().getToken());
        User user = data.getUserManager().find();
        assertEquals(1042, user.getId());
        assertEquals(7, data.getActualiteManager().findAll().size());
        assertEquals(5, data.getPlanningManager().findAll().size());
        assertEquals(4, data.getVideosManager().findAll().size());
        assertEquals("[LYON, PARIS]", sites(data.getUserManager()).toString());

        HomeActivity home = AppTestSupport.openStarted(login, HomeActivity.class).get();
        AppTestSupport.waitFor("home", () -> true);
        assertEquals("Jean Dupont", ((Button) home.findViewById(R.id.actionbar_logout)).getText().toString());
    }

    /** A wrong password gives the refusal toast and the form again; nothing is stored or started, nothing synchronised. */
    @Test
    public void badPasswordShowsRefusalAndFormAgain() {
        LoginActivity login = start().get();
        submit(login, "jdupont", "mauvais", false);
        waitWhileTimePasses("the refusal", () -> ShadowToast.getLatestToast() != null && AppTestSupport.loginFormShown(login));

        assertEquals(mApp.getString(R.string.user_ldap_forbidden), ShadowToast.getTextOfLatestToast());
        assertNull(data().getAuthentificationManager().find());
        assertNull(shadowOf(mApp).getNextStartedService());
        // The synchronisation started with no authentication stored stops at once; a login still synchronises.
        SynchronizationService service = Robolectric.buildService(SynchronizationService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        logIn(login, false);
        assertEquals(5, data().getPlanningManager().findAll().size());
    }

    /** An empty field gives the "Erreur" dialog and no request (the form is not dismissed). */
    @Test
    public void emptyFieldShowsErrorDialog() {
        LoginActivity login = start().get();
        submit(login, "jdupont", "", false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Erreur", shadowOf(dialog).getTitle().toString());
        assertEquals("Veuillez remplir tous les champs du formulaire.", shadowOf(dialog).getMessage().toString());
        assertTrue(AppTestSupport.loginFormShown(login));
    }

    /** Checked keeps login/password encrypted and pre-fills the next start; unchecked removes them. */
    @Test
    public void rememberMeKeepsThenForgetsCredentials() {
        ActivityController<LoginActivity> first = start();
        logIn(first.get(), true);
        first.pause().stop().destroy();
        assertEquals(HomeActivity.class.getName(), nextStarted());

        SharedPreferences prefs = mApp.getSharedPreferences("com.lanlevio.acticall.preferences", Context.MODE_PRIVATE);
        assertNotEquals("jdupont", prefs.getString("LOGIN", "jdupont"));
        assertNotEquals("secret", prefs.getString("PASSWORD", "secret"));

        LoginActivity next = start().get();
        assertEquals("jdupont", ((EditText) next.findViewById(R.id.connexion_login_edittext)).getText().toString());
        assertEquals("secret", ((EditText) next.findViewById(R.id.connexion_password_edittext)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.connexion_se_souvenir)).isChecked());

        logIn(next, false);
        assertEquals(HomeActivity.class.getName(), nextStarted());
        assertFalse(prefs.contains("LOGIN"));
        assertFalse(prefs.contains("PASSWORD"));
    }

    /** The user's name button -> confirm -> user and rights cleared -> LoginActivity. */
    @Test
    public void logoutClearsUserAndOpensLogin() {
        LoginActivity login = start().get();
        logIn(login, false);
        HomeActivity home = AppTestSupport.openStarted(login, HomeActivity.class).get();

        Button user = (Button) home.findViewById(R.id.actionbar_logout);
        assertEquals("Jean Dupont", user.getText().toString());
        user.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.user_logout), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor("the logout", () -> true);

        UserManager users = data().getUserManager();
        assertNull(users.find());
        assertTrue(users.findAllUserRight().isEmpty());
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }

    /** With a user stored and a valid token the login screen opens Home; after a logout it stays. */
    @Test
    public void sessionCheckReopensHomeUntilLogout() {
        ActivityController<LoginActivity> first = start();
        logIn(first.get(), false);
        first.pause().stop().destroy();
        assertEquals(HomeActivity.class.getName(), nextStarted());

        ActivityController<LoginActivity> again = startCheckingSession();
        assertTrue(((SessionRequestResponse) mSessionAnswer).isValid());
        assertEquals(HomeActivity.class.getName(), nextStarted());
        again.pause().stop().destroy();

        data().getUserManager().logout();
        LoginActivity afterLogout = start().get();
        // The app's requests run one after the other (AsyncTask's serial executor): a session check
        // sent at the start would be answered before this refusal.
        submit(afterLogout, "jdupont", "mauvais", false);
        AppTestSupport.waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertNull(nextStarted());
    }

    /**
     * What the account jobs do when things fail: an unknown token (session check says invalid, the
     * synchronisation's calls get 401), a server that cannot be reached, no network at all.
     */
    @Test
    public void failuresKeepTheFormAndTheStoredData() throws Exception {
        ActivityController<LoginActivity> first = start();
        logIn(first.get(), false);
        first.pause().stop().destroy();
        assertEquals(HomeActivity.class.getName(), nextStarted());
        Authentification stored = data().getAuthentificationManager().find();
        stored.setToken("jeton-inconnu");
        data().getAuthentificationManager().saveAuthentification(stored);

        // Unknown token: the session check answers "not valid" and the form stays.
        ActivityController<LoginActivity> expired = startCheckingSession();
        assertFalse(((SessionRequestResponse) mSessionAnswer).isValid());
        assertNull(nextStarted());
        assertTrue(AppTestSupport.loginFormShown(expired.get()));
        // The synchronisation's calls get 401: it still ends (Home opens) and the stored data stay.
        awaitSynchronization(() -> Acticall.startSynchronizationService(mApp));
        assertEquals(1042, data().getUserManager().find().getId());
        assertEquals(2, data().getUserManager().findAllUserRight().size());
        assertEquals(5, data().getPlanningManager().findAll().size());
        assertEquals(HomeActivity.class.getName(), nextStarted());
        expired.pause().stop().destroy();

        // Server out of reach (the proxy port closed, for this part only): the session check's error
        // toast, then the login's refusal toast and the form again; the stored token stays.
        String port = System.getProperty("https.proxyPort");
        String closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = String.valueOf(socket.getLocalPort());
        }
        System.setProperty("http.proxyPort", closed);
        System.setProperty("https.proxyPort", closed);
        LoginActivity offline;
        try {
            offline = startCheckingSession().get();
            assertEquals("Error 408: SessionWebRequest", ShadowToast.getTextOfLatestToast());
            waitWhileTimePasses("the form", () -> AppTestSupport.loginFormShown(offline));
            submit(offline, "jdupont", "secret", false);
            String refusal = mApp.getString(R.string.user_ldap_forbidden);
            waitWhileTimePasses("the refusal", () -> refusal.equals(ShadowToast.getTextOfLatestToast()) && AppTestSupport.loginFormShown(offline));
        } finally {
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyPort", port);
        }
        assertEquals("jeton-inconnu", data().getAuthentificationManager().find().getToken());

        // No network: the toast, and no request (the form is not dismissed).
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit(offline, "jdupont", "secret", false);
        assertEquals(mApp.getString(R.string.internet_unavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(AppTestSupport.loginFormShown(offline));
    }

    /** The activity the app started last (Robolectric keeps one list for the app), taken off the list. */
    private String nextStarted() {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Waits while time passes on the main looper: the form fades in and out in 500 ms. */
    private static void waitWhileTimePasses(String what, BooleanSupplier condition) {
        AppTestSupport.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Starts LoginActivity and waits for the answer of the session check it sends. */
    private ActivityController<LoginActivity> startCheckingSession() {
        mSessionAnswer = null;
        BroadcastReceiver receiver = new SessionBroadcastReceiver() {
            @Override
            public void onReceiveSessionCheck(Context context, WebRequestResponse response) {
                mSessionAnswer = response;
            }
        };
        mApp.registerReceiver(receiver, SessionBroadcastReceiver.getIntentFilter(mApp));
        ActivityController<LoginActivity> login = start();
        AppTestSupport.waitFor("the session check", () -> mSessionAnswer != null);
        mApp.unregisterReceiver(receiver);
        return login;
    }

    private ActivityController<LoginActivity> start() {
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    private DataManager data() {
        return DataManager.getInstance(mApp);
    }

    private static void submit(LoginActivity login, String user, String password, boolean remember) {
        ((CheckBox) login.findViewById(R.id.connexion_se_souvenir)).setChecked(remember);
        AppTestSupport.submit(login, user, password);
    }

    /** Logs jdupont in and plays the system until the synchronisation has ended. */
    private void logIn(LoginActivity login, boolean remember) {
        awaitSynchronization(() -> submit(login, "jdupont", "secret", remember));
    }

    private void awaitSynchronization(Runnable action) {
        boolean[] done = {false};
        BroadcastReceiver receiver = new SynchronizationBroadcastReceiver() {
            @Override
            protected void onReceiveSynchronizationService(Context context) {
                done[0] = true;
            }
        };
        mApp.registerReceiver(receiver, SynchronizationBroadcastReceiver.getIntentFilter(mApp));
        action.run();
        AppTestSupport.waitFor("the synchronisation", () -> {
            AppTestSupport.runStartedServices();
            return done[0];
        });
        mApp.unregisterReceiver(receiver);
    }

    private static List<String> sites(UserManager users) {
        List<String> sites = new ArrayList<>();
        for (UserRight right : users.findAllUserRight()) {
            sites.add(right.getSite());
        }
        return sites;
    }
}
