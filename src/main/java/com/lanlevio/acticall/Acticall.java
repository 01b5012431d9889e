package com.lanlevio.acticall;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lanlevio.acticall.manager.service.SynchronizationService;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.LoaderSettings;
import com.parse.Parse;

/**
 * Application : initialise Parse et le chargeur d'images partagé, démarre et arrête la synchronisation.
 */
public class Acticall extends Application {

    /** Identifiant de l'application Parse */
    private static final String PARSE_APPLICATION_ID = "acticall-application-id";
    /** Clé client Parse */
    private static final String PARSE_CLIENT_KEY = "acticall-client-key";

    /** Le chargeur d'images partagé par les écrans */
    private static ImageManager sImageManager;

    @Override
    public void onCreate() {
        super.onCreate();
        sImageManager = new ImageManager(this, new LoaderSettings.SettingsBuilder().build(this));
        Parse.initialize(this, PARSE_APPLICATION_ID, PARSE_CLIENT_KEY);
    }

    public static ImageManager getImageLoader() {
        return sImageManager;
    }

    /**
     * Démarre le service de synchronisation des données.
     */
    public static void startSynchronizationService(Context context) {
        context.startService(new Intent(context, SynchronizationService.class));
    }

    /**
     * Arrête le service de synchronisation des données.
     */
    public static void stopSynchronizationService(Context context) {
        context.stopService(new Intent(context, SynchronizationService.class));
    }
}
