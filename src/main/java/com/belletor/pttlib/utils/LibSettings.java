/*
 * Single process-wide store of push-to-talk settings backed by the default SharedPreferences.
 * getInstance creates it lazily from the first context passed and returns that instance
 * afterwards. Each getter reads its key with a built-in default, and each setter writes one key
 * and commits synchronously, so the value is persisted when the setter returns. Host, user id and
 * password are kept once per client type, and their accessors choose the personal or enterprise
 * key from the stored client type, so setClientType must come before setting or reading them.
 */
package com.belletor.pttlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Observable;

public class LibSettings extends Observable {

    /**
     * Preference keys; renaming one leaves values already stored under the old name unreachable.
     */
    public static final String KEY_HEADSET_KEY = "key_headset_key";
    public static final String KEY_PTT_KEYCODE = "key_ptt_keycode";
    public static final String KEY_SHOW_STATUS_BAR = "key_show_status_bar";
    public static final String KEY_RECORD_MODE = "key_record_mode";
    public static final String KEY_NOTIF_INTENT = "key_notif_intent";
    public static final String KEY_SHORT_DELAY = "key_short_delay";
    public static final String KEY_MORE_HEARTBEAT = "key_more_heartbeat";
    public static final String KEY_HANDMIC_ALARM = "key_handmic_alarm";
    public static final String KEY_VOLUME_BOOST = "key_volume_boost";
    public static final String KEY_HANDMIC_ADDRESS = "key_handmic_address";
    public static final String KEY_BROADCAST_UP = "key_broadcast_up";
    public static final String KEY_BROADCAST_DOWN = "key_broadcast_down";
    public static final String KEY_FLOAT_WINDOW = "key_float_window";
    public static final String KEY_FLOAT_WINDOW_X = "key_float_window_x";
    public static final String KEY_FLOAT_WINDOW_Y = "key_float_window_y";
    public static final String KEY_FIX_3S = "key_fix_3s";

    /**
     * Connection values used while the client type is CLINET_TYPE_PERSONAL.
     */
    public static final String KEY_PERSONAL_HOST = "key_personal_host";
    public static final String KEY_PERSONAL_USERID = "key_personal_userid";
    public static final String KEY_PERSONAL_PASSWORD = "key_personal_password";

    /**
     * Enterprise counterparts, used for any other stored client type.
     */
    public static final String KEY_ENTERPRISE_HOST = "key_enterprise_host";
    public static final String KEY_ENTERPRISE_USERID = "key_enterprise_userid";
    public static final String KEY_ENTERPRISE_PASSWORD = "key_enterprise_password";
    public static final String KEY_CLIENT_TYPE = "key_client_type";
    /**
     * Values for KEY_CLIENT_TYPE; personal is assumed when nothing is stored.
     */
    public static final int CLINET_TYPE_PERSONAL = 0;
    public static final int CLINET_TYPE_ENTERPRISE = 1;


    /**
     * Lazily created instance shared by every caller.
     */
    private static LibSettings settings;

    /**
     * Only the first call's context opens the preferences; contexts passed later are ignored.
     */
    public static LibSettings getInstance(Context context) {
        if(settings == null) {
            settings = new LibSettings(context);
        }
        return settings;
    }

    private final SharedPreferences preferences;

    private LibSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /*********************** get *************************/

    public boolean getSupportHeadsetKey() {
        // Headset key support is on until explicitly turned off.
        return preferences.getBoolean(KEY_HEADSET_KEY, true);
    }

    public boolean getShowStatusBar() {
        return preferences.getBoolean(KEY_SHOW_STATUS_BAR, true);
    }

    /**
     * 0 is returned while no PTT keycode has been stored.
     */
    public int getPttKeycode() {
        return preferences.getInt(KEY_PTT_KEYCODE, 0);
    }

    /**
     * Record mode reads as 1 when never set.
     */
    public int getRecordMode() {
        return preferences.getInt(KEY_RECORD_MODE, 1);
    }

    /**
     * Null means nothing stored; the handmic address and both broadcast getters follow the same
     * rule.
     */
    public String getNotifIntent() {
        return preferences.getString(KEY_NOTIF_INTENT, null);
    }

    public boolean getShortDelay() {
        return preferences.getBoolean(KEY_SHORT_DELAY, false);
    }

    public boolean getMoreHeartbeat() {
        return preferences.getBoolean(KEY_MORE_HEARTBEAT, false);
    }

    public boolean getHandmicAlarm() {
        // Handmic alarm defaults to on, unlike the other feature flags here.
        return preferences.getBoolean(KEY_HANDMIC_ALARM, true);
    }

    public int getVolumeBoost() {
        return preferences.getInt(KEY_VOLUME_BOOST, 0);
    }

    public String getHandmicAddress() {
        return preferences.getString(KEY_HANDMIC_ADDRESS, null);
    }

    public String getBroadcastUp() {
        return preferences.getString(KEY_BROADCAST_UP, null);
    }

    public String getBroadcastDown() {
        return preferences.getString(KEY_BROADCAST_DOWN, null);
    }

    public boolean getFloatWindow() {
        return preferences.getBoolean(KEY_FLOAT_WINDOW, false);
    }

    /**
     * The float window position reads as 0, 0 until a position is saved.
     */
    public int getFloatWindowX() {
        return preferences.getInt(KEY_FLOAT_WINDOW_X, 0);
    }

