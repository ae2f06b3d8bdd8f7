package com.belbelor;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fragment que contiene la informacion de una pagina de la ayuda. Cada pagina consta unicamente de un texto.
 * 
 */
public class ScreenSlidePageFragment extends Fragment
{

	public static final String ARG_PAGE = "page";

	/**
     * Numero de pagina en la ventana de ayuda.
     */
    private int mPageNumber;

    /**
     * Factory method para crear el fragmento que contiene cada pagina.
     */
    public static ScreenSlidePageFragment create(int pageNumber)
    {
        // The page number goes into the arguments Bundle, not only a field, so it survives when
        // the system recreates the fragment through the empty constructor.
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A public no-argument constructor is required so the framework can re-instantiate the
     * fragment and restore its arguments.
     */
    public ScreenSlidePageFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requires the fragment to have been built by create(); the page number comes only from
        // the arguments.
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// Cargamos el layout.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_help_main, container, false);
        
        // Mostramos el titulo.
        TextView textView = (TextView) rootView.findViewById( android.R.id.text1) ;
        // Pages count from 0 and titles from 1: page 2 shows "Titulo 3".
        textView.setText("Titulo " + (mPageNumber + 1));
        
        return rootView;
    }

    public int getPageNumber()
    {
        return mPageNumber;
    }
}
