/*
 * Collects contact data before the capture step. It styles the form, fills the email field from
 * the saved account name, and keeps the authorization checkbox in step with its preference. On
 * continue it checks the mobile number, landline and email in that order, and the first failure
 * shows a toast and stops. Otherwise it stores the values, the selected document-type index and
 * the checkbox state on the application object, then opens Paso01_CapturaDigital.
 */
package com.belbelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Paso00_DatosContacto extends Activity {

	/**
	 * Assigned in onCreate before either listener is set, since both the checkbox listener and the
	 * continue handler read it.
	 */
	SharedPreferences sharedPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dataentry);

		Typeface tpFaceText = Typeface.createFromAsset(getAssets(),"fonts/NeutraText-Book.otf");
		Typeface tpFaceText_bld = Typeface.createFromAsset(getAssets(),"fonts/NeutraText-Demi.otf");
		TextView tv;

		((TextView)findViewById(R.id.activity_TITLE)).setTypeface(tpFaceText_bld);
		((TextView)findViewById(R.id.activity_TEXT)).setTypeface(tpFaceText);

		((TextView)findViewById(R.id.docTypeText)).setTypeface(tpFaceText);

		((RadioButton)findViewById(R.id.docType_01)).setTypeface(tpFaceText);
		((RadioButton)findViewById(R.id.docType_02)).setTypeface(tpFaceText);
		((RadioButton)findViewById(R.id.docType_03)).setTypeface(tpFaceText);
		((RadioButton)findViewById(R.id.docType_04)).setTypeface(tpFaceText);

		CheckBox ckData = ((CheckBox)findViewById(R.id.docTypeCheck));

		//checkbox preferences
		sharedPreferences = getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
		// The default is true, so the checkbox starts checked until the user first changes it.
		ckData.setChecked(sharedPreferences.getBoolean(Paso00_AppMain.PREF_ACCOUNT_AUTHORITATION,true));
		ckData.setTypeface(tpFaceText);

		//Autorrelleno si se conoce la información
		String defVal = null;
		// The value stored under the name key is what fills the email field.
		String nombre = sharedPreferences.getString(Paso00_AppMain.PREF_ACCOUNT_NAME, defVal);
		if (nombre != null){
			EditText etEmail = ((EditText)findViewById(R.id.AUTORIZ_data_tab_03));
			etEmail.setText(nombre);
		}

		// Sets the font on every cell of each TableRow in TABLA_aut. Each cell is cast to
		// TextView, so every cell must be a TextView or a subclass such as EditText.
		TableLayout infotable = ((TableLayout)findViewById(R.id.TABLA_aut));
		int numRows = infotable.getChildCount();
		View child = null;
		for (int iRow = 0; iRow < numRows; iRow++)
		{
			child = infotable.getChildAt(iRow);
			if (child instanceof TableRow) {
				TableRow row0 = (TableRow) child;
				for (int iCol =0; iCol<row0.getChildCount(); iCol++) {
					tv = (TextView) row0.getChildAt(iCol);
					tv.setTypeface(tpFaceText);
				}
			}
		}

		// Saves on each toggle, so the choice persists even if the user backs out without
		// continuing.
		ckData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor spe = sharedPreferences.edit();
				spe.putBoolean(Paso00_AppMain.PREF_ACCOUNT_AUTHORITATION,isChecked);
				spe.apply();
			}
		});

		((Button)findViewById(R.id.Btn_BACK)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		((Button)findViewById(R.id.Btn_CONT)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				String nacionalNumber = ((EditText)findViewById(R.id.AUTORIZ_data_tab_01)).getText().toString();
				String mobileNumber = ((EditText)findViewById(R.id.AUTORIZ_data_tab_02)).getText().toString();

				String emailAuth = ((EditText)findViewById(R.id.AUTORIZ_data_tab_03)).getText().toString();

				RadioGroup radioGroup = (RadioGroup)findViewById(R.id.RADIO_docType);
				// With no radio button checked, the id is -1, the lookup returns null and
				// indexOfChild gives -1. The stored type is then -1, and otherwise it is the
				// button's position among the group's children.
				RadioButton currRadioButton_DocType = (RadioButton)radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
				int radioButtonID_DocType = radioGroup.indexOfChild(currRadioButton_DocType);

				// The mobile number must be exactly 9 characters long.
				if (mobileNumber.length() != 9 ){
					Toast.makeText(getApplicationContext(),getString(R.string.result_nok_contactmovilinvalido), Toast.LENGTH_SHORT).show();
					return;
				}
				// An empty landline is accepted; otherwise it needs at least 9 characters. For
				// example, "91234" is rejected while "" and "912345678" pass.
				if (nacionalNumber.length() > 0 && (nacionalNumber.length() > 0 && nacionalNumber.length() < 9))
				{
					Toast.makeText(getApplicationContext(),getString(R.string.str_dataentry_fijoinvalid), Toast.LENGTH_SHORT).show();
					return;
				}
				// For example, "612345678" passes and "912345678" is rejected.
				if (mobileNumber.startsWith("6") == false && mobileNumber.startsWith("7") == false){
					Toast.makeText(getApplicationContext(),getString(R.string.result_nok_contactmovil67), Toast.LENGTH_SHORT).show();
					return;
				}
				if (isEmailValid(emailAuth) == false)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.result_nok_contactmailinvalido), Toast.LENGTH_LONG).show();
					return;
				}

				((MyAppRGIAJ) getApplicationContext()).setpdfContactData(emailAuth, mobileNumber, nacionalNumber);
				((MyAppRGIAJ) getApplicationContext()).setDocumentType(radioButtonID_DocType);

				// Read back from preferences instead of the checkbox; the listener has saved every
				// change, so the two agree.
				boolean doPermission = sharedPreferences.getBoolean(Paso00_AppMain.PREF_ACCOUNT_AUTHORITATION,true);
				((MyAppRGIAJ) getApplicationContext()).setNotificaciones(doPermission);


				Intent intent = new Intent(Paso00_DatosContacto.this, Paso01_CapturaDigital.class);
				startActivity(intent);
			}
		});
	}
	//to validate email
	public static boolean isEmailValid(String email) {
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
}
