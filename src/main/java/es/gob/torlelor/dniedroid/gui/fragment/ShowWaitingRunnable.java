/*
 * Puts the NFC screen in its waiting state, posted when the view is created and on READER_CLOSE.
 * It shows fixed title and description texts when text is enabled, hides the result icon and
 * animates the grey card image.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

import es.dniedroidfnmt.R;

class ShowWaitingRunnable implements Runnable
{
	final NFCCommunicationFragment.NfcUiHelper uiHelper;

	ShowWaitingRunnable(final NFCCommunicationFragment.NfcUiHelper uiHelper)
	{
		this.uiHelper = uiHelper;
	}

	@Override
	public void run()
	{
		// Unlike the reading state, disabled text here leaves whatever title and description were
		// already showing.
		if (this.uiHelper.outerFragment().showText) {
			this.uiHelper.outerFragment().titleView.setText(R.string.lib_process_title);
			this.uiHelper.outerFragment().titleView.setVisibility(View.VISIBLE);
			this.uiHelper.outerFragment().descriptionView.setText(R.string.lib_nfc_device_close);
			this.uiHelper.outerFragment().descriptionView.setVisibility(View.VISIBLE);
		}

		this.uiHelper.outerFragment().resultImage.setVisibility(View.GONE);
		this.uiHelper.outerFragment().dniImage.setImageResource(R.drawable.dni30_grey_peq);
		this.uiHelper.outerFragment().dniImage.setVisibility(View.VISIBLE);
		this.uiHelper.outerFragment().dniImage.startAnimation(this.uiHelper.outerFragment().animation);
	}
}
