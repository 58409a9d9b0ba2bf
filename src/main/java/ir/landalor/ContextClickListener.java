/*
 * Stores a Context, ignores the Bt_Sound argument and does nothing on click unless a subclass
 * overrides onClick.
 */
package ir.landalor;

import android.content.Context;
import android.view.View;

public class ContextClickListener implements View.OnClickListener {
	Context c;
	public ContextClickListener(Bt_Sound bt_sound, Context c) {
		this.c = c;
	}

	@Override
	public void onClick(View v) {
	}

}
