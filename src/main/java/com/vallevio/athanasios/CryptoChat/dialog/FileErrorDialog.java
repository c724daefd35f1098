/*
 * Builds an AlertDialog from a custom layout with a fixed alert icon, a fixed message taken from
 * string resources and one button that dismisses it. The window styling is attached as a show
 * listener, so it takes effect each time the dialog appears.
 */
package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.vallevio.athanasios.CryptoChat.R;

/* Shows a message box with an error message */

public class FileErrorDialog extends DialogFragment {
	private LayoutInflater inflater;
	private Dialog dialog;
	private View dialogView;
	private ImageView picView;
	private TextView messageView;
	private TextView okButton;
	private String message;

	public static FileErrorDialog newInstance() {
		return new FileErrorDialog();
	}

	/**
	 * Sizing to wrap content, 0.7 dim and the border background are applied in onShow, once the
	 * dialog's window exists.
	 */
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

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		inflater = getActivity().getLayoutInflater();
		dialogView = inflater.inflate(R.layout.dialog_file_err1, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity(),R.style.AlertDialogCustom);
		builder.setView(dialogView);
		dialog = builder.create();

		picView=(ImageView)dialogView.findViewById(R.id.dialog_pic);
		messageView=(TextView)dialogView.findViewById(R.id.dialog_text);

		picView.setImageResource(R.drawable.alert_128);
		// The text always comes from the same resource, so every caller gets an identical message.
		message=getActivity().getResources().getString(R.string.string119);
		messageView.setText(message);

		okButton=(TextView)dialogView.findViewById(R.id.textView2);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		styleWindow(dialog, R.color.alert_dialog1);

		// Tapping outside the window dismisses it in the same way as the OK button.
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}
}
