/*
 * Settings screen with one checkbox that mirrors the boolean SETTING_SIGNPDF in the private
 * "com.sp.main_preferences" store. onCreate loads the fonts, reads the stored value into the box,
 * and then attaches a listener that writes each toggle back. The back button returns to the
 * previous screen.
 */
package com.belbelor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class ActivityConfiguration extends Activity
{

    SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fedevida_configuration);

        // Fonts and the preference read share one try, so a failure in any step is only printed
        // and the rest of the block is skipped.
        try {
            // Cambia el tipo de letra del titulo y del texto
            Typeface myFont = Typeface.createFromAsset(getAssets(),"fonts/NeutraText-Book.otf");
            Typeface mFontTypeBold = Typeface.createFromAsset(getAssets(),"fonts/NeutraText-Demi.otf");

            ((TextView) findViewById(R.id.activity_TITLE)).setTypeface(mFontTypeBold);
            ((TextView) findViewById(R.id.texto)).setTypeface(myFont);

            sharedPreferences = getApplicationContext()
                    .getSharedPreferences("com.sp.main_preferences",
                            MODE_PRIVATE);

            // A missing key reads as true, so the box starts checked until the user first changes
            // it.
            boolean jp_signpdf_flag = sharedPreferences.getBoolean(SETTING_SIGNPDF, true);


            TextView tv1 = (TextView)findViewById(R.id.checkBoxFirma);
            tv1.setTypeface(myFont);

            // The view found as a TextView for the font is the same checkbox, cast here to set its
            // state.
            CheckBox cb = (CheckBox) tv1;
            cb.setChecked(jp_signpdf_flag);
        } catch (Exception e) {
            e.printStackTrace();
        }



        ((CheckBox)findViewById(R.id.checkBoxFirma)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // commit() writes synchronously, so the new value is stored before the listener
                // returns.
                editor.putBoolean(SETTING_SIGNPDF, isChecked);
                editor.commit();

            }
        });

        // ---------------------------------------------------
        // Cuando se pulsa el boton de salir, se vuelve a la pantalla anterior
        // ---------------------------------------------------
        ((Button) findViewById(R.id.Btn_BACK))
                .setOnClickListener((view) -> {
                    onBackPressed();
                });

    }


    /**
     * Public key under which the checkbox state is stored.
     */
    public static final String SETTING_SIGNPDF = "juego_setting_signpdf";



}
