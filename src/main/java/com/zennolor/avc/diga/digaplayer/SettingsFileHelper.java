/*
 * Keeps two boolean settings and one int profile in three private one-line files. The booleans are
 * written as "1" or "0", and the profile as a decimal string. Every read falls back to a default:
 * true for the booleans and 0 for the profile, when the context is null, the file is missing or
 * unreadable, or the text is not a number. Write failures are only logged, so the previous value
 * stays in place.
 */
package com.zennolor.avc.diga.digaplayer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Stores the settings (device store, content store) and the last list profile in private files.<br>
 * Each value has a one-line file of its own, so deleting the profile keeps the two settings.
 */
public abstract class SettingsFileHelper {

    /** ログ用TAG */
    private static final String TAG = "SettingsFileHelper";

    /**
     * File names in the app's private storage.
     */
    private static final String FILE_DEVICE_STORE = "DeviceStore";
    private static final String FILE_CONTENT_STORE = "ContentStore";
    private static final String FILE_PROFILE = "Profile";

    /** Device store setting; true when never saved or unreadable. */
    public static boolean loadDeviceStore(Context context) {
        // Anything other than exactly "0", including a missing file or "1", reads as true.
        return !"0".equals(readLine(context, FILE_DEVICE_STORE));
    }

    public static void saveDeviceStore(Context context, boolean deviceStore) {
        writeLine(context, FILE_DEVICE_STORE, deviceStore ? "1" : "0");
    }

    /** Content store setting; true when never saved or unreadable. */
    public static boolean loadContentStore(Context context) {
        return !"0".equals(readLine(context, FILE_CONTENT_STORE));
    }

    public static void saveContentStore(Context context, boolean contentStore) {
        writeLine(context, FILE_CONTENT_STORE, contentStore ? "1" : "0");
    }

    /** Last profile (channel profile, or broadcast count + recording profile); 0 when none is stored. */
    public static int loadProfile(Context context) {
        String line = readLine(context, FILE_PROFILE);
        try {
            // The text "42" gives 42; an empty or non-numeric line gives 0.
            return line == null ? 0 : Integer.parseInt(line);
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage());
            return 0;
        }
    }

    public static void saveProfile(Context context, int profile) {
        writeLine(context, FILE_PROFILE, String.valueOf(profile));
    }

    /** Returns false for a null context or when there was no profile to delete. */
    public static boolean deleteProfile(Context context) {
        // Context.deleteFile returns false when the file does not exist.
        return context != null && context.deleteFile(FILE_PROFILE);
    }

    private static String readLine(Context context, String file) {
        if (context == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(file)))) {
            // Only the first line is read; any later text is ignored.
            return reader.readLine();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    private static void writeLine(Context context, String file, String value) {
        if (context == null) {
            return;
        }
        // MODE_PRIVATE replaces the whole file, so each save keeps exactly one line.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE)))) {
            writer.write(value);
            writer.write('\n');
        } catch (IOException e) {
            // On failure nothing is saved, and the next load sees the old value or the default.
            Log.e(TAG, e.getMessage());
        }
    }
}
