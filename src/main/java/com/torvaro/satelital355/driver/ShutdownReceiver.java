package com.torvaro.satelital355.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Receives phone shutdown.
 */
public class ShutdownReceiver extends BroadcastReceiver {
    /**
     * Stores the shutdown time in default shared preferences under "TorvaRo_Last_Shutdown".
     * Preferences are reached through TorvaRoBkgService.context, not the context passed in. Any
     * exception is caught and only logged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(TorvaRoBkgService.context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(
                    "TorvaRo_Last_Shutdown",
                    "Shutdown/Apagado on " + DateFormat.format("yyyy-MM-dd HH:mm:ss",
                            Calendar.getInstance()).toString());
            // commit() writes synchronously before returning, unlike apply().
            editor.commit();
        } catch (Exception e) {
            EnvironmentDataClass.debugString("InfoT@xi Satelital", "ShutdownReceiver error: " + e.getMessage());
        }
    }

}
