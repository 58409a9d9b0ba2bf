/*
 * Image button, created only with attributes as from layout XML, that opens InterstitialActivity
 * on every click through LandalorInterstitialButtonListener.
 */
package ir.landalor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public final class LandalorInterstitialButton extends ImageButton implements noProguard {

    public LandalorInterstitialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnClickListener(new LandalorInterstitialButtonListener(this,context));
    }
}
