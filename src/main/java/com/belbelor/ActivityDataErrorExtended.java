/*
 * Shows a detailed error screen filled from intent extras: the error text, an optional extended
 * message, and revocation status, date and reason, each in its own text view. Views 3, 5 and 7 get
 * the bold font and views 2, 4, 6 and 8 the book font.
 */
package com.belbelor;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ActivityDataErrorExtended extends Activity
{
	/**
	 * Processing error showing
	 */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.data_error_extended);

		Typeface myFont = Typeface.createFromAsset(getAssets(),"fonts/NeutraText-Book.otf");
		Typeface mFontTypeBold = Typeface.createFromAsset(getAssets(),"fonts/NeutraText-Demi.otf");
		String msg;

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			msg = extras.getString("ErrorReceived");
			((TextView) findViewById(R.id.CriticalExceptionText2)).setText(msg);

			// Only this extra is null-checked, so resultinfo keeps its layout text when it is
			// absent; the other keys set their views empty when missing.
			msg = extras.getString("ErrorReceivedExtended");
			if (msg != null)
				((TextView) findViewById(R.id.resultinfo)).setText(msg);

			msg = extras.getString("RevocationStatus");
			((TextView) findViewById(R.id.CriticalExceptionText4)).setText(msg);

			msg = extras.getString("RevocationDate");
			((TextView) findViewById(R.id.CriticalExceptionText6)).setText(msg);

			msg = extras.getString("RevocationReason");
			((TextView) findViewById(R.id.CriticalExceptionText8)).setText(msg);

			((TextView)findViewById(R.id.CriticalExceptionText2)).setTypeface(myFont);
			((TextView)findViewById(R.id.CriticalExceptionText3)).setTypeface(mFontTypeBold);
			((TextView)findViewById(R.id.CriticalExceptionText4)).setTypeface(myFont);
			((TextView)findViewById(R.id.CriticalExceptionText5)).setTypeface(mFontTypeBold);
			((TextView)findViewById(R.id.CriticalExceptionText6)).setTypeface(myFont);
			((TextView)findViewById(R.id.CriticalExceptionText7)).setTypeface(mFontTypeBold);
			((TextView)findViewById(R.id.CriticalExceptionText8)).setTypeface(myFont);

		}

		((Button) findViewById(R.id.Btn_BACK)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
				finish();
			}
		});
	}

}
