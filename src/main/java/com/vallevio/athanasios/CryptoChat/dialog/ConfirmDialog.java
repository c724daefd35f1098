package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.vallevio.athanasios.CryptoChat.ChatStorage;
import com.vallevio.athanasios.CryptoChat.FileOperations;
import com.vallevio.athanasios.CryptoChat.R;

/**
 * Dialog fragment that asks for confirmation before the file manager backs up the database;
 * setFileManager must be called first, or confirming throws a NullPointerException.
 */
public class ConfirmDialog extends DialogFragment {
    private View dialogView;
    private LayoutInflater inflater;
    private Dialog dialog;
    private ImageView picView;
    private TextView messageView;
    private TextView okButton;
    private TextView cancelButton;
    private String message;
    private FileOperations fileManager;

    /**
     *  Create a default instance of this class.
     */
    public static ConfirmDialog newInstance() {
        return new ConfirmDialog();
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
     *  Set the object that backs up the database when the user confirms.
     *  @param fileManager the object that performs encryption, decryption, rename, etc.
     */
    public void setFileManager(FileOperations fileManager) {
        this.fileManager = fileManager;
    }

    /* Create a dialog that asks the user for confirmation; on confirmation the file
       manager backs up the database. */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        inflater = getActivity().getLayoutInflater();
        // A ChatStorage is constructed with the activity and its result is not kept; only its
        // constructor has any effect here.
        new ChatStorage(getActivity());
        //Create dialog.
        dialogView = inflater.inflate(R.layout.dialog_template1, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AlertDialogCustom);
        builder.setView(dialogView);
        dialog = builder.create();
        // The message is always the fixed string resource, so this dialog takes no custom text.
        message = getActivity().getResources().getString(R.string.string120);
        picView = dialogView.findViewById(R.id.dialog_pic);
        messageView = dialogView.findViewById(R.id.dialog_text);
        messageView.setText(message);
        picView.setImageResource(R.drawable.alert_128);
        okButton = dialogView.findViewById(R.id.textView);
        cancelButton = dialogView.findViewById(R.id.textView2);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the backup, so backupDatabase runs after the
                // dismiss request; the backup does not depend on the dialog still being shown.
                dialog.dismiss();
                fileManager.backupDatabase();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel and touching outside both close the dialog without backing anything up.
                dialog.dismiss();
            }
        });
        applyDialogWindow(dialog, R.color.alert_dialog1);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
