/*
 * Static helpers for the library: whether a network is connected, a boolean manifest flag such as
 * LandalorBannersEnabledOnStart, and logging of view events.
 */
package ir.landalor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import ir.landalor.Logger.LogLevel;

public final class NetworkUtils implements noProguard {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * Reads a boolean &lt;meta-data&gt; of the application's manifest; false when it is absent.
     */
    public static boolean getMetaDataBoolean(Context context, String name) {
        try {
            // Without GET_META_DATA, the metaData bundle is not filled.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // An app with no meta-data has a null bundle, which reads as false.
            return info.metaData != null && info.metaData.getBoolean(name, false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Logs a view event, and shows it as a toast too when show_toast is true.
     */
    public static void logEvent(Context context, String event, boolean show_toast) {
        Logger.write(LogLevel.Debug, context + " : " + event);
        // A toast needs a thread with a Looper, so callers that pass true must be on such a
        // thread.
        if (show_toast)
            Toast.makeText(context, event, Toast.LENGTH_SHORT).show();
    }
}
