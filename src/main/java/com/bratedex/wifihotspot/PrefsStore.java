/*
 * Wraps the app's private SharedPreferences file, named after the package, for the saved hotspot
 * settings and the rating flag. Each write commits synchronously on the calling thread.
 */
package com.bratedex.wifihotspot;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    private Context context;
    private SharedPreferences preferences;

    public PrefsStore(Context context){
        this.context = context;
        this.preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue){
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void setRatingAnswered(boolean answered){
        SharedPreferences.Editor editor = preferences.edit();
        // The key stores whether the rating dialog was answered. The reader below defaults to
        // false, so a fresh install shows the dialog.
        editor.putBoolean("WANT_RATING", answered);
        editor.commit();
    }

    public boolean isRatingAnswered(){
        return preferences.getBoolean("WANT_RATING", false);
    }
}
