/*
 * Holds the app's data managers in one shared instance: getInstance builds it on first call, and
 * the constructor wires five managers to a single DatabaseHelper and the ad manager to the web
 * service, so every caller gets the same manager objects through the getters.
 */
package com.lanlevio.acticall.manager;

import android.content.Context;

import com.lanlevio.acticall.ads.data.AdManager;
import com.lanlevio.acticall.ads.data.request.AdWSManager;
import com.lanlevio.acticall.manager.databases.DatabaseHelper;
import com.lanlevio.acticall.manager.modelmanager.ActualiteManager;
import com.lanlevio.acticall.manager.modelmanager.AuthentificationManager;
import com.lanlevio.acticall.manager.modelmanager.PlanningManager;
import com.lanlevio.acticall.manager.modelmanager.UserManager;
import com.lanlevio.acticall.manager.modelmanager.VideosManager;

/**
 * Manager de base pour accéder à la data
 */
public class DataManager {


    private static DataManager sInstance;

    /**
     * Only the first caller's context is used; later calls return the stored instance and ignore
     * the context they pass.
     */
    public static DataManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new DataManager(context);
        return sInstance;
    }

    private final AuthentificationManager mAuthentificationManager;
    private final ActualiteManager mActualiteManager;
    private final UserManager mUserManager;
    private final PlanningManager mPlanningManager;
    private final VideosManager mVideosManager;
    private final AdManager mAdManager;

    /**
     * The constructor is public, so a direct call builds a separate set of managers with their own
     * DatabaseHelper, apart from the shared instance.
     */
    public DataManager(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        mAuthentificationManager = new AuthentificationManager(dbHelper);
        mActualiteManager = new ActualiteManager(dbHelper);
        mUserManager = new UserManager(dbHelper);
        mPlanningManager = new PlanningManager(dbHelper);
        mVideosManager = new VideosManager(dbHelper);
        // This reads the authentication manager field, so it must stay after that assignment.
        mAdManager = new AdWSManager(context, mAuthentificationManager);
    }

    /**
     * Retourne l'instance du manager d'authentification
     */
    public AuthentificationManager getAuthentificationManager() {
        return mAuthentificationManager;
    }

    /**
     * Retourne le manager d'actualités
     */
    public ActualiteManager getActualiteManager() {
        return mActualiteManager;
    }

    /**
     * Retourne le manager des utilisateurs pour les profils
     */
    public UserManager getUserManager() {
        return mUserManager;
    }

    /**
     * Retourne le manager du planning
     */
    public PlanningManager getPlanningManager() {
        return mPlanningManager;
    }

    public VideosManager getVideosManager() {
        return mVideosManager;
    }

    /**
     * Unlike the other getters, this returns the web-service ad manager rather than one built on
     * the database helper.
     */
    public AdManager getAdManager() {
        return mAdManager;
    }
}
