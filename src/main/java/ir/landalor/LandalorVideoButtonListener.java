/*
 * Click handler that starts VideoActivity from the stored context. Unlike Landalor.showVideoAd, it
 * sets no listener and does not catch ActivityNotFoundException, so the activity must be declared
 * in the manifest.
 */
package ir.landalor;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public final class LandalorVideoButtonListener implements View.OnClickListener,noProguard {
    Context context;

    public LandalorVideoButtonListener(LandalorVideoButton landalorVideoButton, Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(context, VideoActivity.class);
        context.startActivity(intent);
    }
}