    public int getFloatWindowY() {
        return preferences.getInt(KEY_FLOAT_WINDOW_Y, 0);
    }

    public boolean getFix3s() {
        return preferences.getBoolean(KEY_FIX_3S, false);
    }

    /**
     * Any stored value other than CLINET_TYPE_PERSONAL sends the host, user id and password
     * accessors to the enterprise keys.
     */
    public int getClientType() {
        return preferences.getInt(KEY_CLIENT_TYPE, CLINET_TYPE_PERSONAL);
    }

    /**
     * Personal mode falls back to a built-in host, enterprise mode to an empty string.
     */
    public String getHost() {
        if(getClientType()==CLINET_TYPE_PERSONAL)
        return preferences.getString(KEY_PERSONAL_HOST, "www.voice-server.example");
        else return preferences.getString(KEY_ENTERPRISE_HOST, "");
    }

    /**
     * Null when no user id is stored for the current client type; getPassword behaves the same
     * way.
     */
    public String getUserid() {
        if(getClientType()==CLINET_TYPE_PERSONAL)
            return preferences.getString(KEY_PERSONAL_USERID, null);
        else return preferences.getString(KEY_ENTERPRISE_USERID, null);
    }

    public String getPassword() {
        if(getClientType()==CLINET_TYPE_PERSONAL)
            return preferences.getString(KEY_PERSONAL_PASSWORD, null);
        else return preferences.getString(KEY_ENTERPRISE_PASSWORD, null);
    }

    /*********************** set *************************/

    public void setSupportHeadsetKey(boolean supportHeadsetKey) {
        // commit writes synchronously and returns a success flag that these setters do not check.
        preferences.edit().putBoolean(KEY_HEADSET_KEY, supportHeadsetKey).commit();
    }

    public void setShowStatusBar(boolean show) {
        preferences.edit().putBoolean(KEY_SHOW_STATUS_BAR, show).commit();
    }

    public void setPttKeycode(int keycode) {
        preferences.edit().putInt(KEY_PTT_KEYCODE, keycode).commit();
    }

    public void setRecordMode(int recordMode) {
        preferences.edit().putInt(KEY_RECORD_MODE, recordMode).commit();
    }

    public void setNotifIntent(String intent) {
        preferences.edit().putString(KEY_NOTIF_INTENT, intent).commit();
    }

    public void setShortDelay(boolean b) {
        preferences.edit().putBoolean(KEY_SHORT_DELAY, b).commit();
    }

    public void setMoreHeartbeat(boolean b) {
        preferences.edit().putBoolean(KEY_MORE_HEARTBEAT, b).commit();
    }

    public void setHandmicAlarm(boolean b) {
        preferences.edit().putBoolean(KEY_HANDMIC_ALARM, b).commit();
    }

    public void setVolumeBoost(int volumeBoost) {
        preferences.edit().putInt(KEY_VOLUME_BOOST, volumeBoost).commit();
    }

    public void setHandmicAddress(String address) {
        preferences.edit().putString(KEY_HANDMIC_ADDRESS, address).commit();
    }

    public void setBroadcastUp(String broadcast) {
        preferences.edit().putString(KEY_BROADCAST_UP, broadcast).commit();
    }

    public void setBroadcastDown(String broadcast) {
        preferences.edit().putString(KEY_BROADCAST_DOWN, broadcast).commit();
    }

    public void setFloatWindow(boolean floatwindow) {
        preferences.edit().putBoolean(KEY_FLOAT_WINDOW, floatwindow).commit();
    }

    public void setFloatWindowX(int x) {
        preferences.edit().putInt(KEY_FLOAT_WINDOW_X, x).commit();
    }

    public void setFloatWindowY(int y) {
        preferences.edit().putInt(KEY_FLOAT_WINDOW_Y, y).commit();
    }

    public void setFix3s(boolean fix3s) {
        preferences.edit().putBoolean(KEY_FIX_3S, fix3s).commit();
    }

    /**
     * Switching the type changes which stored host, user id and password the other accessors see;
     * values stored for the other type are kept.
     */
    public void setClientType(int clientType) {
        preferences.edit().putInt(KEY_CLIENT_TYPE, clientType).commit();
    }

    /**
     * Writes under the current client type, e.g. with type 1 stored the value lands in
     * KEY_ENTERPRISE_HOST and the personal host is untouched.
     */
    public void setHost(String host) {
        if(getClientType()==CLINET_TYPE_PERSONAL)
            preferences.edit().putString(KEY_PERSONAL_HOST, host).commit();
        else preferences.edit().putString(KEY_ENTERPRISE_HOST, host).commit();
    }

    public void setUserid(String userId) {
        if(getClientType()==CLINET_TYPE_PERSONAL)
            preferences.edit().putString(KEY_PERSONAL_USERID, userId).commit();
        else  preferences.edit().putString(KEY_ENTERPRISE_USERID, userId).commit();
    }

    /**
     * Same routing as setHost, so setting a password before the client type stores it for the
     * wrong mode.
     */
    public void setPassword(String password) {
        if(getClientType()==CLINET_TYPE_PERSONAL)
            preferences.edit().putString(KEY_PERSONAL_PASSWORD, password).commit();
        else preferences.edit().putString(KEY_ENTERPRISE_PASSWORD, password).commit();
    }
}
