/*
 * Posted by NfcUiHelper.hideResults onto the helper's Handler, so these view changes run on that
 * Handler's thread and act directly on the fragment's fields.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

/**
 * Clears the whole result area and stops the card animation. Used for NFC_TASK_FINISHED.
 */
class HideResultsRunnable implements Runnable
{
	final NFCCommunicationFragment.NfcUiHelper uiHelper;

	HideResultsRunnable(final NFCCommunicationFragment.NfcUiHelper uiHelper)
	{
		this.uiHelper = uiHelper;
	}

	@Override
	public void run()
	{
		this.uiHelper.outerFragment().titleView.setVisibility(View.GONE);
		this.uiHelper.outerFragment().descriptionView.setVisibility(View.GONE);
		this.uiHelper.outerFragment().resultImage.setVisibility(View.GONE);

		// The animation started by the waiting or error state is stopped before the image is
		// hidden.
		this.uiHelper.outerFragment().dniImage.clearAnimation();
		this.uiHelper.outerFragment().dniImage.setVisibility(View.GONE);
	}
}
