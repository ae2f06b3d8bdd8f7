/*
 * Shows the data read from an identity document with its face image and a selfie, and lets the
 * user save the result, mail the generated PDF, view it, or discard it. onCreate takes everything
 * from the Docs_Generator held by the application object and fills the table. The preference
 * juego_setting_signpdf decides what the two bottom buttons and Back do. EnviarFichero stores a
 * CitizenDO record and, when asked, hands it to the inherited mail launcher, while updateResult
 * copies the PDF to a temporary file and opens a viewer. That temporary file, shared with the
 * parent class as myTemporalFile, is deleted when the activity resumes or when the mail app
 * returns.
 */
package com.belbelor;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.belbelor.database.CitizenDO;
import com.belbelor.database.CitizenDOStore;

import de.lormevex.androsmex.mrtd.DG11;
import de.lormevex.androsmex.mrtd.DG13;
import de.lormevex.androsmex.mrtd.DG1_Dnie;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/*
 *  Actividad que muestra el resultado final.
 */
public class Paso04_CapturaDigitalResult extends MailWrapperActivity
{
    /**
     * Document data groups taken in onCreate; myDg11 and myDg13 may be null, and are then left off
     * both the screen and the stored record.
     */
    private DG1_Dnie  myDg1;
    private DG11      myDg11;
    private DG13      myDg13;
    /**
     * Face image and selfie: shown on screen, stored as PNG bytes and recycled in onDestroy.
     */
    private Bitmap    bitmapDG2;
    private Bitmap    bitmapSELFIE;
    /**
     * Timestamp from Docs_Generator, shown in the table and stored with the record.
     */
    private String    myPresentDate;
    /**
     * Path of the generated PDF; updateResult copies it and the record stores it.
     */
    private String    sFirmadosPath;

    private Context   myContext;
    Typeface          mFontTypeBold;
    Typeface          mFontType;

