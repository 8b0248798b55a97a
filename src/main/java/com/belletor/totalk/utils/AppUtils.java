/*
 * Gathers stateless static helpers used across the app. The login and channel screens check their
 * input against the regex and length rules here. Other callers use it to show toasts or read-only
 * text dialogs, read the versionName through MainApp's application context, and ask whether a
 * service class is running. It also builds paths under one external-storage folder, creates
 * missing folders and files, reads screen size, and makes a blinking alpha animation.
 */
package com.belletor.totalk.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.belletor.totalk.MainApp;
import com.belletor.totalk.R;

import java.io.File;
import java.io.IOException;

/**
 * Static helpers of the app: input rules, toasts, storage paths, version and the texts the user
 * can read (privacy policy, service rules).
 */
public class AppUtils {

    /** A user id, channel id: digits only, at most 9 so that Integer.parseInt succeeds. */
    private static final String ID_PATTERN = "[0-9]{1,9}";
    /** A phone number: 5 to 15 digits, an optional leading '+'. */
    private static final String PHONE_PATTERN = "\\+?[0-9]{5,15}";
    /**
     * Matches a local part of letters, digits and ._%+-, then '@', one or more dot-separated
     * labels, and a final label of at least two letters. A single-label domain with no dot fails.
     */
    private static final String EMAIL_PATTERN = "[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}";
    /** A password: 6 to 16 letters, digits or symbols, no spaces. */
    private static final String PASSWORD_PATTERN = "[\\x21-\\x7E]{6,16}";
    /** A channel password: 1 to 16 letters, digits or symbols, no spaces. */
    private static final String CHANNEL_PASSWORD_PATTERN = "[\\x21-\\x7E]{1,16}";
    /** Nick and channel name length. */
    private static final int MAX_TEXT_LENGTH = 16;

    /*********************** input rules *************************/

    /**
     * A login account is a user id, a phone number or an email address (registration returns the
     * phone or email as the account).
     */
    public static boolean isValidAccount(String account) {
        // A string can satisfy more than one rule, and any match is enough. "12345" passes both
        // the id and the phone rule. A 10-digit number fails the id rule but passes the phone
        // rule, and "+12345" passes only the phone rule.
        return isValidUserId(account) || isValidPhoneNumber(account) || isValidEmail(account);
    }

    public static boolean isValidPassword(String password) {
        // The range \x21 to \x7E is printable ASCII without the space, so accented or non-Latin
        // letters also fail.
        return password != null && password.matches(PASSWORD_PATTERN);
    }

    public static boolean isValidUserId(String id) {
        return id != null && id.matches(ID_PATTERN);
    }

    public static boolean isValidChannelId(String id) {
        return id != null && id.matches(ID_PATTERN);
    }

    public static boolean isValidChannelPassword(String password) {
        return password != null && password.matches(CHANNEL_PASSWORD_PATTERN);
    }

    public static boolean isValidPhoneNumber(String phone) {
        return phone != null && phone.matches(PHONE_PATTERN);
    }

    public static boolean isValidEmail(String email) {
        return email != null && email.matches(EMAIL_PATTERN);
    }

    /**
     * A name: 1 to 16 characters, not only spaces, no control characters (line breaks, tabs).
     */
    public static boolean isValidText(String text) {
        // trim drops leading and trailing characters up to the space, so "   " is rejected. The 16
        // limit counts UTF-16 units of the untrimmed text, so an emoji uses two and outer spaces
        // count.
        if (text == null || text.trim().length() == 0 || text.length() > MAX_TEXT_LENGTH) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Checked on every character, so a line break in the middle fails even inside the
            // length limit.
            if (Character.isISOControl(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidNick(String nick) {
        return isValidText(nick);
    }

    public static boolean isValidChannelName(String name) {
        return isValidText(name);
    }

    /*********************** toasts and texts *************************/

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showTextToast(Context context, String text) {
        // Behaves the same as showToast with a String: a short toast.
        showToast(context, text);
    }

    public static void showPrivacyPolicy(Context context) {
        showText(context, R.string.privacy_policy, R.string.privacy_policy_text);
    }

    public static void showServiceRule(Context context) {
        showText(context, R.string.service_rule, R.string.service_rule_text);
    }

    private static void showText(Context context, int titleId, int textId) {
        // The null listener on the positive button means a tap only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(textId)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /*********************** version *************************/

    /**
     * The versionName of this package, "" when it cannot be read.
     */
    public static String getVersionName() {
        // The application context from MainApp is used, so any code can call this without an
        // Activity.
        Context context = MainApp.getAppContext();
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // A package without a versionName also gives "", so callers can always format the
            // result.
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The version text of the login screen.
     */
    public static String getAppVersion() {
        return MainApp.getAppContext().getString(R.string.version_is, getVersionName());
    }

    /**
     * No update server is known to the app, so the installed version is the newest one it knows.
     * Only a check the user asked for (force) says so; the check at start stays silent.
     */
    public static void checkUpdate(boolean force) {
        if (force) {
            Context context = MainApp.getAppContext();
            showToast(context, context.getString(R.string.already_latest_version, getVersionName()));
        }
    }

    /*********************** service *************************/

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running entry. From Android O on, the platform returns
        // only the caller's own services here. A null className throws a NullPointerException at
        // equals.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /*********************** storage *************************/

    /**
     * The app's folder on external storage, ending in "/" (the same folder the library keeps its
     * received files in).
     */
    public static String getStorageDir() {
        // The path ends in "/", so callers append a file name directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/ptttrue/";
    }

    public static String getAppStorageDir() {
        return getStorageDir();
    }

    /**
     * Makes the folders above the file; returns the parent folder's path, or null when it cannot
     * be made.
     */
    public static String makeParentDir(File file) {
        File dir = file.getParentFile();
        // A path with no parent part, such as a bare file name, has no folder to make.
        if (dir == null) {
            return null;
        }
        // An existing folder is accepted as it is; mkdirs is tried only when it is missing.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir.getAbsolutePath();
    }

    /**
     * Makes the folders and the (empty) file when missing; returns the file's path, or null on
     * failure.
     */
    public static String ensureFile(File file) {
        if (makeParentDir(file) == null) {
            return null;
        }
        try {
            // An existing file is left as it is and never truncated, so the call is harmless to
            // repeat.
            if (!file.exists() && !file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /*********************** screen *************************/

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Blinks the icon it is started on, until cleared.
     */
    public static Animation getScanAnimation() {
        // Fades from full to 20 % opacity in 500 ms and back again, one second per cycle, until
        // the animation is cleared from the view.
        Animation animation = new AlphaAnimation(1.0f, 0.2f);
        animation.setDuration(500);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }
}
