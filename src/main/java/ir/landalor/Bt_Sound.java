/*
 * An image button that hands its click handling to a ContextClickListener built from the button
 * and its context.
 */
package ir.landalor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public final class Bt_Sound extends ImageButton
{

    public Bt_Sound( Context context, AttributeSet attrs )
    {

        super( context,attrs);

        setOnClickListener( new ContextClickListener( this,context ) );

    }

}
