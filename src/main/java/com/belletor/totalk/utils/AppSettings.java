/*
 * Reads and writes the login account, the password, three boolean switches and the server address
 * behind one shared instance. The account, password and switches go to the default
 * SharedPreferences under the KEY_ constants, and every setter commits immediately. The server
 * address is never stored under these keys; both of its accessors pass straight through to
 * LibSettings.
 */
package com.belletor.totalk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belletor.pttlib.utils.LibSettings;

/**
 * The app's own settings, kept in the default SharedPreferences (the same file LibSettings uses).
 * The server address is not stored here: it is the host LibSettings keeps for the current client
 * type, so the service connects to what the user set.
 */
public class AppSettings {

    public static final String KEY_USERNAME = "key_app_username";
    public static final String KEY_PASSWORD = "key_app_password";
    public static final String KEY_REMEMBER_PASSWORD = "key_remember_password";
    public static final String KEY_AUTO_LOGIN = "key_auto_login";
    public static final String KEY_AUTO_LAUNCH = "key_auto_launch";

    private static AppSettings settings;

    /**
     * One instance per application; a new application context gets a new one.
     */
    public static AppSettings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The instance is compared by identity. If a different application context arrives (a new
        // Application object), a fresh instance bound to that context replaces the cached one.
        if (settings == null || settings.context != appContext) {
            settings = new AppSettings(appContext);
        }
        return settings;
    }

    private final Context context;
    /**
     * Opened once per instance; every getter and setter below reads and writes this one object.
     */
    private final SharedPreferences preferences;

    private AppSettings(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /*********************** get *************************/

    /**
     * Null until a login click has saved one.
     */
    public String getUsername() {
        return preferences.getString(KEY_USERNAME, null);
    }

    public String getPassword() {
        // Like the username, this is null when nothing has been stored yet.
        return preferences.getString(KEY_PASSWORD, null);
    }

    public boolean isRememberPassword() {
        // Both this switch and auto-launch read false until a setter has stored true.
        return preferences.getBoolean(KEY_REMEMBER_PASSWORD, false);
    }

    /**
     * On by default: the saved account logs in at start until the user turns it off when quitting.
     */
    public boolean isAutoLogin() {
        return preferences.getBoolean(KEY_AUTO_LOGIN, true);
    }

    public boolean isAutoLaunch() {
        return preferences.getBoolean(KEY_AUTO_LAUNCH, false);
    }

    /**
     * The host the service connects to (LibSettings.getHost), "host" or "host:port".
     */
    public String getServerAddress() {
        return LibSettings.getInstance(context).getHost();
    }

    /*********************** set *************************/

    public void setUsername(String username) {
        // commit writes synchronously, so the value is on disk when the call returns; its boolean
        // success result is not used.
        preferences.edit().putString(KEY_USERNAME, username).commit();
    }

    public void setPassword(String password) {
        preferences.edit().putString(KEY_PASSWORD, password).commit();
    }

    public void setRememberPassword(boolean remember) {
        preferences.edit().putBoolean(KEY_REMEMBER_PASSWORD, remember).commit();
    }

    public void setAutoLogin(boolean autoLogin) {
        preferences.edit().putBoolean(KEY_AUTO_LOGIN, autoLogin).commit();
    }

    public void setAutoLaunch(boolean autoLaunch) {
        preferences.edit().putBoolean(KEY_AUTO_LAUNCH, autoLaunch).commit();
    }

    /**
     * Written through LibSettings.setHost, into the slot of the current client type.
     */
    public void setServerAddress(String address) {
        LibSettings.getInstance(context).setHost(address);
    }
}
