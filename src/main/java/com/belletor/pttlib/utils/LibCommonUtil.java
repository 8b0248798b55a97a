/*
 * Static helpers for a folder named ptttrue under external storage, random strings, hex decoding
 * and device and package queries. bytesToFile, deleteFile and fileToBytes all resolve names
 * against getPtttrueDir, so a name is a bare file name appended to that path. Most failures are
 * printed or swallowed rather than thrown, leaving null, an empty string or a fallback value that
 * callers must check.
 */
package com.belletor.pttlib.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.belletor.pttlib.LibConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LibCommonUtil {


    /**
     * Writes data to the named file, creating the folder and file when absent and overwriting
     * earlier contents; a null data array fails inside the try and is only printed.
     */
    public static void bytesToFile(byte[] data, String filename) {
        try {
            String ptttrueDir = getPtttrueDir();
            File file = new File(ptttrueDir);
            if (!file.exists()) {
                // mkdir creates only the last path level, so this needs the external storage root
                // to exist.
                file.mkdir();
            }
            file = new File(ptttrueDir + filename);
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data, 0, data.length);
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty names return early; a missing folder or file is silently ignored.
     */
    public static void deleteFile(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        try {
            String ptttrueDir = getPtttrueDir();
            File file = new File(ptttrueDir);
            if (file.exists()) {
                file = new File(ptttrueDir + filename);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks; returns null for a null or empty name,
     * a missing file or a read error.
     */
    public static byte[] fileToBytes(String filename) {
        byte[] data = null;
        if (filename == null || filename.length() == 0) {
            return data;
        }
        try {
            File file = new File(getPtttrueDir() + filename);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buff = new byte[1024];
                int len;
                while ((len = fis.read(buff)) != -1) {
                    baos.write(buff, 0, len);
                }
            }
            baos.close();
            data = baos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Each picked character is removed from the pool with replaceAll, so no character repeats in
     * the result; asking for more characters than the pool holds leaves it empty, and charAt then
     * throws.
     */
    public static String generateRandomStr(int length) {
        String str = "0123456789abcdefghigklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String res = "";
        for (int i = 0; i < length; i++) {
            // floor(random * size) yields an index from 0 to size - 1; e.g. with 62 characters
            // left, a random value of 0.5 gives index 31.
            String character = String.valueOf(str.charAt((int) Math.floor(Math.random() * str.length())));
            res += character;
            str = str.replaceAll(character, "");
        }
        return res;
    }

    public static String getAppName(Context context) {
        String appName = null;
        try {
            // labelRes is the resource id of the app label, resolved to text through the context's
            // resources.
            int resId = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes;
            appName = context.getResources().getString(resId);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * Reports WIFI for a connected Wi-Fi active network, MOBILE for any other connected type, and
     * DISCONNECT when there is no usable network or an exception occurs.
     */
    public static LibConstants.NETWORK_STATE getNetworkState(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected() && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        return LibConstants.NETWORK_STATE.WIFI;
                    } else {
                        return LibConstants.NETWORK_STATE.MOBILE;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return LibConstants.NETWORK_STATE.DISCONNECT;
    }

    public static String getPtttrueDir() {
        // Ends with a slash so file names can be appended directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/ptttrue/";
    }

    /**
     * Falls back to 1 when the package lookup fails.
     */
    public static int getSdkVersionCode(Context context) {
        int versionCode = 1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    public static String getSdkVersionName(Context context) {
        String versionName = "";
        try {
            // Prefixes V to the package's versionName; stays empty when the lookup fails.
            versionName = "V" + context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Decodes pairs of hex digits into bytes, then into a String with the platform default
     * charset; an odd trailing digit is dropped because the array holds length / 2 bytes.
     */
    public static String hexStr2Str(String hexStr) {
        String str = "0123456789abcdef";
        char[] hexs = hexStr.toCharArray();
        byte[] bytes = new byte[hexStr.length() / 2];
        int n;
        for (int i = 0; i < bytes.length; i++) {
            // High digit times 16 plus low digit, e.g. 4a gives 4 * 16 + 10 = 74; only lowercase
            // digits are found by indexOf, other characters give -1.
            n = str.indexOf(hexs[2 * i]) * 16;
            n += str.indexOf(hexs[2 * i + 1]);
            bytes[i] = (byte) (n & 0xff);
        }
        return new String(bytes);
    }

    /**
     * Returns the Wi-Fi IPv4 address packed into the int that WifiInfo reports.
     */
    public static int wifiIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getIpAddress();
    }
}
