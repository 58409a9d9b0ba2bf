package ir.landalor;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public final class LandalorInterstitialButtonListener implements View.OnClickListener, noProguard {

    Context context;
    public LandalorInterstitialButtonListener(LandalorInterstitialButton landalorInterstitialButton, Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        // Unlike Landalor.showInterstitialAd, ActivityNotFoundException is not caught here, so
        // InterstitialActivity must be declared in the manifest.
        Intent intent = new Intent(context, InterstitialActivity.class);
        context.startActivity(intent);
    }
}
