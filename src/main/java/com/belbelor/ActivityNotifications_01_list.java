/*
 * Lists the messages stored by DBHelper, lets the user open one in ActivityNotifications_02_item
 * or delete it after a confirmation dialog. Two parallel lists back the screen: listA holds the
 * MessageDO objects from the database, and msgItems holds row snapshots shown by
 * CustomArrayAdapter. Both are filled in the same order, so a list position indexes either one.
 * Each onResume cancels the system news notification, clears the "news available" preference, and
 * rebuilds both lists from the database. The back button sets that preference again while unread
 * messages remain.
 */
package com.belbelor;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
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

import com.belbelor.data.DBHelper;
import com.belbelor.data.MessageDO;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.List;

public class ActivityNotifications_01_list extends Activity
{
	// Interfaz
	private Context myContext = null;
	/**
	 * Null root passed to inflate, so row layouts are created without a parent.
	 */
	private ViewGroup nullView = null;
	Typeface mFontType;
	Typeface mFontTypeBold;

	// Base de datos de mensajes
	private DBHelper				dataBaseHelper;

	// Control LIST
	private CustomArrayAdapter mAdapter;
	private ListView listView;
	/**
	 * Backing list of mAdapter. It is refilled in place, so the adapter picks up changes after
	 * notifyDataSetChanged.
	 */
	private ArrayList<MessageItem> msgItems = new ArrayList<MessageItem>();
	/**
	 * Never attached to a view. Click and delete handlers use it to map a list position back to
	 * the stored MessageDO.
	 */
	private ArrayAdapter<MessageDO> listA;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_list);

		myContext = this;
		try
		{
			// Generar tipos letras
			mFontType = Typeface.createFromAsset(this.getAssets(), "fonts/NeutraText-Book.otf");
			mFontTypeBold = Typeface.createFromAsset(myContext.getAssets(), "fonts/NeutraText-Demi.otf");

            // Da formato a los textos
            ((TextView) findViewById(R.id.activity_TITLE)).setTypeface(mFontTypeBold);
            ((TextView) findViewById(R.id.texto)).setTypeface(mFontType);

            // Obtiene el identificador de Firebase para futuras notificaciones
            FirebaseInstanceId.getInstance().getInstanceId()
    		        .addOnSuccessListener(ActivityNotifications_01_list.this,
        		        new OnSuccessListener<InstanceIdResult>()
        		        {
    			            @Override
    			            public void onSuccess(InstanceIdResult instanceIdResult)
    			            {
    			                // Only logs that a token arrived. The listener is bound to this
    			                // activity, so it is dropped when the activity stops.
    			                Log.e("newToken", "Token de Firebase recibido");
    			            }
    	        		 });

            // Cargar botón Volver
            Button myButton = (Button) findViewById(R.id.Btn_BACK);
            myButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                	// Mantiene el aviso si quedan mensajes sin leer
                	if(dataBaseHelper.getAllUnread().size()>0)
                	{
    		            SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
    		            SharedPreferences.Editor editor = prefs.edit();
    		            editor.putBoolean("rgiaj_setting_news_available", true);
    		            editor.apply();
                	}
                	onBackPressed();
                }
            });

            // Limpia el listado de nombres
			msgItems.clear();

			// Abre la base de datos de mensajes
			dataBaseHelper = new DBHelper(this);

			// Prepara la lista
			prepareWidgets();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Builds the first list and installs the click listener. onResume rebuilds the same content
	 * right afterwards through refreshAdapter.
	 */
	private void prepareWidgets()
	{
        // Consigue el listado de mensajes en DDBB
        listView = (ListView) findViewById(R.id.messageList);
        listA = new ArrayAdapter<MessageDO>(this, android.R.layout.simple_list_item_1,dataBaseHelper.getAll());

        // Incializa la lista y su adaptador
        if(listA.getCount() == 0)
        {
    		mAdapter = new CustomArrayAdapter(getApplicationContext(), android.R.id.list, msgItems);
            ((TextView) findViewById(R.id.texto)).setText(getString(R.string.str_notification_noway_ext));
		}
        else
        {
        	(findViewById(R.id.myLIST)).setVisibility(View.VISIBLE);
        }

		// Obtiene los items correspondientes a la lista
        for(int i=0; i<listA.getCount(); i++)
        {
            // One row item per stored message, in database order; the loop stops at the first null
            // entry.
            MessageDO theMSG = listA.getItem(i);
            if(theMSG != null)
        		msgItems.add(new MessageItem(theMSG.getMsgDate(), theMSG.getMsgTitle(), theMSG.getMsgText(), theMSG.isNewMessage()));
            else
            	return;
        }

		// Create custom adapter for listView
		mAdapter = new CustomArrayAdapter(getApplicationContext(), android.R.id.list, msgItems);
        listView.setAdapter(mAdapter);

        // ListView Item Click Listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // The tapped position is used to index listA, which relies on both lists having been
            // filled in the same order. Only messages still flagged new are written back. The
            // row's new marker is rebuilt from the database in onResume after the detail screen
            // closes.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Deselect all items
                for(int i=0; i<msgItems.size(); i++)
                	msgItems.get(i).selectMSG(false);

                // Seleccionamos el mensaje
                msgItems.get(position).selectMSG(true);

                // Marcamos el mensaje como leido
                MessageDO myMSG = listA.getItem(position);
                if(myMSG.isNewMessage())
                	dataBaseHelper.update(myMSG);

                // Notify data set changed
                mAdapter.notifyDataSetChanged();

    	        // Abre el detalle del mensaje
                Intent intent = new Intent(myContext, ActivityNotifications_02_item.class);
                // These three keys must match the ones read in ActivityNotifications_02_item.
                Bundle b = new Bundle();
                b.putString("msg_Title", msgItems.get(position).getMi_title());
                b.putString("msg_Date", msgItems.get(position).getMi_date());
                b.putString("msg_Text", msgItems.get(position).getMi_text());
                intent.putExtras(b); 
                startActivityForResult(intent, 1);
            }
        });
	}


	/**
	 * mAdapter wraps msgItems, so the list is cleared through the adapter, refilled directly, and
	 * then signalled with one notifyDataSetChanged. The existing adapter is kept. Runs on every
	 * resume and after each deletion.
	 */
	private void refreshAdapter()
	{
        // Borra los items de la lista
		mAdapter.clear();
		msgItems.clear();
		
		// Consigue el listado de mensajes en DDBB
        listA = new ArrayAdapter<MessageDO>(this, android.R.layout.simple_list_item_1,dataBaseHelper.getAll());
        
        // Incializa la lista y su adaptador
        if(listA.getCount() == 0)
        {
        	(findViewById(R.id.myLIST)).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.texto)).setText(getString(R.string.str_notification_noway_ext));
        }
        else
        {
        	(findViewById(R.id.myLIST)).setVisibility(View.VISIBLE);
        	((TextView) findViewById(R.id.texto)).setText(getString(R.string.notif_text));
    		// Obtiene los items correspondientes a la lista
            for(int i=0; i<listA.getCount(); i++)
            {
                MessageDO theMSG = listA.getItem(i);
                if(theMSG != null)
            		msgItems.add(new MessageItem(theMSG.getMsgDate(), theMSG.getMsgTitle(), theMSG.getMsgText(), theMSG.isNewMessage()));
                else
                	return;
            }
        }
        // La lista se ha rellenado directamente; se avisa al ListView
        mAdapter.notifyDataSetChanged();
	}


	@Override
	public void onResume()
	{
		super.onResume();
		// getExtras returns a copy, so the cleared FromNotification value has to be put back into
		// the intent for later resumes to see false.
		Bundle extras = getIntent().getExtras();
		
		if (extras != null)
		{
			boolean loadNotifications = extras.getBoolean("FromNotification", false);
			if(loadNotifications)
			{
				loadNotifications = false;

				extras.putBoolean("FromNotification", loadNotifications);
				getIntent().putExtras(extras);
			}
		}
		
		// Cancela el aviso de noticias porque esta abierta la pantalla de noticias
    	Context ctx;
    	ctx = this.getApplicationContext();
    	NotificationManager notificationManager;
    	notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    	// After cancelling the notification by its id, the news flag is cleared with commit, which
    	// writes synchronously before the list is refreshed.
    	notificationManager.cancel(Paso00_AppMain.GCM_EDCAM_ALERT);
	       
		// Resetea los avisos
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("rgiaj_setting_news_available", false);
        editor.commit();

		// Refresca los contenidos
        refreshAdapter();
	}



	/**
	 * Snapshot of one message for a row. The new flag is copied when the list is built, so it
	 * changes only when the list is rebuilt.
	 */
	private class MessageItem
	{
		private String mi_title;
		private String mi_date;
		private String mi_text;
		private boolean isSelected;
		private boolean isNewMsg;

		private MessageItem(String msg_date, String msg_title, String msg_text, boolean isNewMSG)
		{
			mi_title = msg_title;
			mi_date = msg_date;
			mi_text = msg_text;
			isNewMsg = isNewMSG;
			isSelected = false;
		}


		private void selectMSG(boolean msg_selected)
		{
			isSelected = msg_selected;
		}


		private String getMi_title()
		{
			return mi_title;
		}


		private String getMi_text()
		{
			return mi_text;
		}


		private String getMi_date()
		{
			return mi_date;
		}


		private boolean isNewMsg()
		{
			return isNewMsg;
		}
	}



	public class CustomArrayAdapter extends ArrayAdapter<MessageItem>
	{
		Context context;

		/***
		 * Constructor
		 */
		private CustomArrayAdapter(Context context, int resource, List<MessageItem> objects)
		{
			super(context, resource, objects);
			this.context = context;
		}

		/***
		 * Get View for List Item
		 */
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			View row = null;
			final MessageItem mi = getItem(position);

			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			// Check for reusable View
			if (convertView == null)
			{
				// A recycled row reuses its ViewHolder from the tag instead of looking up the
				// three TextViews again.
				row = mInflater.inflate(R.layout.list_notif_row, nullView);
				viewHolder = new ViewHolder();
				viewHolder.txtTitle = (TextView) row.findViewById(R.id.txtFile);
				viewHolder.txtFileDesc1 = (TextView) row.findViewById(R.id.txtDescr1);
				viewHolder.txtFileDesc2 = (TextView) row.findViewById(R.id.txtDescr2);

				row.setTag(viewHolder);
			}
			else
			{
				row = convertView;
				viewHolder = (ViewHolder) row.getTag();
			}

			viewHolder.txtTitle.setText(mi.getMi_title());
			viewHolder.txtTitle.setTypeface(mFontTypeBold);

			viewHolder.txtFileDesc1.setText(mi.getMi_date());
			viewHolder.txtFileDesc1.setTypeface(mFontType);

    		// The preview is capped at 40 characters: a 50-character text shows its first 40 plus
    		// "...", 43 in all. A null text shows a fixed placeholder string.
    		String myText = mi.getMi_text();
    		if(myText != null)
    		{
    			if(myText.length()>40)
    				viewHolder.txtFileDesc2.setText(myText.substring(0, 40) + "...");
    			else
    				viewHolder.txtFileDesc2.setText(myText);
    		}
    		else
    			viewHolder.txtFileDesc2.setText(getString(R.string.op_notification));
    		
			viewHolder.txtFileDesc2.setTypeface(mFontType);

			// Colors and the new marker are set on every bind, in both branches, because a
			// recycled row keeps whatever the previous message set.
			int myColor;
			myColor = Color.BLACK;
			viewHolder.txtTitle.setTextColor(myColor);
			viewHolder.txtFileDesc1.setTextColor(myColor);

			myColor = Color.GRAY;
			viewHolder.txtFileDesc2.setTextColor(myColor);

			if(mi.isNewMsg())
				row.findViewById(R.id.isNewMsg).setVisibility(View.VISIBLE);
			else
				row.findViewById(R.id.isNewMsg).setVisibility(View.INVISIBLE);

			// Boton Borrar entrada
			Button btnDestroyLine = (Button) row.findViewById(R.id.Btn_DESTROYENTRY);
			btnDestroyLine.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The position is resolved when the button is pressed, not taken from getView,
					// because the row may since have been recycled for another message. The
					// button's direct parent must be a RelativeLayout.
					RelativeLayout vwParentRow = (RelativeLayout)v.getParent();
					int position = listView.getPositionForView(vwParentRow);

					ShowConfirmationDlg(position);
				}
			});

			return row;
		}

		/***
		 * Clase para reciclar las vistas
		 */
		private class ViewHolder
		{
			private TextView txtTitle;
			private TextView txtFileDesc1;
			private TextView txtFileDesc2;
		}
	}



	/**
	 * The dialog is not cancelable, so only its two buttons close it.
	 */
	private void ShowConfirmationDlg(final int idx)
	{
		// Mostrar dialogo de confirmacion de borrado
		final Dialog ad = new Dialog(myContext);
		ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ad.setCancelable(false);
		ad.setContentView(R.layout.confirm_dlg);
		ad.setCancelable(false);

		// Configurar y mostrar dialogo
		if(ad.getWindow()!=null)
			ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		ad.show();

		Button btn_okDlg = (Button) ad.findViewById(R.id.butAceptar);
		Button btn_cancelDlg = (Button) ad.findViewById(R.id.butCancelar);

		btn_okDlg.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ad.dismiss();
				
				// Borrar el mensaje
                dataBaseHelper.delete(listA.getItem(idx));
                
                // Rebuilding after the delete realigns listA and msgItems with the database, so
                // positions match again.
                refreshAdapter();
			}
		});

		btn_cancelDlg.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ad.dismiss();
			}
		});

		// Configurar textos
		((TextView) ad.findViewById(R.id.maintext_1)).setText(getString(R.string.info_titl_confirmation_notif));
		((TextView) ad.findViewById(R.id.maintext_1)).setTypeface(mFontTypeBold);
		((TextView) ad.findViewById(R.id.textview)).setTypeface(mFontType);
	}
}
