/*
 * Image button, created only with attributes as from layout XML, that opens VideoActivity on every
 * click through LandalorVideoButtonListener.
 */
package ir.landalor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public final class LandalorVideoButton extends ImageButton implements noProguard{

    public LandalorVideoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new LandalorVideoButtonListener(this,context));
    }
}
