package util;

import android.content.Context;
import android.content.SharedPreferences;

import com.melledex.lp.app.CMBITokenApp;

/**
 * The app's key-value settings, in the application's SharedPreferences; every write is committed
 * at once so the next start reads it.
 */
public class Prefs {
    private static final Prefs instance = new Prefs();

    public static Prefs getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return CMBITokenApp.instance.getSharedPreferences("token_prefs", Context.MODE_PRIVATE);
    }

    /** Null when the key was never written. */
    public String getString(String key) {
        return preferences().getString(key, null);
    }

    public void putString(String key, String value) {
        preferences().edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).commit();
    }
}
