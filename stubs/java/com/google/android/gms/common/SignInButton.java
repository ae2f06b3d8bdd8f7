/*
 * Stand-in for Google Play services' SignInButton (play-services-base): a FrameLayout whose first
 * child is the TextView holding the label, usable from a layout XML. Clicks go to the listener set on
 * the button itself.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SignInButton extends FrameLayout {

	public SignInButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setClickable(true);
		setFocusable(true);
		setBackgroundResource(android.R.drawable.btn_default);

		// The label: not clickable, so touches reach the button and its listener
		TextView label = new TextView(context);
		label.setText("Sign in");
		label.setGravity(Gravity.CENTER);
		label.setDuplicateParentStateEnabled(true);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		label.setPadding(pad, pad, pad, pad);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
