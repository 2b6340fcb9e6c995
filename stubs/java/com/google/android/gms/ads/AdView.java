// Stand-in for the AdMob SDK's banner view (com.google.android.gms.ads.AdView): no network, no ads;
// it shows one solid banner with the word "AD".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context) {
		super(context);
		setText("AD");
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF1565C0);
		setGravity(Gravity.CENTER);
		setHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}
}
