/*
 * Switches the NFC screen to the reading state, posted by NfcUiHelper.showReading at NFC_TASK_INIT
 * just before the progress setup. It shows fixed reading texts when text is enabled, hides the
 * result icon and shows a still card image.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

import es.dniedroidfnmt.R;

class ShowReadingRunnable implements Runnable
{
	final NFCCommunicationFragment.NfcUiHelper uiHelper;

	ShowReadingRunnable(final NFCCommunicationFragment.NfcUiHelper uiHelper)
	{
		this.uiHelper = uiHelper;
	}

	@Override
	public void run()
	{
		if (this.uiHelper.outerFragment().showText) {
			this.uiHelper.outerFragment().titleView.setText(R.string.lib_process_title);
			this.uiHelper.outerFragment().titleView.setVisibility(View.VISIBLE);
			this.uiHelper.outerFragment().descriptionView.setText(R.string.lib_process_msg_read);
			this.uiHelper.outerFragment().descriptionView.setVisibility(View.VISIBLE);
		} else {
			this.uiHelper.outerFragment().titleView.setVisibility(View.GONE);
			this.uiHelper.outerFragment().descriptionView.setVisibility(View.GONE);
		}

		this.uiHelper.outerFragment().resultImage.setVisibility(View.GONE);

		// Stops the animation left running by the waiting state, so the reading image stays still.
		this.uiHelper.outerFragment().dniImage.clearAnimation();
		this.uiHelper.outerFragment().dniImage.setImageResource(R.drawable.dni30_peq);
		this.uiHelper.outerFragment().dniImage.setVisibility(View.VISIBLE);
	}
}
