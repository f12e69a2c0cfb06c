/*
 * Dialog click handler that cancels the dialog on any button. Unlike dismiss, cancel also fires
 * the dialog's OnCancelListener if one is set.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

final class BatchDeleteDismissListener implements DialogInterface.OnClickListener {
	private BatchDeleteContactActivity activity; 	

	BatchDeleteDismissListener(BatchDeleteContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		dialog.cancel();
	}
}
