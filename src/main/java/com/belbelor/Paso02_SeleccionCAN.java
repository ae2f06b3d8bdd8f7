/*
 * Lets the user pick a stored CAN or type a new one, then passes it to the card-reading step. On
 * every resume, prepareWidgets rebuilds two parallel lists from the CANSpecDOStore. listA holds
 * the CANSpecDO objects and mrtdItems holds the text that SampleAdapter shows, in the same order,
 * so one row position indexes both. Choosing a row or confirming the entry dialog calls read,
 * which puts the CAN on the application object and starts Paso03_OperacionesDNIe30. A CAN handed
 * back from there is saved and read again, and an empty store opens the entry dialog by itself.
 */
package com.belbelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.lormevex.androsmex.data.CANSpecDO;
import de.lormevex.androsmex.data.CANSpecDOStore;

import java.util.ArrayList;

public class Paso02_SeleccionCAN extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Holds the stored CANSpecDO objects; it is never attached to the ListView and only serves to
     * find the object behind a row position.
     */
    private ArrayAdapter<CANSpecDO> listA;
    private ListView listW;
    /**
     * Adapter actually shown by listW; it wraps mrtdItems as its backing list, so clearing it also
     * empties that list.
     */
    private SampleAdapter m_adapter;
    private Button readNewW;
    private CANSpecDOStore cans;
    /**
     * Last CAN taken from the list, either to read it or to delete it.
     */
    private CANSpecDO selectedBac;
    /**
     * Entry dialog built in onClick; kept in a field so its button listeners can dismiss it and
     * read its edit box.
     */
    AlertDialog ad = null;
    private Context myContext = null;
    /**
     * Always null; passed as the inflate root so rows and the dialog layout are inflated without a
     * parent.
     */
    private ViewGroup nullView = null;
    private Typeface fontTypeBold;
    private Typeface fontType;

    /**
     * Key under which the reading activity may return a CANSpecDO in its result extras.
     */
    private static final String EXTRA_CAN = "EXTRA_CAN";
    private static final int REQ_EDIT_NEW_CAN = 1; // request code for the card reading activity

    /**
     * Display copy of one stored CAN: its number, user name and NIF, as shown in one list row.
     */
    private class MrtdItem
    {
        private final String strCan;
        private final String strName;
        private final String strNif;

        private MrtdItem(String strCan, String strName, String strNif)
        {
            this.strCan = strCan;
            this.strName = strName;
            this.strNif = strNif;
        }
    }

    /**
     * Backing list of m_adapter, refilled by prepareWidgets and refreshAdapter in the same order
     * as listA.
     */
    ArrayList<MrtdItem> mrtdItems = new ArrayList<MrtdItem>();

    /**
     * Renders each MrtdItem with the list_mrtd_row layout and wires up the row's delete button.
     */
    public class SampleAdapter extends ArrayAdapter<MrtdItem>
    {
        private ArrayList<MrtdItem> items;
        private LayoutInflater vi;

        private SampleAdapter(Context context, ArrayList<MrtdItem> items)
        {
            super(context, 0, items);
            this.items = items;
            this.vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            final MrtdItem item = items.get(position);
            if (item != null)
            {
                // A new row is inflated on every call; convertView is returned unchanged only when
                // the item is null.
                v = vi.inflate(R.layout.list_mrtd_row, nullView);

                final TextView title = (TextView) v.findViewById(R.id.row_title);
                final TextView name = (TextView) v.findViewById(R.id.row_name);
                final TextView nif = (TextView) v.findViewById(R.id.row_nif);

                // Each field is filled only if the layout contains that view, and all three use
                // the regular font.
                if (title != null)
                {
                    title.setText(item.strCan);
                    title.setTypeface(fontType);
                }

                if (name != null)
                {
                    name.setText(item.strName);
                    name.setTypeface(fontType);
                }

                if (nif != null)
                {
                    nif.setText(item.strNif);
                    nif.setTypeface(fontType);
                }

                final Button ButtonDestroy = (Button) v.findViewById(R.id.Btn_DESTROYENTRY);
                ButtonDestroy.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The button's direct parent is taken as the row's RelativeLayout; the
                        // ListView maps that row back to its position, which also indexes listA
                        // because both lists follow the store's order.
                        RelativeLayout vwParentRow = (RelativeLayout) v.getParent();
                        final int pos = listW.getPositionForView(vwParentRow);

                        selectedBac = listA.getItem(pos);
                        delete(selectedBac);
                    }
                });

            }
            return v;
        }
    };

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // GESTION DEL CICLO DE VIDA (public)
    // ///////////////////////////////////////////////////////////////////////////////////////////
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.can_list);

        myContext = this;

        // Created once here; prepareWidgets and refreshAdapter read from it, while
        // onActivityResult and delete write to it.
        cans = new CANSpecDOStore(this);

        fontTypeBold = Typeface.createFromAsset(myContext.getAssets(), "fonts/NeutraText-Demi.otf");
        fontType = Typeface.createFromAsset(myContext.getAssets(), "fonts/NeutraText-Book.otf");

        TextView mTextV = (TextView) findViewById(R.id.activity_TITLE);
        mTextV.setTypeface(fontTypeBold);

        TextView mTextV2 = (TextView) findViewById(R.id.can_TEXT);
        mTextV2.setTypeface(fontType);

        final Button tutoButton = (Button) findViewById(R.id.butVolver);
        tutoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Volver atrás
                onBackPressed();
                finish();
            }
        });
    }

    public void onResume()
    {
        super.onResume();
        // The lists are rebuilt on every resume, so CANs saved by the reading step show up on
        // return.
        prepareWidgets();

        if (listA.getCount() == 0)
        {
            TextView mTextV2 = (TextView) findViewById(R.id.can_TEXT);
            mTextV2.setText(getString(R.string.op_canselection_noway));
            findViewById(R.id.linearLayout).setVisibility(View.INVISIBLE);
            // With nothing stored, the entry dialog opens at once through the same click path as
            // the button.
            readNewW.callOnClick();
        }
        else
        {
            ((TextView) findViewById(R.id.can_TEXT)).setText(getString(R.string.can_text));
            findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
        }
    }

    private void prepareWidgets()
    {
        readNewW = (Button) findViewById(R.id.BtnCAN_NEW);
        readNewW.setOnClickListener(this);

        listW = (ListView) findViewById(R.id.canList);
        // Each resume builds a new adapter over a fresh cans.getAll() result, so listA matches the
        // store at this moment.
        listA = new ArrayAdapter<CANSpecDO>(this, android.R.layout.simple_list_item_1, cans.getAll());

        mrtdItems.clear();
        for (int i = 0; i < listA.getCount(); i++)
        {
            final CANSpecDO bac = listA.getItem(i);
            if (bac == null)
            {
                return;
            }

            mrtdItems.add(new MrtdItem(bac.getCanNumber(), bac.getUserName(), bac.getUserNif()));
        }

        // The application context supplies the adapter's layout inflater.
        m_adapter = new SampleAdapter(getApplicationContext(), mrtdItems);

        listW.setAdapter(m_adapter);
        listW.setOnItemClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned intent replaces the activity's intent, so later getIntent calls see the
        // result; a null result stops here.
        setIntent(data);

        if (data == null)
        {
            return;
        }

        switch (requestCode)
        {
            case REQ_EDIT_NEW_CAN:
            {
                if (resultCode == RESULT_OK)
                {
                    if (data.getExtras() == null)
                    {
                        break;
                    }

                    // Only a CAN handed back under EXTRA_CAN is saved here; a CAN typed in the
                    // dialog is stored by the card reader once the card has accepted it.
                    final CANSpecDO createdCan = (CANSpecDO) data.getExtras().getParcelable(EXTRA_CAN);
                    if (createdCan != null)
                    {
                        cans.save(createdCan);
                        refreshAdapter();
                        // The CAN is saved first so the list shows it, then read starts the
                        // reading activity again for it with the same request code.
                        read(createdCan);
                    }
                }
                break;
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // onItemClick / onClick
    // ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onItemClick(AdapterView< ? > parent, View view, int position, long id)
    {
        // position comes from the ListView over m_adapter but is used on listA, which holds the
        // matching CANSpecDO at the same index.
        selectedBac = listA.getItem(position);
        read(selectedBac);
    }

    /*
     * Listener
     */
    @Override
    public void onClick(View v)
    {

        if (v == readNewW)
        {
            LayoutInflater li = LayoutInflater.from(myContext);
            View layout = li.inflate(R.layout.can_entry, nullView);

            Button ButtonOK = (Button) layout.findViewById(R.id.butACEPTAR);
            Button ButtonNO = (Button) layout.findViewById(R.id.butCANCELAR);

            ad = new AlertDialog.Builder(myContext, AlertDialog.THEME_HOLO_LIGHT).create();
            ad.setCancelable(false); // This blocks the 'BACK' button
            ad.setView(layout);

            ButtonOK.setOnClickListener(new Button.OnClickListener()
            {
                public void onClick(View v)
                {
                    // The dialog closes before the check, so an entry of the wrong length only
                    // shows a toast and the user must press the new-CAN button again.
                    ad.dismiss();
                    EditText campo = (EditText) ad.findViewById(R.id.can_editbox);

                    if (campo.getText().length() != 6)
                    {
                        Toast.makeText(myContext, R.string.help_can_len, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A typed CAN has an empty name and NIF; for example, entering 123456 gives a
                    // CANSpecDO with CAN 123456 and blank user data, while 12345 stops at the
                    // toast above.
                    CANSpecDO inputCan = new CANSpecDO(campo.getText().toString(), "", "");
                    read(inputCan);
                }
            });

            ButtonNO.setOnClickListener(new Button.OnClickListener()
            {
                public void onClick(View v)
                {
                    ad.dismiss();
                }
            });

            // Without a window the dialog is neither shown nor given its fonts.
            if (ad.getWindow() == null)
            {
                return;
            }

            ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ad.show();

            // Fonts are applied after show(), once the dialog has installed the inflated layout
            // that findViewById searches.
            TextView mTextV = (TextView) ad.findViewById(R.id.can_textview);
            mTextV.setTypeface(fontTypeBold);

            TextView mTextV2 = (TextView) ad.findViewById(R.id.can_textview2);
            mTextV2.setTypeface(fontType);

            TextView mTextV3 = (TextView) ad.findViewById(R.id.can_textview3);
            mTextV3.setTypeface(fontType);

            EditText mTextE1 = (EditText) ad.findViewById(R.id.can_editbox);
            mTextE1.setTypeface(fontType);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // ACCIONES
    // ///////////////////////////////////////////////////////////////////////////////////////////
    private void read(CANSpecDO cansdo)
    {
        ((MyAppRGIAJ) getApplicationContext()).setCAN(cansdo);
        // The card of this read is read again: a KeyStore left by an earlier read would skip it
        ((MyAppRGIAJ) getApplicationContext()).setKeyStore(null);

        // Every read uses REQ_EDIT_NEW_CAN, so onActivityResult handles each return from this
        // activity the same way.
        Intent intent = new Intent(this, Paso03_OperacionesDNIe30.class);
        startActivityForResult(intent, REQ_EDIT_NEW_CAN);
    }

    private void delete(CANSpecDO cansdo)
    {
        cans.delete(cansdo);
        refreshAdapter();
    }

    private void refreshAdapter()
    {
        // Clearing m_adapter empties mrtdItems, its backing list, so the loop below can refill it
        // without duplicates.
        m_adapter.clear();

        // listA is refilled in place from the store rather than replaced.
        listA.clear();
        for (CANSpecDO mrtdSpecDO : cans.getAll())
        {
            listA.add(mrtdSpecDO);
        }

        for (int i = 0; i < listA.getCount(); i++)
        {
            final CANSpecDO bac = listA.getItem(i);
            if (bac == null)
            {
                break;
            }

            mrtdItems.add(new MrtdItem(bac.getCanNumber(), bac.getUserName(), bac.getUserNif()));
        }
        // mrtdItems was refilled directly; the list is told here
        m_adapter.notifyDataSetChanged();

        // Deleting the last CAN switches to the empty state and opens the entry dialog, as
        // onResume does.
        if (listA.getCount() == 0)
        {
            TextView mTextV2 = (TextView) findViewById(R.id.can_TEXT);
            mTextV2.setText(getString(R.string.op_canselection_noway));
            findViewById(R.id.linearLayout).setVisibility(View.INVISIBLE);
            readNewW.callOnClick();
        }
    }

}
