/*
 * Shared keys and ids for web request broadcasts. The strings name the intent actions and their
 * extra keys, and the integers tell receivers which request a response belongs to. Receivers
 * implement this interface so they can use the names without qualification.
 */
package com.lanlevio.acticall.manager.constants;

public interface BroadcastConstants {

    public static final String ACTION_WEB_REQUEST_RESPONSE = "ACTION_WEB_REQUEST_RESPONSE";
    public static final String ACTION_WEB_REQUEST_RESPONSE_CONTENT = "ACTION_WEB_REQUEST_RESPONSE_CONTENT";
    public static final String ACTION_WEB_REQUEST_RESPONSE_OBJECT = "ACTION_WEB_REQUEST_RESPONSE_OBJECT";
    public static final String ACTION_WEB_REQUEST_SERVICE = "ACTION_WEB_REQUEST_SERVICE";
    public static final String SYNCHRONIZATION_ACTION = "SYNCHRONIZATION_ACTION";

    /**
     * Being negative, it differs from every service id below, so no receiver branch matches it.
     */
    public static final int INVALID_SERVICE = -1;
    public static final int SERVICE_AUTHENTIFICATION = 1;
    public static final int SERVICE_AUTHENTIFICATION_USER = 2;
    public static final int SERVICE_CHECK_SESSION = 3;
    public static final int SERVICE_USER_INFORMATION = 5;
    public static final int SERVICE_USER_RIGHT = 6;
    public static final int SERVICE_ACTUALITE = 7;
    public static final int SERVICE_PLANNING = 8;
    public static final int SERVICE_VIDEOS = 9;
    public static final int SERVICE_ADS = 10;

}
