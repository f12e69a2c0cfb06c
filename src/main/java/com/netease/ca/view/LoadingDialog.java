/*
 * Dialog with a progress bar and a message from a custom layout; a message set before the layout
 * exists is stored and applied in onCreate.
 */
package com.netease.ca.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.ca.R;

public final class LoadingDialog extends AlertDialog {
	private TextView messageView;
	private ProgressBar progressBar;
	private Context context;
	private CharSequence message;

	public LoadingDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		View dialogView = LayoutInflater.from(context).inflate(
				R.layout.custom_dialog, null);
		progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar);
		messageView = (TextView) dialogView.findViewById(R.id.message);
		// setView comes before super.onCreate, where AlertDialog builds its content from that
		// view.
		setView(dialogView);
		if (message != null)
			messageView.setText(message);
		super.onCreate(savedInstanceState);
	}

	@Override
	public final void setMessage(CharSequence message) {
		// Before onCreate, messageView is still null, so only the stored message is kept.
		if (messageView != null)
			messageView.setText(message);
		this.message = message;
	}
}
