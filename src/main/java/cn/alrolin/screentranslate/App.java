/*
 * Application subclass that stores itself in the static instance during onCreate, so instance and
 * the static language getters work only after the platform has created the application. It loads
 * the default shared preferences and the ANDROID_ID once. The languages come from the LAN_SRC and
 * LAN_TARGET keys, defaulting to "en" and "zh".
 */
package cn.alrolin.screentranslate;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * The application: holds the preferences, the device id and the stored screen-capture grant.
 */
public class App extends Application
{
    public static App instance;

    public SharedPreferences preferences;
    public String deviceId;
    /**
     * The screen-capture grant from the system dialog; null until the user gives it.
     */
    public Intent intent;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSourceLanguage()
    {
        return instance.preferences.getString("LAN_SRC", "en");
    }

    public static String getTargetLanguage()
    {
        return instance.preferences.getString("LAN_TARGET", "zh");
    }
}