    /**
     * Created while the activity is constructed, so the runnables posted to it run on the main
     * thread.
     */
    final Handler myHandler = new Handler();
    /**
     * When true (sign mode), Continue saves and mails, the second button shows the PDF, and Back
     * asks for confirmation; when false, the two buttons swap those roles and Back leaves
     * directly.
     */
    private boolean modeSignON = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.capturadigitalresult);

        // Obtenemos la configuración
        final SharedPreferences settingsMain = getApplicationContext().getSharedPreferences("com.sp.main_preferences", MODE_PRIVATE);
        // Sign mode is the default when the preference has never been written.
        modeSignON = settingsMain.getBoolean("juego_setting_signpdf", true); // En el juego, modo "firmar" por defecto

        // Any failure while filling the screen is only printed, so the button listeners below are
        // still set up.
        try
        {
            myContext = this;

            // Cargamos las fuentes de texto
            mFontTypeBold = Typeface.createFromAsset(getAssets(), "fonts/NeutraText-Demi.otf");
            mFontType     = Typeface.createFromAsset(myContext.getAssets(), "fonts/NeutraText-Book.otf");

            // Obtenemos los ficheros iniciales
            final Docs_Generator mapplogic = ((MyAppRGIAJ) getApplicationContext()).getpdfDoc();

            // Obtenemos los datos del documento que se ha leido
            myDg1 = mapplogic.getDG1();
            myDg11 = mapplogic.getDG11();
            myDg13 = mapplogic.getDG13();
            bitmapDG2 = mapplogic.getBitmapDG2();
            bitmapSELFIE = mapplogic.getBitmapSelfie();
            myPresentDate = mapplogic.getTimeStamp();

            TextView tb1 = findViewById(R.id.tb_data_12);
            tb1.setText(myPresentDate);

            // Nombre del fichero generado
            sFirmadosPath = mapplogic.getFileName();

            // Cambiar la fuente de las variables TextView de la "table_description"
            final TableLayout tbLayout = findViewById(R.id.table_description);
            // Only TextViews that are direct children of a TableRow get the regular font; other
            // views in the table keep theirs.
            for (int i = 0, ni = tbLayout.getChildCount(); i < ni; i++)
            {
                final View v = tbLayout.getChildAt(i);
                if (v instanceof TableRow)
                {
                    final TableRow row = (TableRow) v;
                    for (int j = 0, nj = row.getChildCount(); j < nj; j++)
                    {
                        final View w = row.getChildAt(j);
                        if (w instanceof TextView)
                        {
                            TextView currentTextView = (TextView) w;
                            currentTextView.setTypeface(mFontType);
                        }
                    }
                }
            }

            TextView img_text_01 = (TextView) findViewById(R.id.img_text_01);
            img_text_01.setTypeface(mFontType);

            TextView img_text_02 = (TextView) findViewById(R.id.img_text_02);
            img_text_02.setTypeface(mFontType);

            TextView mTextV = (TextView) findViewById(R.id.activity_TITLE);
            mTextV.setTypeface(mFontTypeBold);

            // Cargamos todas las variables de texto con los datos aportados en el DG1, DG11 y DG13
            TextView tbdata = findViewById(R.id.tb_data_01);
            tbdata.setText(myDg1.getName());

            tbdata = findViewById(R.id.tb_data_02);
            tbdata.setText(myDg1.getSurname());

            // For document type P the document number is shown; for any other type the optional
            // data is shown, and DG11 or DG13 may replace it below.
            if (myDg1.getDocType().compareTo("P") != 0)
            {
                tbdata = findViewById(R.id.tb_data_03);
                tbdata.setText(myDg1.getOptData());
            }
            else
            {
                tbdata = findViewById(R.id.tb_data_03);
                tbdata.setText(myDg1.getDocNumber());
            }

            String Fecha;

            // The expiry date is parsed as yyMMdd and shown as dd/MM/yyyy, with SimpleDateFormat
            // placing the two-digit year within 80 years before and 20 after the present; if
            // parsing fails, the raw string is shown.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.UK);
            String sFecha = myDg1.getDateOfExpiry();

            try
            {
                Date d = sdf.parse(sFecha);
                sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
                Fecha = sdf.format(d);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Fecha = sFecha;
            }

            tbdata = findViewById(R.id.tb_data_04);
            tbdata.setText(Fecha);

            // The birth date uses the pattern from AppUtils.birthDateFormat, with the same
            // dd/MM/yyyy output and the same raw-string fallback.
            sdf = AppUtils.birthDateFormat();
            sFecha = myDg1.getDateOfBirth();

            try
            {
                Date d = sdf.parse(sFecha);
                sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
                Fecha = sdf.format(d);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Fecha = sFecha;
            }

            tbdata = findViewById(R.id.tb_data_05);
            tbdata.setText(Fecha);

            // The address fields start as N/A and keep that value for type P documents or when
            // neither DG11 nor DG13 was read.
            tb1 = findViewById(R.id.tb_data_06);
            tb1.setText("N/A");

            tb1 = findViewById(R.id.tb_data_07);
            tb1.setText("N/A");

            tb1 = findViewById(R.id.tb_data_08);
            tb1.setText("N/A");

            if (myDg1.getDocType().compareTo("P") != 0)
            {
                // DG11 takes precedence, so when both groups were read the DG13 address and number
                // are not shown.
                if (myDg11 != null)
                {
                    tb1 = findViewById(R.id.tb_data_06);
                    tb1.setText(myDg11.getAddress(1));

                    tb1 = findViewById(R.id.tb_data_07);
                    tb1.setText(myDg11.getAddress(2));

                    tb1 = findViewById(R.id.tb_data_08);
                    tb1.setText(myDg11.getAddress(3));

                    // Mostramos el personal number del DG11
                    tb1 = findViewById(R.id.tb_data_03);
                    tb1.setText(myDg11.getPersonalNumber());
                }
                else if (myDg13 != null)
                {
                    tb1 = findViewById(R.id.tb_data_06);
                    tb1.setText(myDg13.getActualAddress());

                    tb1 = findViewById(R.id.tb_data_07);
                    tb1.setText(myDg13.getActualProvince());

                    tb1 = findViewById(R.id.tb_data_08);
                    tb1.setText(myDg13.getActualPopulation());

                    // Mostramos el personal number del DG13
                    tb1 = findViewById(R.id.tb_data_03);
                    tb1.setText(myDg13.getPersonalNumber());
                }
            }

            if (modeSignON == true)
            {
                // In sign mode the two buttons get the send and view-PDF backgrounds, matching the
                // swapped actions in their listeners.
                findViewById(R.id.Result_CONT).setBackgroundResource(R.drawable.xmlboton_enviar);
                findViewById(R.id.Result_BACK).setBackgroundResource(R.drawable.xmlboton_verpdf);
            }

            ImageView tbimage = findViewById(R.id.imageView1);
            tbimage.setImageBitmap(bitmapDG2);

            tbimage = findViewById(R.id.imageView2);
            tbimage.setImageBitmap(bitmapSELFIE);

            // Contact data...
            tb1 = findViewById(R.id.tb_data_10);
            // Contact data entries 1 to 3 are fetched by index from Docs_Generator.
            tb1.setText(mapplogic.getContactData(1));

            tb1 = findViewById(R.id.tb_data_11);
            tb1.setText(mapplogic.getContactData(2));

            tb1 = findViewById(R.id.tb_data_13);
            tb1.setText(mapplogic.getContactData(3));

            // Mail permission is requested only when the camera permission has already been
            // granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            {
                requestMailPermission();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Configurar el botón de "Continuar"...
        final Button ButtonCO = findViewById(R.id.Result_CONT);
        ButtonCO.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (modeSignON == true) // Firmamos el fichero PDF
                {
                    EnviarFichero(true);
                }
                else  // Volver a la pagina principal ...
                {
                    // Outside sign mode, Continue returns to the main screen without saving a
                    // record.
                    Intent intent2 =  new Intent(Paso04_CapturaDigitalResult.this, Paso00_AppMain.class);
                    startActivity(intent2);
                    finish();
                }
            }
        });

        // Configurar el botón de "Enviar PDF"...
        final Button ButtonBA = findViewById(R.id.Result_BACK);
        ButtonBA.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (modeSignON == true) // Mostramos el fichero PDF
                    {
                        // The PDF is opened through myHandler, so updateResult runs after this
                        // click handler returns.
                        myHandler.post(updateResult);
                    }
                    else  // Enviar el fichero PDF ...
                    {
                        EnviarFichero(true);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Saves the result as a CitizenDO marked not sent and, when bEnviar is true, starts the mail
     * flow for it; any failure is only printed, and then no mail is launched.
     */
    private void EnviarFichero(boolean bEnviar)
    {
        try
        {
            final CitizenDOStore store = new CitizenDOStore(myContext);
            CitizenDO aux = null;
            // Candidate id for the new record, tried from 0 upward.
            int index = 0;
            boolean ok = false;

            // Retries with the next id after each SQLiteConstraintException; for example, with ids
            // 0 and 1 taken, the third attempt saves with id 2. Only a successful save or another
            // exception ends the loop.
            do
            {
                try
                {
                    // The location is fixed at 0.0, 0.0, and the DG11 bytes, DG13 bytes and images
                    // are null when missing.
                    aux = new CitizenDO(index, 0.0, 0.0, ((MyAppRGIAJ) getApplicationContext()).getCity(), myPresentDate,
                                        myDg1.getDocNumber(), myDg1.getDocType(), myDg1.getBytes(), pngBytes(bitmapDG2),
                                        (myDg11 != null) ? myDg11.getBytes() : null,
                                        (myDg13 != null) ? myDg13.getBytes() : null, pngBytes(bitmapSELFIE), sFirmadosPath, Paso00_AppMain.BOOL_NO_ENVIADO);
                    store.save(aux);
                    ok = true; // If we don't get SQLiteConstraintException the call was successful and we can "break" the loop...
                }
                catch (SQLiteConstraintException ex)
                {
                    ex.printStackTrace();
                    index++; // Increment the index as the saving failed; this will avoid "collision" at next loop...
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    throw ex; // If any other exception handle it as needed; here is just dumped back up the stack...
                }
            }
            while (ok != true);

            // The mail flow gets the record just saved, so aux is never null here.
            if (bEnviar == true)
                LaunchMailWrapperActivity(myContext, aux);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // The stored images are read back with BitmapFactory (ActivityDocsSent_02_result).
    private static byte[] pngBytes(Bitmap bmp)
    {
        // A missing bitmap stores null rather than an empty array; PNG is lossless, so the quality
        // value 100 has no effect.
        if (bmp == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // A temporary PDF left by the viewer is removed on return; if deletion fails, the
            // reference is kept after the toast, so the next resume tries again.
            if (myTemporalFile != null)
            {
                if (true == myTemporalFile.delete())
                {
                    myTemporalFile = null;
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.str_mail_error_delete), Toast.LENGTH_LONG).show();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Flag from MailWrapperActivity; once it is set, returning here goes straight to the main
        // screen.
        if (bGlobalFinalizado == true)
        {
            startActivity(new Intent(this, Paso00_AppMain.class));
            finish();
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // ACCION "ATRAS"
    // ///////////////////////////////////////////////////////////////////////////////////////////
    public void onBackPressed()
    {
        // In sign mode, leaving needs the confirmation dialog, whose Accept saves an unsent record
        // before going home.
        if (false == modeSignON) // Si estamos en modo firma-pdf, vamos a obligar a tomar una decision
            super.onBackPressed();
        else ShowConfirmationDlg();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // onActivityResult
    // ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode)
        {
            // Whatever the mail app returns, the temporary file is removed and the flow ends on
            // the main screen.
            case RC_SENDING_EMAIL_INTENT:
            {
                if (myTemporalFile != null)
                {
                    if (true == myTemporalFile.delete())
                    {
                        myTemporalFile = null;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.str_mail_error_delete), Toast.LENGTH_LONG).show();
                    }
                }

                startActivity(new Intent(this, Paso00_AppMain.class));
                finish();
                break;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Bitmaps are recycled once the activity is destroyed, when its views no longer draw them.
        if (bitmapDG2 != null)
        {
            bitmapDG2.recycle();
            bitmapDG2 = null;
        }
        if (bitmapSELFIE != null)
        {
            bitmapSELFIE.recycle();
            bitmapSELFIE = null;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // ACCIONES
    // ///////////////////////////////////////////////////////////////////////////////////////////
    private void ShowConfirmationDlg()
    {
        // Confirmation shown when Back is pressed in sign mode.
        final Dialog ad = new Dialog(myContext);

        ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ad.setCancelable(false); // This blocks the 'BACK' button
        ad.setContentView(R.layout.confirm_dlg);
        ad.setCancelable(false);

        if (ad.getWindow() != null)
        {
            ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ad.show();

        ((Button) ad.findViewById(R.id.butAceptar)).setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                ad.dismiss();
                // Accept still stores the result, marked not sent and without mailing it, before
                // going home.
                EnviarFichero(false);

                Intent intent2 = new Intent(Paso04_CapturaDigitalResult.this, Paso00_AppMain.class);
                startActivity(intent2);
                finish();
            }
        });

        ((Button) ad.findViewById(R.id.butCancelar)).setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                // Cancel only closes the dialog and leaves the result screen open.
                ad.dismiss();
            }
        });

        ((TextView) ad.findViewById(R.id.maintext_1)).setTypeface(mFontTypeBold);
        ((TextView) ad.findViewById(R.id.maintext_1)).setText(getString(R.string.info_titl_discard));

        ((TextView) ad.findViewById(R.id.textview)).setTypeface(mFontType);
        ((TextView) ad.findViewById(R.id.textview)).setText(getString(R.string.op_destroy_confirmation_pdf));
    }

    /**
     * Opens the generated PDF in an external viewer through a temporary copy, so the file at
     * sFirmadosPath itself is never given to another app.
     */
    final Runnable updateResult = new Runnable()
    {
        public void run()
        {
            try
            {
                // Copiamos el PDF generado a un fichero temporal y lo abrimos con algún visor de PDFs
                final SimpleDateFormat fecha = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.UK);
                // The name is temp plus a yyyyMMdd_HHmmss stamp; createTempFile adds random digits
                // and .pdf and places the file in the external cache directory, which the
                // provider's path configuration must cover for getUriForFile to succeed.
                myTemporalFile = File.createTempFile("temp" + fecha.format(Calendar.getInstance().getTime()), ".pdf", getExternalCacheDir());

                try (InputStream in = new FileInputStream(sFirmadosPath);
                     OutputStream out = new FileOutputStream(myTemporalFile))
                {
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1024-byte blocks until read returns -1 at end of file;
                    // try-with-resources closes both streams even on failure.
                    while ((len = in.read(buf)) > 0)
                    {
                        out.write(buf, 0, len);
                    }
                }

                try
                {
                    // The authority must match the FileProvider declared in the manifest, or
                    // getUriForFile throws and the inner catch handles it.
                    Uri path = FileProvider.getUriForFile(myContext, "com.belbelor.fileprovider", myTemporalFile);
                    final Intent intentDetails = new Intent(Intent.ACTION_VIEW, path);

                    // Grants the viewer read access to this one content URI only.
                    intentDetails.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(intentDetails, Paso00_AppMain.PDF_VIEWER);
                }
                catch (Exception e) // ActivityNotFoundException
                {
                    e.printStackTrace();
                    // The error screen appears only when no installed app can show PDFs; other
                    // start failures are just printed, and the temporary file is still removed on
                    // the next resume.
                    if (ActivityDocsSent_01_list.canDisplayPdf(myContext) == false)
                    {
                        final Intent errorIntent = new Intent(Paso04_CapturaDigitalResult.this, ActivityDataError.class);
                        errorIntent.putExtra("ERROR_MSG", getString(R.string.result_nok_nopdfreader));
                        startActivityForResult(errorIntent, Paso00_AppMain.PDF_VIEWER);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Copy failures, such as a missing PDF at sFirmadosPath, are reported together
                // with the exception message.
                Toast.makeText(getApplicationContext(), getString(R.string.str_envio_error4) + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };
}
