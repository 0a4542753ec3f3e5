/*
 * Static helpers that read the app's versionCode and UI language from a Context, hash a file to
 * lowercase MD5 hex, and delete a directory tree.
 */
package com.mm.vod.ota.inner;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class OtaUtils {

    private OtaUtils() {
    }

    /**
     * @return versionCode of the app, 0 when unknown
     */
    public static int getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            OtaLogger.e(e, "no package info");
            // The caller cannot tell a missing package apart from a real versionCode of 0.
            return 0;
        }
    }

    public static String getLanguage(Context context) {
        // Gives the bare language code, for example "en" for the en_US locale.
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * @return lowercase hex md5 of the file, null when there is no file
     */
    public static String md5(File file) {
        // A directory also gives null, as does any read error below.
        if (null == file || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // Reads 8 KB at a time, so the file is never held in memory whole; read returns -1 at
            // the end, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes exactly two digits, for example 0x0a gives "0a" and -1 gives
                // "ff", so the result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            OtaLogger.e(e, "md5 of %s", file);
            return null;
        }
    }

    public static void deleteDir(File dir) {
        // listFiles gives null for a plain file, so the recursion stops at files and only delete()
        // runs for them.
        File[] children = dir.listFiles();
        if (null != children) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        // Runs after the children are gone, because File.delete fails on a non-empty directory;
        // its result is not checked.
        dir.delete();
    }
}
