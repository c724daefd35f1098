/*
 * Shows progress for a long operation through a custom progress view, a percentage label and a
 * count label, plus a cancel button. Callers must set a Resettable before the user can tap cancel.
 * They update the dialog through setProgress and setProgressCount, which only work after
 * onCreateDialog has looked up the views.
 */
package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.vallevio.athanasios.CryptoChat.CustomViews.CustomView4;
import com.vallevio.athanasios.CryptoChat.R;
import com.vallevio.athanasios.CryptoChat.Resettable;
import com.vallevio.athanasios.CryptoChat.ChatStorage;

import java.util.Locale;

/* A progress bar dialog for long running operations */

public class ProgressDialog extends DialogFragment {
	private LayoutInflater inflater;
	private Dialog dialog;
	private View dialogView;

	private TextView percentText;
	private TextView countText;
	private TextView cancelText;
	private CustomView4 progressView;

	/**
	 * Receives reset() when cancel is tapped; it is null until setResettable is called.
	 */
	private Resettable resettable;

	public static ProgressDialog newInstance() {
		return new ProgressDialog();
	}

	public void styleWindow(Dialog d, int col) {
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Window window = ((AlertDialog) dialog).getWindow();
				window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

				window.getDecorView().setAlpha(1.0f);

				window.setDimAmount(0.7f);
				window.setBackgroundDrawableResource(R.drawable.custom_border1);
			}
		});
	}

	public void setResettable(Resettable resettable) {
		this.resettable=resettable;
	}

	/**
	 * p is a fraction: 0.4567 moves the bar to 0.4567 and shows "45.67 %". Locale.ENGLISH keeps
	 * the decimal point as a dot in every locale.
	 */
	public void setProgress(float p) {
		progressView.setProgress(p);

		float percent = 100 * p;
		String sPerc = String.format(Locale.ENGLISH, "%.2f", percent) + " %";
		percentText.setText(sPerc);
	}

	public void setProgressCount(int current, int total) {
		// For current 3 and total 10 the label reads "Completed 3/10".
		String slabel = "Completed " + current + "/" + total;
		countText.setText(slabel);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		inflater = getActivity().getLayoutInflater();
		new ChatStorage(getActivity());

		dialogView = inflater.inflate(R.layout.dialog_file_process, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				R.style.AlertDialogCustom);
		builder.setView(dialogView);
		dialog = builder.create();

		countText = (TextView) dialogView.findViewById(R.id.textView);
		percentText = (TextView) dialogView.findViewById(R.id.textView2);
		cancelText = (TextView) dialogView.findViewById(R.id.textView3);
		progressView = (CustomView4) dialogView.findViewById(R.id.customView4);

		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// reset() runs before dismiss, so the owner can stop its work while the dialog is
				// still up.
				resettable.reset();
				dialog.dismiss();
			}
		});

		styleWindow(dialog, R.color.alert_dialog1);
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}
}
