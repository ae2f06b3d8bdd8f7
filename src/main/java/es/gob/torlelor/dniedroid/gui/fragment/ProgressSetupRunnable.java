/*
 * Prepares the progress display when an NFC task starts, posted by NfcUiHelper.showProgress. When
 * text is enabled it writes any non-null title and message. It then sizes and resets either the
 * inline progress bar or, if that bar is disabled, the progress dialog. Each later
 * ProgressUpdateRunnable advances that display by one step.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

class ProgressSetupRunnable implements Runnable
{
	final NFCCommunicationFragment.NfcUiHelper uiHelper;
	final String title;
	final String message;

	ProgressSetupRunnable(final NFCCommunicationFragment.NfcUiHelper uiHelper, final String title, final String message)
	{
		this.uiHelper = uiHelper;
		this.title = title;
		this.message = message;
	}

	@Override
	public void run()
	{
		if (this.uiHelper.outerFragment().showText) {
			if (this.title != null) {
				this.uiHelper.outerFragment().titleView.setText(this.title);
				this.uiHelper.outerFragment().titleView.setVisibility(View.VISIBLE);
			}

			if (this.message != null) {
				this.uiHelper.outerFragment().descriptionView.setText(this.message);
				this.uiHelper.outerFragment().descriptionView.setVisibility(View.VISIBLE);
			}
		}

		// There are 2 base steps, plus 5 when a final-task listener is set, plus 2 when active is
		// true. With both set, steps is 9, so the bar maximum is 135, which matches the 15 that
		// each update adds.
		int steps = 2
				+ (this.uiHelper.outerFragment().finalTaskListener != null ? 5 : 0)
				+ (!this.uiHelper.outerFragment().active ? 0 : 2);

		if (this.uiHelper.outerFragment().showProgressBar)	{
			this.uiHelper.progressBar.setMax(steps * 15);
			this.uiHelper.progressBar.setVisibility(View.VISIBLE);
			this.uiHelper.progressBar.setProgress(0);
		} else if (this.uiHelper.outerFragment().dialog != null) {
			this.uiHelper.outerFragment().dialog.show();

			// Replaces the dialog's maximum, as for the progress bar, so each setup starts afresh.
			this.uiHelper.outerFragment().dialog.setMax(steps * this.uiHelper.outerFragment().dialog.getJumpSize());

			if (this.title != null) {
				this.uiHelper.outerFragment().dialog.setTitle(this.title);
			}
			if (this.message != null) {
				this.uiHelper.outerFragment().dialog.setMessage(this.message);
			}

			this.uiHelper.outerFragment().dialog.setProgress(0);
		}
	}
}
