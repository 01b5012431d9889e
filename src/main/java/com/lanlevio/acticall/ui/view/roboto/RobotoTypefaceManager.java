/*
 * Caches the light and bold Roboto typefaces in static fields. The first call of each getter reads
 * the font file from the assets, and later calls return the same Typeface without using the
 * context.
 */
package com.lanlevio.acticall.ui.view.roboto;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the Roboto typefaces from the assets once and keeps them for every view.
 */
public class RobotoTypefaceManager {

    private static final String ROBOTO_LIGHT_PATH = "fonts/Roboto-Light.ttf";
    private static final String ROBOTO_BOLD_PATH = "fonts/Roboto-Bold.ttf";

    private static Typeface sRobotoLight;
    private static Typeface sRobotoBold;

    /**
     * The typeface is kept for the life of the process, so every view that asks gets the same
     * instance.
     */
    public static Typeface getRobotoLightTypeface(Context context) {
        if (sRobotoLight == null) {
            sRobotoLight = Typeface.createFromAsset(context.getAssets(), ROBOTO_LIGHT_PATH);
        }
        return sRobotoLight;
    }

    public static Typeface getRobotoBoldTypeface(Context context) {
        if (sRobotoBold == null) {
            sRobotoBold = Typeface.createFromAsset(context.getAssets(), ROBOTO_BOLD_PATH);
        }
        return sRobotoBold;
    }
}
