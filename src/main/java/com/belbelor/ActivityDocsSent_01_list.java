/*
 * Lists stored citizen records as rows showing name, document number, creation date and sent
 * status, and lets the user open a record's PDF, view its details, delete it or send it by mail.
 * onCreate and refreshAdapter build two parallel lists from CitizenDOStore.getAll(): listA holds
 * the records and citizensList the display items behind CustomArrayAdapter. A row position taken
 * from the ListView indexes both lists, so they must be rebuilt together in the same order.
 * Opening a PDF copies it to a temp file that onResume deletes. After mailing, the list is rebuilt
 * on RC_SENDING_EMAIL_INTENT results or when bGlobalFinalizado is true.
 */
package com.belbelor;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.belbelor.database.CitizenDO;
import com.belbelor.database.CitizenDOStore;

import de.lormevex.androsmex.mrtd.DG11;
import de.lormevex.androsmex.mrtd.DG1_Dnie;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ActivityDocsSent_01_list extends MailWrapperActivity
{
	/**
	 * Record chosen by the last tap, long press or send click.
	 */
	private CitizenDO citizenDO;
	/**
	 * Scratch fields reused while each row is built; myDg11 is reset to null for every record.
	 */
	private DG1_Dnie myDg1;
	private DG11 myDg11;
	private ListView listView;
    /**
     * Adapter used only as a position-indexed copy of the stored records; it is never attached to
     * the ListView.
     */
    private ArrayAdapter<CitizenDO> listA;
    private CitizenDOStore citizenDOS;

	/**
	 * Book and demi fonts loaded in onCreate and reused by ShowConfirmationDlg.
	 */
	Typeface mFontType;
	Typeface mFontTypeBold;
	private CustomArrayAdapter mAdapter;
	// ---------------------------------------------------
	// Elementos que se muestran en la lista
	// ---------------------------------------------------
	private ArrayList<CitizenItem> citizensList = new ArrayList<CitizenItem>();
	/**
	 * The activity itself, used as context for the store, the dialog and FileProvider.
	 */
	private Context myContext;

	/**
	 * Temp copy of the PDF last opened; onResume deletes it and sets this back to null.
	 */
	private File temporalFile = null;
	/**
	 * Passed as the inflate root, so row views are inflated without a parent.
	 */
	private ViewGroup nullView = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fedevida_seleccion);
		myContext = this;
		SetActivityContexts(myContext);

		temporalFile = null;
		try {

			mFontType = Typeface.createFromAsset(myContext.getAssets(),
					"fonts/NeutraText-Book.otf");
			mFontTypeBold = Typeface.createFromAsset(myContext.getAssets(),
					"fonts/NeutraText-Demi.otf");
			((TextView) findViewById(R.id.activity_TITLE)).setTypeface(mFontTypeBold);

			((TextView) findViewById(R.id.texto)).setTypeface(mFontType);

			// Boton Volver Atras
			((Button) findViewById(R.id.Btn_BACK))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							onBackPressed();
						}
					});


            citizensList.clear();

			// referencia al ListView
			listView = (ListView) findViewById(android.R.id.list);

			// Se actualiza la lista a partir de los datos almacenados
			citizenDOS = new CitizenDOStore(myContext);
			listA = new ArrayAdapter<>(this,
					android.R.layout.simple_list_item_1,
					citizenDOS.getAll());

			// No hay datos grabados
			if (listA.getCount()==0) {
				((TextView) findViewById(R.id.texto)).setText(getString(R.string.str_pdf_noway_ext));
				// With no records the list is hidden and onCreate returns early, so no row
				// listeners are set and the mail permission is not requested.
				findViewById(R.id.myLIST).setVisibility(View.INVISIBLE);
				return;
			}

			// DG1 gives the name; for a document type other than "P", a DG11 that parses supplies
			// the number shown, otherwise DG1's document number is used. A record of type "P"
			// always shows getDocNumber().
			for (CitizenDO citizenDO : citizenDOS.getAll()) {
				myDg1 = new DG1_Dnie(citizenDO.getDG1());
				myDg11 = null;
				if (myDg1.getDocType().compareTo("P") != 0) {

					byte[] dg11Array = citizenDO.getDG11();
					if (dg11Array != null) {
						// As in refreshAdapter, a DG11 that fails to parse leaves the DG1 number.
						try {
							myDg11 = new DG11(dg11Array);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

					// The date goes into the second description line after the "Creado: " prefix.
					String cds = citizenDO.getDate();

					if (myDg11!=null) {
						this.citizensList.add(new CitizenItem(myDg1.getSurname() + ", " + myDg1.getName(), citizenDO.getEnviado(), "DNI " + myDg11.getPersonalNumber(), "Creado: " + cds));
					} else {
						this.citizensList.add(new CitizenItem(myDg1.getSurname() + ", " + myDg1.getName(), citizenDO.getEnviado(), "DNI " + myDg1.getDocNumber(), "Creado: " + cds));
					}
			}
			// creamos nuestro adapter
			this.mAdapter = new CustomArrayAdapter(getApplicationContext(),android.R.id.list, citizensList);
			// asignamos el adapter al listView
			listView.setAdapter(this.mAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> l, View v, int position, long id) {

					// The position comes from the ListView over citizensList and is used on listA,
					// which holds because both follow getAll() order.
					citizenDO = listA.getItem(position);
					((MyAppRGIAJ) getApplicationContext()).setCitizen(citizenDO);
					String pdfFile  = citizenDO.getPdfFileName();

					// Sin PDF asociado
					if (pdfFile.compareTo("")==0) {
						// Records with an empty PDF file name ignore the tap.
						return;
					}

					AbrirDocumento(pdfFile);
				}
			});

			// Una pulsacion larga muestra los datos de la solicitud
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
					citizenDO = listA.getItem(position);
					((MyAppRGIAJ) getApplicationContext()).setCitizen(citizenDO);
					// The detail screen gets the record through the application object, not
					// through the intent.
					startActivity(new Intent(ActivityDocsSent_01_list.this, ActivityDocsSent_02_result.class));
					// Returning true consumes the long press so the tap listener does not also
					// fire.
					return true;
				}
			});

			// The mail permission is requested only when the camera permission is already granted.
			if (ContextCompat.checkSelfPermission(ActivityDocsSent_01_list.this,
					Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				this.requestMailPermission();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// ---------------------------------------------------
	// Click sobre una fila de lista abre el DOCUMENTO QUE SE PULSA
	// (SE ABRE  EL PDF SELECCIONADO EN EL VISOR DEL DISPOSITOVO)
	// ---------------------------------------------------
	void AbrirDocumento(String path)
	{

		// Copies the PDF at path into a new temp file in the external cache and opens that copy
		// with ACTION_VIEW through a FileProvider URI.
		try {

			InputStream inputStream;
			OutputStream outputStream;
			// Copies in 1024-byte chunks until read returns -1 at end of file.
			byte[] buffer = new byte[1024];
			int length = 0;

			// Each call replaces the reference, so onResume deletes only the latest copy.
			temporalFile = File.createTempFile("temp", ".pdf", getExternalCacheDir()); //prefijo + sufijo del archivo temporal
			inputStream = new FileInputStream(path); //origen de ruta del archivo
			outputStream = new FileOutputStream(temporalFile); //copia del archivo desde la ruta de origen

			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}

			inputStream.close();
			outputStream.close();

			Uri uri1;

			try {
				// getUriForFile throws when the file lies outside the paths configured for this
				// FileProvider authority; that lands in the inner catch.
				uri1 = FileProvider.getUriForFile(myContext, "com.belbelor.fileprovider", temporalFile);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri1);
				// The viewer gets read access to this one URI only for the life of the intent.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// onActivityResult has no case for PDF_VIEWER; on return onResume removes the temp
				// copy.
				startActivityForResult(intent,Paso00_AppMain.PDF_VIEWER);
			} catch (Exception e) {
				e.printStackTrace();
				// The error screen appears only when no app handles application/pdf; any other
				// failure is just printed.
				if (!canDisplayPdf(myContext)){
					Intent intent1 = new Intent(ActivityDocsSent_01_list.this, ActivityDataError.class);
					intent1.putExtra("ERROR_MSG", getString(R.string.result_nok_nopdfreader));
					startActivityForResult(intent1,Paso00_AppMain.PDF_VIEWER);
				}
			}

		} catch (Exception e) {
			// Copy failures, such as a missing source file, show a toast that includes the
			// exception message.
			Toast.makeText(getApplicationContext(), getString(R.string.str_envio_error4)+"\n"+e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
    // ------------------------------------------------
    // Metodo que actualiza tras el borrado
    // ------------------------------------------------
    private void refreshAdapter() {

        // mAdapter.clear() empties citizensList, the list the adapter wraps, so the loop below
        // refills that same list.
        mAdapter.clear();
        listA.clear();

        listA = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1,
                citizenDOS.getAll());

        // No hay datos grabados
        if (listA.getCount()==0) {
            ((TextView) findViewById(R.id.texto)).setText(getString(R.string.str_pdf_noway_ext));
            // With all records deleted the list is hidden and the empty message shown.
            findViewById(R.id.myLIST).setVisibility(View.INVISIBLE);
            return;
        }

        // Same row rule as onCreate, so listA and citizensList stay aligned by position.
        for (CitizenDO citizenDO : citizenDOS.getAll()) {
            myDg1 = new DG1_Dnie(citizenDO.getDG1());
            myDg11 = null;
            if (myDg1.getDocType().compareTo("P") != 0) {

                byte[] dg11Array = citizenDO.getDG11();
                if (dg11Array != null) {
                    try {
                        myDg11 = new DG11(dg11Array);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            String cds = citizenDO.getDate();

            if (myDg11 != null) {
                this.citizensList.add(new CitizenItem(myDg1.getSurname() + ", " + myDg1.getName(), citizenDO.getEnviado(), "DNI " + myDg11.getPersonalNumber(), "Creado: " + cds));
            } else {
                this.citizensList.add(new CitizenItem(myDg1.getSurname() + ", " + myDg1.getName(), citizenDO.getEnviado(), "DNI " + myDg1.getDocNumber(), "Creado: " + cds));
            }
        }
        // La lista se ha rellenado directamente; se avisa al ListView
        mAdapter.notifyDataSetChanged();

    }


    // ---------------------------------------------------
	// Al volver se elimina el PDF temporal y, si procede, se refresca la lista
	// ---------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();
		try {
			// onResume also runs on return from the PDF viewer, so the copy exists only while the
			// viewer is open.
			if (temporalFile != null) {
				boolean deleted = temporalFile.delete();
				if(!deleted){
					Toast.makeText(getApplicationContext(), "No se ha podido eliminar el archivo:\n"+temporalFile,Toast.LENGTH_SHORT).show();
				}
				// Reset even when deletion fails, so that file is not tried again.
				temporalFile = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The send button clears bGlobalFinalizado; the list is rebuilt only when it is true on
		// return, which brings in the new sent status.
		if (bGlobalFinalizado) {
            refreshAdapter();
		}
	}

    // ---------------------------------------------------
    // Al volver con el codigo 1019 se refresca la lista
    // ---------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // Only the mail request code triggers a refresh; other request codes are ignored.
            case RC_SENDING_EMAIL_INTENT:
                refreshAdapter();

                break;

        }
    }

	/**
	 * Shows a modal confirm dialog for deleting the record at list position idx; Aceptar deletes
	 * it from the store and rebuilds the list, Cancelar only closes the dialog.
	 */
	private void ShowConfirmationDlg(final int idx) {

		final Dialog ad = new Dialog(myContext);
		ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ad.setCancelable(false);
		ad.setContentView(R.layout.confirm_dlg);
		ad.setCancelable(false);
		// getWindow() can be null; the transparent background leaves only the layout's own drawing
		// visible.
		if (ad.getWindow()!=null) {
			ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		ad.show();

		((Button) ad.findViewById(R.id.butAceptar))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
				            CitizenDO item = listA.getItem(idx);
				            // A null entry skips the delete, but the list is still rebuilt.
				            if (item != null) {
				                citizenDOS.delete(item);
                            }
                            refreshAdapter();
						ad.dismiss();
					}
				});


		((Button) ad.findViewById(R.id.butCancelar))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ad.dismiss();
					}
				});

		((TextView) ad.findViewById(R.id.maintext_1)).setTypeface(mFontTypeBold);
		((TextView) ad.findViewById(R.id.textview)).setTypeface(mFontType);
	}

	// ---------------------------------------------------
	// Elemento de la lista
	// ---------------------------------------------------
	public class CitizenItem {
		/**
		 * name holds the display text "Surname, Name", and enviado equal to 1 marks the record as
		 * sent.
		 */
		private final String name;
		private int enviado;
		private String descr1;
		private String descr2;

		private CitizenItem(String name, int enviado, String descr1, String descr2) {
			this.name = name;
			this.descr1 = descr1;
			this.descr2 = descr2;
			this.enviado = enviado;
		}

		public String getName() {
			return this.name;
		}

		private int getEnviado() {
			return this.enviado;
		}

		/**
		 * Position 1 returns the document-number line; any other value returns the creation-date
		 * line.
		 */
		private String getDescription(int pos) {
			if (pos == 1)
				return this.descr1;
			else
				return this.descr2;
		}
	}


	// ---------------------------------------------------
	// Adaptador de la lista
	// ---------------------------------------------------
	public class CustomArrayAdapter extends ArrayAdapter<CitizenItem> {
		/**
		 * Context for the inflater and the font asset; onCreate passes the application context.
		 */
		Context context;

		private CustomArrayAdapter(Context context, int resourceId,
								   List<CitizenItem> items) {
			super(context, resourceId, items);
			this.context = context;
		}

		/**
		 * Holder for the list items.
		 */
		private class ViewHolder {
			private TextView txtFileName;
			private TextView txtFileDesc1;
			private TextView txtFileDesc2;
			private TextView txtFileEnviado;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			final CitizenItem item = getItem(position);
			final LayoutInflater listInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View linflview;

			// A new row is inflated and its four text views looked up once and kept in the tag; a
			// recycled row takes its holder back from the tag.
			if (convertView == null) {
				linflview = listInflater.inflate(R.layout.list_doc_row,nullView);
				// Inicio de variables
				holder = new ViewHolder();
				holder.txtFileName = (TextView) linflview
						.findViewById(R.id.txtFile);
				holder.txtFileDesc1 = (TextView) linflview
						.findViewById(R.id.txtDescr1);
				holder.txtFileDesc2 = (TextView) linflview
						.findViewById(R.id.txtDescr2);
				holder.txtFileEnviado = (TextView) linflview
						.findViewById(R.id.txtDescr3);
				linflview.setTag(holder);

			} else {
				linflview = convertView;
				holder = (ViewHolder) convertView.getTag();
			}

			Typeface mFontType = Typeface.createFromAsset(context.getAssets(),
					"fonts/NeutraText-Book.otf");
			holder.txtFileName.setText(item.getName());
			holder.txtFileName.setTypeface(mFontType);
			holder.txtFileDesc1.setText(item.getDescription(1));
			holder.txtFileDesc1.setTypeface(mFontType);
			holder.txtFileDesc2.setText(item.getDescription(2));
			holder.txtFileDesc2.setTypeface(mFontType);
			// Colors are reset on every bind because a recycled row keeps the colors of the item
			// it showed before.
			holder.txtFileName.setTextColor(Color.BLACK);
			holder.txtFileEnviado.setTextColor(Color.BLACK);
			holder.txtFileDesc1.setTextColor(Color.BLACK);
			holder.txtFileDesc2.setTextColor(Color.GRAY);
			// enviado 1 shows the sent text and hides the send button; any other value shows the
			// not-sent text, paints the date line red and shows the button.
			if (item.getEnviado()==1) {
				holder.txtFileEnviado.setText(getString(R.string.str_pdf_status_enviado));
				holder.txtFileDesc2.setTextColor(Color.GRAY);
				// Visibility is set in both branches because recycled rows keep the state from
				// their last item.
				linflview.findViewById(R.id.Btn_SEND).setVisibility(View.GONE);
			}
			else {
				holder.txtFileEnviado.setText(getString(R.string.str_pdf_status_noenviado));
				holder.txtFileDesc2.setTextColor(Color.RED);
				linflview.findViewById(R.id.Btn_SEND).setVisibility(View.VISIBLE);
			}

			Button bAct = (Button) linflview
					.findViewById(R.id.Btn_DESTROYENTRY);
			bAct.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The cast needs the button's direct parent to be the RelativeLayout row,
					// whose position is looked up at click time.
					RelativeLayout vwParentRow = (RelativeLayout)v.getParent();
					final int position = listView.getPositionForView(vwParentRow);
					ShowConfirmationDlg(position);
				}
			});

			// Handle buttons SEND action
			Button btnSEND = (Button) linflview.findViewById(R.id.Btn_SEND);
			btnSEND.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					RelativeLayout vwParentRow = (RelativeLayout)v.getParent();
					final int position = listView.getPositionForView(vwParentRow);

					try {
						citizenDO = listA.getItem(position);
						// Cleared before mailing so that onResume refreshes only after it becomes
						// true again.
						bGlobalFinalizado = false;
						LaunchMailWrapperActivity(myContext, citizenDO);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			return linflview;
		}
	}

	/**
	 * Returns true when at least one activity matches an ACTION_VIEW intent of type
	 * application/pdf that uses the default category.
	 */
	public static boolean canDisplayPdf(Context context) {
		final PackageManager packageManager = context.getPackageManager();

		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		testIntent.setType("application/pdf");
		if (packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			return true;
		}
		return false;
	}

}
