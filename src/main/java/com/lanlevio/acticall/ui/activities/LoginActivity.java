/*
 * Login screen with two ways into HomeActivity. At creation it registers three receivers and, when
 * a user is already stored, asks the server to check the session, opening HomeActivity if it is
 * valid. Otherwise validerClick checks the network and fields, crossfades to a progress view and
 * requests a token. On success the credentials are saved or cleared per the remember box and
 * synchronisation starts, and its completion opens HomeActivity. HomeActivity is started for a
 * result whose return finishes this screen; isLoginRunning and messageLoginRunning are saved so
 * recreation restores the progress view.
 */
package com.lanlevio.acticall.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.lanlevio.acticall.Acticall;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.manager.broadcast.AuthentificationBroadcastReceiver;
import com.lanlevio.acticall.manager.broadcast.SessionBroadcastReceiver;
import com.lanlevio.acticall.manager.broadcast.SynchronizationBroadcastReceiver;
import com.lanlevio.acticall.manager.network.WebRequestResponse;
import com.lanlevio.acticall.manager.utils.SimpleCrypt;
import com.lanlevio.acticall.manager.webresponse.SessionRequestResponse;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

public class LoginActivity extends Activity {

    /**
     * Tag de LoginActivity
     */
    public static final String TAG = "LoginActivity";

    /** Le view du formulaire de loggin */
    private View mContainerLogin;
    /** Le view du loader de loggin */
    private View mProgressView;
    /** EditText du login */
    private EditText mLoginEditText;
    /** Le edittext du mot de passe */
    private EditText mPasswordEditText;
    /** Le checkbox */
    private CheckBox mSeSouvenirCheckBox;
    /** Indique si l'authentification est en cours */
    private boolean isLoginRunning;
    /** Message affiché pendant que l'authentification a lieu */
    private String messageLoginRunning;
    /** Code de requête du lancement de la page d'accueil */
    private static final int LOGIN_REQUEST_CODE = 10;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate but still before setContentView, as the window feature
        // request requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        // The font is applied only to the two edit texts.
        Typeface fontRoboto = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");
        mLoginEditText = (EditText) findViewById(R.id.connexion_login_edittext);
        mPasswordEditText = (EditText) findViewById(R.id.connexion_password_edittext);
        mLoginEditText.setTypeface(fontRoboto);
        mPasswordEditText.setTypeface(fontRoboto);

        mContainerLogin = findViewById(R.id.connexion_container_login);
        mProgressView = findViewById(R.id.connexion_progress_view);
        mSeSouvenirCheckBox = (CheckBox) findViewById(R.id.connexion_se_souvenir);

