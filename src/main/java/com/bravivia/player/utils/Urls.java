/*
 * Relative request paths kept as constants; of these, only BOX_DEBUG is used in the code shown, by
 * LogUploader.
 */
package com.bravivia.player.utils;

public class Urls {
    public static final String CHANNELS_URL = "teko/onairclap";
    public static final String RECORDINGS_URL = "recbcast_json";
    public static final String GET_CHANNEL_URL = "teko/getchaclap_mbr";
    public static final String UPDATE_APK_URL = "latestapk-version-2.json";
    public static final String LOGOUT_URL = "logout";
    public static final String LOGIN = "login_b";
    public static final String CHECK_SESSION = "ch_sess";
    public static final String APP_STAT_URL = "app_acc";
    public static final String SERVERS = "pinglist.json";
    public static final String PING_UPDATE = "ping_update_app";
    public static final String PROGRAMME_URL = "programme_json";
    /**
     * Returns the JSON with the FTP "server" and the "uids" list that turns log capture on for
     * this device.
     */
    public static final String BOX_DEBUG = "box_debug.json";
    public static final String GET_SUBSCRIPTION_URL = "incl/payment_update_json";
}
