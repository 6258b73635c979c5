/*
 * Loading dialog with no title, shown on a transparent window, with a text that can be changed.
 * Callers show it and dismiss it themselves.
 */
package com.elbefen.bjrs.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.elbefen.bjrs.R;

/**
 * The modal "loading" dialog: a spinner and a text. It cannot be cancelled unless the caller
 * calls setCancelable(true).
 */
public class BjrsProgressDialog extends Dialog {
	private TextView progress_dialog_text;

	public BjrsProgressDialog(Context context) {
		super(context);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_bjrs_progress);
		// A transparent window background, so the default dialog frame is not drawn behind the
		// layout.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progress_dialog_text = (TextView) findViewById(R.id.progress_dialog_text);
		setCancelable(false);
	}

	public void setProgressText(String text) {
		progress_dialog_text.setText(text);
	}
}
