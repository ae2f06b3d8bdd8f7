/*
 * Shows an alert when the reader reports ENABLE_NFC_READER, posted by
 * NfcUiHelper.showNfcDisabledDialog. It offers two exits: open the system wireless settings, or
 * cancel and leave the screen through the host activity's back action.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import es.dniedroidfnmt.R;

class NfcDisabledDialogRunnable implements Runnable {

	final NFCCommunicationFragment.NfcUiHelper uiHelper;

	NfcDisabledDialogRunnable(final NFCCommunicationFragment.NfcUiHelper uiHelper)
	{
		this.uiHelper = uiHelper;
	}

	@Override
	public void run()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.uiHelper.context);
		// setCancelable(false) keeps back presses and outside taps from closing the dialog, so the
		// user must pick one of the two buttons.
		builder.setMessage(this.uiHelper.outerFragment().getString(R.string.lib_nfc_disabled_warn))
				.setCancelable(false).setPositiveButton(this.uiHelper.outerFragment().getString(R.string.lib_nfc_configuration),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int id)
							{
								final Intent intent
										= new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
								NfcDisabledDialogRunnable.this.uiHelper.outerFragment().startActivity(intent);
							}
						});
		builder.setNegativeButton(this.uiHelper.outerFragment().getString(R.string.lib_dialog_cancel),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int id)
					{
						dialog.cancel();
						// Cancel closes the dialog and then runs the host activity's back action,
						// so the user leaves the reading screen instead of staying on it.
						NfcDisabledDialogRunnable.this.uiHelper.outerFragment().getActivity().onBackPressed();
					}
				});
		builder.create().show();
	}
}
