/*
 * Shows an error screen whose text comes from the ERROR_MSG extra of the launching intent, in the
 * bold font, and closes when the back button is pressed.
 */
package com.belbelor;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ActivityDataError extends Activity
{
	/**
	 * Processing error showing
	 */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.data_error);
		Typeface mFontTypeBold = Typeface.createFromAsset(getAssets(),"fonts/NeutraText-Demi.otf");

		((TextView)findViewById(R.id.result1)).setTypeface(mFontTypeBold);
		((TextView)findViewById(R.id.resultinfo)).setTypeface(mFontTypeBold);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// If extras exist but lack ERROR_MSG, msg is null and the text view is left empty.
			String msg = extras.getString("ERROR_MSG");
			((TextView) findViewById(R.id.resultinfo)).setText(msg);
		}

		((Button) findViewById(R.id.Btn_BACK)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// finish() follows onBackPressed() so the screen closes through either call.
				onBackPressed();
				finish();
			}
		});
	}

}