        // Ajout des receivers d'authentification, de session et de synchronisation
        this.registerReceiver(authentificationReceiver, AuthentificationBroadcastReceiver.getIntentFilter(this));
        // Receivers are registered before checkSession so its response is received; onDestroy
        // unregisters all three within the same activity lifetime.
        this.registerReceiver(sessionBroadcastReceiver, SessionBroadcastReceiver.getIntentFilter(this));
        this.registerReceiver(synchronizationBroadcastReceiver, SynchronizationBroadcastReceiver.getIntentFilter(this));
        // Vérification de la session de l'utilisateur encore enregistré : le receiver ouvre l'accueil si elle est valide
        if (DataManager.getInstance(this).getUserManager().find() != null) {
            // The form stays visible during this check, since dismissForm is not called here.
            DataManager.getInstance(this).getAuthentificationManager().checkSession(this);
        }
        if (savedInstanceState != null) {

            // Restores the state written by onSaveInstanceState.
            this.isLoginRunning = savedInstanceState.getBoolean("loginRunning");
            this.messageLoginRunning = savedInstanceState.getString("messageLoginRunning");

            if (this.messageLoginRunning == null) {
                this.messageLoginRunning = getResources().getString(R.string.connexion_en_cours);
            }
            // Some login was running before
            if (this.isLoginRunning) {
                // A zero-duration dismissal shows the progress view at once after recreation, with
                // the saved message.
                this.dismissForm(true);
            }

        } else {
            // On a fresh start the field is still null, so the default in-progress message is set.
            if (this.messageLoginRunning == null) {
                this.messageLoginRunning = getResources().getString(R.string.connexion_en_cours);
            }
        }
        // Prefills the fields last, once the views have been looked up above.
        this.getLoginPassword();
    }

    /**
     * Sauvegarde l'état de l'application.
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreate.
        outState.putBoolean("loginRunning", this.isLoginRunning);
        outState.putString("messageLoginRunning", this.messageLoginRunning);
    }

    /**
     * Suppression des receveurs
     */
    @Override
    protected void onDestroy() {
        this.unregisterReceiver(authentificationReceiver);
        this.unregisterReceiver(sessionBroadcastReceiver);
        this.unregisterReceiver(synchronizationBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Réinitialise le login et le mot de passe dans les préférences.
     */
    private void resetLoginPassword() {

        // Same file and keys as saveLoginPassword and getLoginPassword; commit writes
        // synchronously.
        SharedPreferences settings = getSharedPreferences("com.lanlevio.acticall.preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("LOGIN");
        editor.remove("PASSWORD");
        editor.commit();
    }

    /**
     * Sauvegarde le login et le mot de passe dans les préférences de l'application
     */
    private void saveLoginPassword() {

        // Values are stored in their SimpleCrypt.encrypt form and getLoginPassword reverses them
        // with SimpleCrypt.decrypt, so both sides must change together.
        String login = SimpleCrypt.encrypt(mLoginEditText.getText().toString());
        String password = SimpleCrypt.encrypt(mPasswordEditText.getText().toString());

        SharedPreferences settings = getSharedPreferences("com.lanlevio.acticall.preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("LOGIN", login);
        editor.putString("PASSWORD", password);
        editor.commit();
    }

    /**
     * Récupère le login et le mot de passe des préférences de l'application et préremplis
     * les champs du login
     */
    private void getLoginPassword() {

        SharedPreferences settings = getSharedPreferences("com.lanlevio.acticall.preferences", MODE_PRIVATE);
        String login = settings.getString("LOGIN", null);
        String password = settings.getString("PASSWORD", null);

        // The password is restored only when a login is also stored, and the remember box is
        // checked only when both are; startSynchronization saves or removes both keys together.
        if (login != null) {
            login = SimpleCrypt.decrypt(login);
            mLoginEditText.setText(login + "");
            if (password != null) {
                password = SimpleCrypt.decrypt(password);
                mPasswordEditText.setText(password);
                mSeSouvenirCheckBox.setChecked(true);
            }
        }

    }

    /**
     * CallBack appelé à la réception du token. En cas de succès, lance la
     * synchronisation des données.
     */

    private AuthentificationBroadcastReceiver authentificationReceiver = new AuthentificationBroadcastReceiver() {

        @Override
        public void onReceiveAuthentificationToken(Context context, WebRequestResponse response) {
            // Failure returns to the form and resets the flag and the progress message, so a later
            // recreation does not reopen the progress view.
            if (response.isError()) {
                showForm(false);
                isLoginRunning = false;
                messageLoginRunning = getResources().getString(R.string.connexion_en_cours);
                Log.e(TAG, response.getMessage() + "");
                Toast.makeText(LoginActivity.this, getString(R.string.user_ldap_forbidden), Toast.LENGTH_SHORT).show();
            } else {
                // Stays true through synchronisation, so a recreation restores the progress view
                // until HomeActivity opens.
                isLoginRunning = true;
                startSynchronization();
            }

        }
    };

    /**
     * CallBack appelé lorsque la vérification du session est appelé.
     */

    private SessionBroadcastReceiver sessionBroadcastReceiver = new SessionBroadcastReceiver() {

        @Override
        public void onReceiveSessionCheck(Context context, WebRequestResponse response) {

            // An error shows the form and the error text; a valid session opens HomeActivity, and
            // an invalid one does nothing, leaving the form for a manual login.
            if (response.isError()) {
                showForm(false);
                Toast.makeText(context, response.getError(), Toast.LENGTH_SHORT).show();
            } else {
                SessionRequestResponse sessionRequestResponse = (SessionRequestResponse) response;
                if (sessionRequestResponse.isValid()) {
                    launchHomeActivity();
                }
            }

        }
    };

    /**
     * Lance l'écran d'accueil une fois la synchronisation des données terminée.
     */
    private SynchronizationBroadcastReceiver synchronizationBroadcastReceiver = new SynchronizationBroadcastReceiver() {

        @Override
        protected void onReceiveSynchronizationService(Context context) {
            // Opens HomeActivity when the synchronisation service broadcasts that it is done.
            launchHomeActivity();

        }
    };

    /**
     * Le boutton connexion.
     */
    public void validerClick(final View view) {
        // Network is checked before the fields, so an offline user sees only the connectivity
        // toast.
        if (!isNetworkAvailable()) {
            Toast.makeText(LoginActivity.this, getString(R.string.internet_unavailable), Toast.LENGTH_SHORT).show();
        } else {
            if (!this.isFieldValid()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Erreur");
                alert.setMessage("Veuillez remplir tous les champs du formulaire.");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            } else {
                // Récupèration du login
                String login = mLoginEditText.getText().toString();
                String password = mPasswordEditText.getText().toString();

                // Values are read before the form fades out; isLoginRunning is set now so a
                // recreation while waiting for the token keeps the progress view.
                this.dismissForm(false);
                this.isLoginRunning = true;
                DataManager.getInstance(this).getAuthentificationManager().getToken(this, login, password);
            }
        }
    }

    /**
     * Vérifie si les champs sont renseignés.
     * @return {@code true} si les champs sont renseignés
     */
    private boolean isFieldValid() {
        // Only empty text fails; whitespace such as a single space counts as filled.
        return !mLoginEditText.getText().toString().equals("") && !mPasswordEditText.getText().toString().equals("");
    }

    /**
     * Lance l'activité principale lorsque le chargement est terminé
     */
    private void launchHomeActivity() {

        final Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
        // Started for result with code 10 so onActivityResult can close this screen once
        // HomeActivity returns.
        startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /**
     * Ferme l'écran de connexion au retour de l'activité principale.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == LOGIN_REQUEST_CODE) {
            // Any result code for this request finishes the login screen, including
            // RESULT_CANCELED from back.
            this.finish();
        }
    }

    /**
     * Masque le formulaire de loggin et affiche l'écran de chargement.
     * 
     * @param isNoAnimation
     *            {@code true} pour afficher sans animation
     */
    private void dismissForm(boolean isNoAnimation) {

        // Ajout du texte dans la barre
        ((TextView) findViewById(R.id.connexion_progress_txt)).setText(messageLoginRunning + "");

        // Fades the form from alpha 1 to 0 over 500 ms, or instantly when isNoAnimation is true,
        // while the update listener sets the progress view's alpha to 1 minus the form's: at a
        // form value of 0.25 the progress view is at 0.75.
        ObjectAnimator alphaLoginAnimator = ObjectAnimator.ofFloat(mContainerLogin, "alpha", 1f, 0f);
        alphaLoginAnimator.setDuration(isNoAnimation ? 0 : 500);
        alphaLoginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator v) {
                // The animated value is read back through its string form as a float.
                final float value = Float.valueOf(v.getAnimatedValue().toString());
                ViewHelper.setAlpha(mProgressView, 1 - value);
            }
        });
        alphaLoginAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mContainerLogin.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end the form is GONE, so it no longer takes space or touches, and only
                // the progress view remains.
                mContainerLogin.setVisibility(View.GONE);
                mProgressView.setVisibility(View.VISIBLE);
            }

        });
        alphaLoginAnimator.start();
    }

    /**
     * Affiche le formulaire de loggin.
     */
    private void showForm(boolean isNoAnimation) {
        ObjectAnimator alphaLoginAnimator;
        // Mirror of dismissForm: the form fades in from 0 to 1 while the progress view fades out
        // and ends GONE.
        alphaLoginAnimator = ObjectAnimator.ofFloat(mContainerLogin, "alpha", 0f, 1f);
        alphaLoginAnimator.setDuration(isNoAnimation ? 0 : 500);
        alphaLoginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator v) {
                final float value = Float.valueOf(v.getAnimatedValue().toString());
                ViewHelper.setAlpha(mProgressView, 1 - value);
            }
        });
        alphaLoginAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mContainerLogin.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mContainerLogin.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.GONE);
            }

        });
        alphaLoginAnimator.start();
    }

    /**
     * Lance le service de synchronisation.
     */
    private void startSynchronization() {
        // Sauvegarde des identifiants de l'utilisateur si la case se souvenir est cochée
        if (mSeSouvenirCheckBox.isChecked()) {
            // Saving or clearing only after a successful token means stored credentials are ones
            // the server accepted.
            this.saveLoginPassword();
        } else {
            this.resetLoginPassword();
        }
        // Updates the message so a recreation during synchronisation restores this text instead of
        // the connecting one.
        messageLoginRunning = getString(R.string.synchronization_data);
        ((TextView) findViewById(R.id.connexion_progress_txt)).setText(messageLoginRunning);
        Acticall.startSynchronizationService(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * @return {@code true} si une connexion réseau est active
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
