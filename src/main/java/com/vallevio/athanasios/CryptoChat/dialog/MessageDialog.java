package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.vallevio.athanasios.CryptoChat.R;

/**
 * Dialog fragment that shows a single text; setMessage should be called before the dialog is
 * created, otherwise the view is given a null text.
 */
public class MessageDialog extends DialogFragment {
    private View dialogView;
    private Dialog dialog;
    private LayoutInflater inflater;
    private String message;
    private TextView messageView;

    /**
     *  Create a default instance of this class.
     */
    public static MessageDialog newInstance() {
        return new MessageDialog();
    }

    /**
     *  Apply custom settings to this dialog window: remove default dimensions, apply dim screen
     *  space from background and apply custom border shape.
     *  @param dialog the dialog window
     *  @param color color resource of the dialog window, currently not used.
     */
    public void applyDialogWindow(Dialog dialog, @ColorRes int color) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window w = ((AlertDialog) dialogInterface).getWindow();
                w.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                w.getDecorView().setAlpha(1);
                w.setDimAmount(0.7f);
                w.setBackgroundDrawableResource(R.drawable.custom_border1);
            }
        });
    }

    /**
     *  Set a string as a text that will displayed by this dialog window.
     *  @param message the string to display
     */
    public void setMessage(@NonNull String message) {
        this.message = message;
    }

    /* Create a dialog that displays the message text. */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        inflater = getActivity().getLayoutInflater();
        //Create dialog.
        dialogView = inflater.inflate(R.layout.dialog_fragment16, null);
        // The custom layout is set as the whole view of the builder, so the dialog has no title or
        // buttons of its own and is closed only by touching outside or going back.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AlertDialogCustom);
        builder.setView(dialogView);
        dialog = builder.create();
        messageView = dialogView.findViewById(R.id.textView);
        // The message is read only here, so calling setMessage after the dialog is created has no
        // effect on the shown text.
        messageView.setText(message);
        applyDialogWindow(dialog, R.color.alert_dialog1);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

}
