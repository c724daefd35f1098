package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.vallevio.athanasios.CryptoChat.CryptoStorage;
import com.vallevio.athanasios.CryptoChat.R;

/**
 * Dialog fragment that creates a folder by name through the CryptoStorage activity; setActivity
 * must be called before the dialog is created.
 */
public class CreateFolderDialog extends DialogFragment {
    private View dialogView;
    private Dialog dialog;
    private LayoutInflater inflater;
    private EditText nameEdit;
    private TextView createButton;
    private TextView cancelButton;
    private TextView warningText;
    private CryptoStorage activity;

    /**
     *  Create a default instance of this class.
     */
    public static CreateFolderDialog newInstance() {
        return new CreateFolderDialog();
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
     *  Set reference to a storage which uses this dialog.
     *  @param activity a crypto storage UI interface.
     */
    public void setActivity(Activity activity) {
        this.activity = (CryptoStorage) activity;
    }

    /* Create a dialog where the user writes a folder name. A warning is shown while a
       folder with that name already exists; the folder is created on confirmation. */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        inflater = getActivity().getLayoutInflater();
        //Create dialog.
        dialogView = inflater.inflate(R.layout.dialog_fragment3, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AlertDialogCustom);
        builder.setView(dialogView);
        dialog = builder.create();
        createButton = dialogView.findViewById(R.id.textView);
        cancelButton = dialogView.findViewById(R.id.textView2);
        warningText = dialogView.findViewById(R.id.textView3);
        // The warning starts hidden because the field starts empty and the watcher has not run
        // yet.
        warningText.setVisibility(View.INVISIBLE);
        nameEdit = dialogView.findViewById(R.id.alert_ed_add);
        getResources().getString(R.string.dialog3_msg1); //first part of msg.
        getResources().getString(R.string.dialog3_msg2); //second part of msg.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inputName = nameEdit.getText().toString();
                // Empty or whitespace-only names and names of existing folders are ignored and the
                // dialog stays open; the existence check is repeated here because the warning only
                // reflects the last edit.
                if (inputName == null || inputName.trim().isEmpty() || activity.chatExists(inputName)) {
                    return;
                } else {
                    // The name is passed untrimmed, so leading or trailing spaces are part of the
                    // folder name.
                    activity.addChat(nameEdit.getText().toString());
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                    dialog.dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String newName = nameEdit.getText().toString();
                // Runs on every change, so the warning follows the current text; it only shows and
                // does not block, blocking is done on confirm.
                if (activity.chatExists(newName)) {
                    warningText.setVisibility(View.VISIBLE);
                } else {
                    warningText.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        applyDialogWindow(dialog, R.color.alert_dialog1);
        // Touching outside closes the dialog without creating a folder.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
