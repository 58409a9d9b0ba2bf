/*
 * On every connectivity broadcast it asks NetworkUtils.isOnline for the current state instead of
 * reading the intent, and passes that state to Landalor.
 */
package ir.landalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by Landalor.init for CONNECTIVITY_ACTION; hands the new state to Landalor, which
 * starts or stops the registered banners.
 */
public class NetworkChangeReceiver extends BroadcastReceiver implements noProguard {

    @Override
    public void onReceive(Context context, Intent intent) {
        Landalor.getInstance().setInternetConnected(NetworkUtils.isOnline(context));
    }
}
