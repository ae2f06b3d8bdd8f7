/*
 * Builds a help page fragment. onCreateView inflates the fragment_help_main2 layout and loads two
 * typefaces from the app's assets: the Demi weight for the first and last text views, and the Book
 * weight for the body text views between them. It then returns the inflated root. The static
 * factory newInstance creates the fragment with the given message stored in its arguments under
 * the key "msg".
 */
package com.belbelor;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class HelpFragment_Info2 extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; passing true would attach it twice.
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_help_main2, container, false);

	   	// Any failure is printed and swallowed, such as a missing font asset or an id that finds
	   	// no view (a null TextView). The layout is still returned, with fonts applied only to the
	   	// views handled before the failure.
	   	try {

			Context mContext=getContext();
			//Tipografía
			Typeface mFontType_t = Typeface.createFromAsset(mContext.getAssets(), "fonts/NeutraText-Book.otf");
			Typeface mFontType_tb = Typeface.createFromAsset(mContext.getAssets(), "fonts/NeutraText-Demi.otf");

			TextView tv;
			tv=(TextView)root.findViewById(R.id.help_TEXT_00);
			tv.setTypeface(mFontType_tb);

			tv=(TextView)root.findViewById(R.id.help_TEXT);
			tv.setTypeface(mFontType_t);

			tv=(TextView)root.findViewById(R.id.help_TEXT_01);
			tv.setTypeface(mFontType_t);
			tv=(TextView)root.findViewById(R.id.help_TEXT_02);
			tv.setTypeface(mFontType_t);
			tv=(TextView)root.findViewById(R.id.help_TEXT_03);
			tv.setTypeface(mFontType_t);
			tv=(TextView)root.findViewById(R.id.help_TEXT_04);
			tv.setTypeface(mFontType_t);
			tv=(TextView)root.findViewById(R.id.help_TEXT_05);
			tv.setTypeface(mFontType_t);

			tv=(TextView)root.findViewById(R.id.help_TEXT_06);
			tv.setTypeface(mFontType_t);
			tv=(TextView)root.findViewById(R.id.help_TEXT_07);
			tv.setTypeface(mFontType_t);
			tv=(TextView)root.findViewById(R.id.help_TEXT_08);
			tv.setTypeface(mFontType_t);
			tv=(TextView)root.findViewById(R.id.help_TEXT_09);
			tv.setTypeface(mFontType_t);

			tv=(TextView)root.findViewById(R.id.help_TEXT_10);
			tv.setTypeface(mFontType_tb);

	   	} catch (Exception e) {
	   		e.printStackTrace();
		}

		return root;
	}

	/**
	 * Callers should use this factory rather than the constructor so the "msg" argument survives
	 * when the system recreates the fragment from its saved arguments.
	 */
	public static HelpFragment_Info2 newInstance(String msg) {
		HelpFragment_Info2 fragment = new HelpFragment_Info2();
        Bundle bundle = new Bundle();
		bundle.putString("msg", msg);
		fragment.setArguments(bundle);
		return fragment;
	}
}
