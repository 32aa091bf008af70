package com.adview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the AdView banner, an ad service that is not rebuilt here: a plain placeholder
 * strip that says where the banner would be.
 */
public class AdViewLayout extends LinearLayout {
	public AdViewLayout(Activity context, String key) {
		super(context);
		TextView text = new TextView(context);
		text.setText("AD");
		text.setTextColor(Color.BLACK);
		text.setBackgroundColor(Color.LTGRAY);
		text.setGravity(Gravity.CENTER);
		addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}
