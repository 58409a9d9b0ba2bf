/*
 * Keeps the library's settings as strings in the private SharedPreferences file "landalor", keyed
 * by PrefKey names. The singleton holds no context, so each call passes one. Banner state is
 * stored under banner_ads as "started" or "stopped".
 */
package ir.landalor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's stored values, in one SharedPreferences file.
 */
public final class PrefsManager implements noProguard {
    private static PrefsManager _instance = null;
    private static final String prefs_name = "landalor";

    public enum PrefKey {
        banner_ads, internet, guid
    }

    public enum RegistrationState {
        registered
    }

    private enum BannerState {
        started, stopped
    }

    private PrefsManager() {
    }

    /**
     * Synchronized so that threads racing on first use share one instance.
     */
    public static synchronized PrefsManager getInstance() {
        if (_instance == null)
            _instance = new PrefsManager();
        return _instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
    }

    public void putValue(PrefKey key, String value, Context context) {
        // apply writes to disk in the background, but later reads of the same file see the value
        // at once.
        prefs(context).edit().putString(key.toString(), value).apply();
    }

    /**
     * Returns null when nothing is stored, or when there is no context yet (before init).
     */
    public String getValue(PrefKey key, Context context) {
        // Only this read guards against a null context; the other methods need a real one.
        if (context == null)
            return null;
        return prefs(context).getString(key.toString(), null);
    }

    public boolean containsKey(PrefKey key, Context context) {
        return prefs(context).contains(key.toString());
    }

    public void removeValue(PrefKey key, Context context) {
        prefs(context).edit().remove(key.toString()).apply();
    }

    public boolean isBannerStopped(Context context) {
        // Only an explicit "stopped" counts: a missing value, or "started", means the banners are
        // not stopped.
        return BannerState.stopped.toString().equals(getValue(PrefKey.banner_ads, context));
    }

    public void startBanner(Context context) {
        putValue(PrefKey.banner_ads, BannerState.started.toString(), context);
    }

    public void stopBanner(Context context) {
        putValue(PrefKey.banner_ads, BannerState.stopped.toString(), context);
    }
}
