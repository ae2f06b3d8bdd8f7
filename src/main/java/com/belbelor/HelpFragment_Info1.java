/*
 * Builds the first help page: it inflates the layout, applies two bundled fonts to its text views,
 * and wires a button that opens ActivityWebView. The factory stores a title under "msg" in the
 * arguments, which this class never reads.
 */
package com.belbelor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class HelpFragment_Info1 extends Fragment {

    public static HelpFragment_Info1 newInstance(String title) {
        HelpFragment_Info1 fragment = new HelpFragment_Info1();
        Bundle bundle = new Bundle();
        bundle.putString("msg", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final ViewGroup myView = (ViewGroup) inflater.inflate(R.layout.fragment_help_main1, container, false);


        // Any failure here, such as a missing font asset or a null context after detach, is
        // printed and swallowed. The view is still returned, but views after the failing step keep
        // their default font, and the button may end up without a listener.
        try {
            Context context = getContext();
            // The Book face goes on the body texts and the Demi face only on help_TEXT_10.
            final Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/NeutraText-Book.otf");
            Typeface type2 = Typeface.createFromAsset(context.getAssets(), "fonts/NeutraText-Demi.otf");

            ((TextView) myView.findViewById(R.id.help_TEXT)).setTypeface(type);
            ((TextView) myView.findViewById(R.id.help_TEXT2)).setTypeface(type);
            ((TextView) myView.findViewById(R.id.help_TEXT3)).setTypeface(type);
            ((TextView) myView.findViewById(R.id.help_TEXT4)).setTypeface(type);

            ((TextView) myView.findViewById(R.id.help_TEXT5)).setTypeface(type);

            ((TextView) myView.findViewById(R.id.help_TEXT_10)).setTypeface(type2);
            Button buttonMasInfo = (Button) myView.findViewById(R.id.buttonMasInfo);
            buttonMasInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(getActivity(), ActivityWebView.class);
                    // The page address travels to ActivityWebView under the MYURL extra key.
                    myIntent.putExtra("MYURL", "http://www.ordenacionjuego.es/es/rgiaj");
                    // Started with request code 1, so any result is delivered back to this
                    // fragment and not to the host activity.
                    startActivityForResult(myIntent, 1);
                }
            });
        } catch (Exception err) {
            err.printStackTrace();
        }
        return myView;
    }
}
