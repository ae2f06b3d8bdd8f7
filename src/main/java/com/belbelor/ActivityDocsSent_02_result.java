/*
 * Shows the result of a submitted identity request. It reads the selected citizen record from the
 * application object, decodes its document data groups, portrait, selfie and selfie location, and
 * fills the result table. All loading runs inside one try block in onCreate, so the first failure
 * leaves the remaining fields as laid out, while the two buttons are wired afterwards regardless.
 * The PDF button posts updateResult, which copies the stored PDF into the external cache and opens
 * it in a viewer through a FileProvider URI; onResume deletes that copy once this screen comes
 * back.
 */
package com.belbelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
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

import androidx.core.content.FileProvider;

import com.belbelor.database.CitizenDO;
import com.google.android.gms.maps.model.LatLng;

import de.lormevex.androsmex.mrtd.DG11;
import de.lormevex.androsmex.mrtd.DG13;
import de.lormevex.androsmex.mrtd.DG1_Dnie;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivityDocsSent_02_result extends Activity
{
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables, including
	 * the PDF copy below, run on the UI thread.
	 */
	final Handler myHandler = new Handler();

	private String			 		pdfFile = "";
	/**
	 * Copy handed to the viewer; non-null means onResume still has a file to delete.
	 */
	private File					temporalFile = null;
	
	// Create runnable for posting
	final Runnable updateResult = new Runnable()
	{
		@Override
		public void run()
		{
		    try
		    {
			    // Copia el fichero a la cache de la app; onResume la borra al volver
			    temporalFile = File.createTempFile("temp", ".pdf", getExternalCacheDir());
			    // Both streams are closed by try-with-resources even when a read or write fails.
			    // The loop ends when read returns -1 and writes only the len bytes filled in each
			    // pass, so a 2500-byte PDF is written as 1024, 1024 and 452.
			    try (InputStream in = new FileInputStream(pdfFile);
			         OutputStream out = new FileOutputStream(temporalFile))
			    {
			        // Transfer bytes from in to out
			        byte[] buf = new byte[1024];
			        int len;
			        while ((len = in.read(buf)) > 0)
			        {
			            out.write(buf, 0, len);
			        }
			    }
			    
		    	// Lanza la app para abrir ficheros pdf
		    	Uri path = FileProvider.getUriForFile(ActivityDocsSent_02_result.this, "com.belbelor.fileprovider", temporalFile);
		        // The content URI plus FLAG_GRANT_READ_URI_PERMISSION lets the viewer read the
		        // cache file; the authority string has to match a FileProvider declared for the
		        // app, or getUriForFile throws.
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setDataAndType(path, "application/pdf");
		    	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION); 
		    	startActivityForResult(i, Paso00_AppMain.PDF_VIEWER);
		    }
		    catch (Exception e)
		    {
			    // Any failure, such as a missing source file or no app able to show a PDF, ends
			    // here and is shown in a long toast with the exception message.
			    e.printStackTrace();
			    Toast.makeText(getApplicationContext(), getString(R.string.str_envio_error4) + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
		    }
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fedevida_result);
		

		try
		{
			// Cargamos las fuentes OTF desde assets
			Typeface mFontType = Typeface.createFromAsset(this.getAssets(),"fonts/NeutraText-Book.otf");
			Typeface mFontTypeBold = Typeface.createFromAsset(this.getAssets(),"fonts/NeutraText-Demi.otf");

			// Establecemos las fuentes
			TableLayout table = (TableLayout) findViewById(R.id.table_description);
			// Only TextViews that are direct children of a TableRow get the regular font; anything
			// nested deeper keeps its own.
			int children = table.getChildCount();
			for (int i = 0; i < children; i++) 
			{
				View childi = table.getChildAt(i);
				if(childi instanceof TableRow)
				{
					TableRow row = (TableRow)childi;
					int tab_children = row.getChildCount();
					for(int j=0;j<tab_children;j++)
					{
						View childj = row.getChildAt(j);
						if(childj instanceof TextView)
						{
			        		TextView childText = (TextView)childj;
			        		childText.setTypeface(mFontType);
						}
					}
				}
			}

			// TituloPrincipal
            ((TextView) findViewById(R.id.activity_TITLE)).setTypeface(mFontTypeBold);
                
    		// Item 01
			((TextView) findViewById(R.id.img_text_01)).setTypeface(mFontType);

    		// Item 02
            ((TextView) findViewById(R.id.img_text_02)).setTypeface(mFontType);
    		
			// Obtenemos acceso a la DB y al ultimo SELFIE
			MyAppRGIAJ globalVariable = (MyAppRGIAJ) getApplicationContext();
			// Some earlier screen must have stored the record; with none, the exception below
			// aborts the rest of the setup.
			CitizenDO thisCitizen = globalVariable.getCitizen();
			if(thisCitizen==null)
				throw new Exception("No hay ninguna solicitud seleccionada.");
			
			// Verificar que es un DIE con DG1
			DG1_Dnie thisDG1;
			DG11 thisDG11 = null;
			DG13 thisDG13 = null;

			// Document type "P" skips DG11 and DG13, so for that type both stay null and the
			// address rows keep N/A.
			thisDG1 = new DG1_Dnie(thisCitizen.getDG1());
			if(thisDG1.getDocType().compareTo("P") == 0)
			{
			}
			else
			{
				byte[] in = thisCitizen.getDG11();
				if(in != null)
					thisDG11 = new DG11(in);
				
				in = thisCitizen.getDG13();
				if(in != null)
					thisDG13 = new DG13(in);
			}
			
			// Bitmaps
			byte[] thisDG2PixelData = thisCitizen.getDG2();
			byte[] thisSELFIEPixelData = thisCitizen.getSELFIE();

			// Both arrays must be present; a null one throws at .length and the catch below skips
			// every later field.
			Bitmap bitmapDG2 = BitmapFactory.decodeByteArray(thisDG2PixelData, 0, thisDG2PixelData.length);
			Bitmap bitmapSFE =  BitmapFactory.decodeByteArray(thisSELFIEPixelData, 0, thisSELFIEPixelData.length);
			
			
			// Establecer coordenadas GPS fotografia
			LatLng SELFiELocation = thisCitizen.getLocation();
			
			// The LatLng is wrapped in a Location and also saved in the application object. The
			// label shows decimal degrees, so latitude 40.5 and longitude -3.25 print as "40.5
			// -3.25".
			Location location = new Location("gps");
			location.setLatitude(SELFiELocation.latitude);
			location.setLongitude(SELFiELocation.longitude);
			globalVariable.setLocation(location);

			((TextView) findViewById(R.id.tb_data_10)).setText(Location.convert(location.getLatitude(), Location.FORMAT_DEGREES) + " " +Location.convert(location.getLongitude(), Location.FORMAT_DEGREES));
			
			// Mostramos el boton del GPS
			findViewById(R.id.btn_gps).setVisibility(View.VISIBLE);

            // Establecer localidad de la solicitud
            ((TextView) findViewById(R.id.tb_data_11)).setText(thisCitizen.getCity());

			
			
			pdfFile = thisCitizen.getPdfFileName();
			if(pdfFile.compareTo("") != 0)
			{
				// Permitir acceso al formulario
				findViewById(R.id.Scan_VIEWPDF).setVisibility(View.VISIBLE);
			}

             // Establecer datos personales
            ((TextView) findViewById(R.id.tb_data_01)).setText(thisDG1.getName());
            ((TextView) findViewById(R.id.tb_data_02)).setText(thisDG1.getSurname());
            
            // Provisional value for the ID row: getOptData for non-"P" documents, the document
            // number for "P". For non-"P" documents it may be overwritten below by DG11 or DG13.
            if(thisDG1.getDocType().compareTo("P") != 0)
            	((TextView) findViewById(R.id.tb_data_03)).setText(thisDG1.getOptData());
            else
            	((TextView) findViewById(R.id.tb_data_03)).setText(thisDG1.getDocNumber());
            
            // FORMATEA LA FECHA
			SimpleDateFormat sdf = null;
			Date 		docdate = null;
			String 		docdatestring = null;
			
			// Expiry arrives as yyMMdd and is shown as day/month/four-digit year. SimpleDateFormat
			// places a two-digit year within 80 years before and 20 after the present. On a parse
			// error the raw string is shown unchanged.
			SimpleDateFormat newFormat 	= new SimpleDateFormat("yyMMdd", Locale.UK);

			docdatestring = thisDG1.getDateOfExpiry();		
			try
			{
				docdate = newFormat.parse(docdatestring);
				sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
				docdatestring = sdf.format(docdate);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
            ((TextView) findViewById(R.id.tb_data_04)).setText(docdatestring);
            
            
			docdatestring = thisDG1.getDateOfBirth();		
			try
			{
				// Same reformatting with the input pattern from AppUtils; a failure again leaves
				// the raw text.
				docdate = AppUtils.birthDateFormat().parse(docdatestring);
				sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
				docdatestring = sdf.format(docdate);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
            ((TextView) findViewById(R.id.tb_data_05)).setText(docdatestring);

            // Establecer fecha al pie
            ((TextView) findViewById(R.id.tb_data_12)).setText(thisCitizen.getDate());
			
            // Por defecto N/A cuando falta el dato
            ((TextView) findViewById(R.id.tb_data_06)).setText("N/A");
            ((TextView) findViewById(R.id.tb_data_07)).setText("N/A");
            ((TextView) findViewById(R.id.tb_data_08)).setText("N/A");

            // Si no tiene pasaporte
            if(thisDG1.getDocType().compareTo("P") != 0)
            {
            	// DG11 wins: DG13 is read only when DG11 is absent. Whichever is used also
            	// overwrites the ID row set earlier; with neither, the N/A defaults remain.
            	if(thisDG11!=null)
            	{
                	((TextView) findViewById(R.id.tb_data_06)).setText(thisDG11.getAddress(1));
                	((TextView) findViewById(R.id.tb_data_07)).setText(thisDG11.getAddress(2));
                	((TextView) findViewById(R.id.tb_data_08)).setText(thisDG11.getAddress(3));
                	((TextView) findViewById(R.id.tb_data_03)).setText(thisDG11.getPersonalNumber());
            	}
            	else
            	{
            		if(thisDG13 != null)
            		{
                    	((TextView) findViewById(R.id.tb_data_06)).setText(thisDG13.getActualAddress());
                    	((TextView) findViewById(R.id.tb_data_07)).setText(thisDG13.getActualProvince());
                    	((TextView) findViewById(R.id.tb_data_08)).setText(thisDG13.getActualPopulation());
                    	((TextView) findViewById(R.id.tb_data_03)).setText(thisDG13.getPersonalNumber());
            		}
            	}
            }
			

			ImageView image = (ImageView)findViewById(R.id.imageView1);
			image.setImageBitmap(bitmapDG2);
			
			image = (ImageView)findViewById(R.id.imageView2);
			image.setImageBitmap(bitmapSFE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		
        // Wired outside the try block, so both buttons work even when loading failed.
        Button myButton = (Button) findViewById(R.id.Scan_BACK);
        myButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
            	onBackPressed();
            	finish();
            }
        });

        myButton = (Button) findViewById(R.id.Scan_VIEWPDF);
        myButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
            	// Post the event
            	myHandler.post(updateResult);
            }
        });
	}

	/**
	 * Runs after onCreate and again when the viewer returns. If delete fails, the field stays set
	 * and a later resume tries again.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// Al volver del visor se borra su copia del PDF
		if (temporalFile != null && temporalFile.delete())
			temporalFile = null;
	}
}
