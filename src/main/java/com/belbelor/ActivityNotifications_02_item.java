/*
 * Shows one message whose title, date and body arrive as intent extras from the list screen, in
 * the bundled fonts, with a back button that closes the screen.
 */
package com.belbelor;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ActivityNotifications_02_item  extends Activity
{
	// Parametros
	private String mTitle = "";
	private String mDate = "";
	private String mText = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_activity);

		// Lee los parametros
		Bundle extras = getIntent().getExtras();
		// Missing extras or keys leave the fields empty, so blank text is shown instead of
		// failing.
		if(extras != null)
		{
			mTitle = extras.getString("msg_Title", "");
			mDate = extras.getString("msg_Date", "");
			mText = extras.getString("msg_Text", "");
		}

		// Cargamos las fuentes OTF desde assets
		Typeface mFontType = Typeface.createFromAsset(this.getAssets(),"fonts/NeutraText-Book.otf");
		Typeface mFontTypeBold = Typeface.createFromAsset(this.getAssets(),"fonts/NeutraText-Demi.otf");

        TextView textView;
		textView = (TextView) findViewById(R.id.texto1);
		textView.setText(mTitle);
		textView.setTypeface(mFontTypeBold);

		textView = (TextView) findViewById(R.id.texto2);
		textView.setText(mDate);
		textView.setTypeface(mFontType);

		textView = (TextView) findViewById(R.id.texto3);
		textView.setText(mText);
		textView.setTypeface(mFontType);
		// Lets a body longer than the view scroll inside its TextView.
		textView.setMovementMethod(new ScrollingMovementMethod());

		// Boton Volver
		View myBut = findViewById(R.id.Btn_BACK); 
		myBut.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	onBackPressed();
            }
        });
	}
}
