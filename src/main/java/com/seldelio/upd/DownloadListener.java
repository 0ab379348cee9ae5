/*
 * Handles download-complete broadcasts by checking the finished download's id against three ids
 * saved in the "download_data" preferences, and on a match calls
 * MainActivity.startOnDownloadComplete. It also reads and writes a fake-mode flag in that same
 * preferences file.
 */
package com.seldelio.upd;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrafen.common.Dbg;
import com.selbevio.seldelio.upd.dev.MainActivity;

public class DownloadListener extends BroadcastReceiver {

    public static final String PREFS = "download_data";
    /**
     * PREFS_ID equals PREFS, so the main id is stored under the key "download_data" inside the
     * preferences file of that same name.
     */
    public static final String PREFS_ID = PREFS;
    public static final String PREFS_ID_JACEK = PREFS + "_jacek";
    public static final String PREFS_ID_MAJA = PREFS + "_maja";
    public static final String FAKE_MODE = "fake_mode";

    public static boolean isFakeMode(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(FAKE_MODE, false);
    }

    public static void setFakeMode(Context c, boolean f) {
        // commit writes synchronously, so the flag is saved before this method returns.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(FAKE_MODE, f).commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String packName = intent.getPackage();
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        Dbg.i("Notification DOWNLOAD_COMPLETE action " + intent.getAction() + " Package: " + packName + " Download id: " + downloadId);
        // Unset ids default to -2, unlike the -1 used for a missing extra, so an intent without
        // EXTRA_DOWNLOAD_ID can never match an id that was never stored.
        long did = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(PREFS_ID, -2);
        long didJacek = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(PREFS_ID_JACEK, -2);
        long didMaja = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(PREFS_ID_MAJA, -2);

        Dbg.i("------ down " + did);

        // only react to downloads this app started itself
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()) && (downloadId == did || downloadId == didJacek || downloadId == didMaja)){
            MainActivity.startOnDownloadComplete(context); 
        }
    }

}
