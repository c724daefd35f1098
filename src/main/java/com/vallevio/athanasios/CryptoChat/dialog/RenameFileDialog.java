package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.vallevio.athanasios.CryptoChat.FileOperations;
import com.vallevio.athanasios.CryptoChat.R;

import java.io.File;

/**
 * Dialog fragment that renames a file; setFileManager and setFile must both be called before the
 * dialog is created, since file is read at once and fileManager on the first edit.
 */
public class RenameFileDialog extends DialogFragment {
    private View dialogView;
    private Dialog dialog;
    private LayoutInflater inflater;
    private EditText nameEdit;
    private TextView confirmButton;
    private TextView cancelButton;
    private TextView warningText;
    private FileOperations fileManager;
    private File file;
    private String existsMessage;
    private String directoryMessage;
    /**
     * Starts true, so confirming is ignored until the text has been edited at least once and the
     * watcher has cleared this flag.
     */
    private boolean invalidName = true;

    /**
     *  Create a default instance of this class.
     */
    public static RenameFileDialog newInstance() {
        return new RenameFileDialog();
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
     *  Set reference to an object that performs file operations.
     *  @param fileManager the object that performs encryption, decryption, rename, etc.
     */
    public void setFileManager(@NonNull FileOperations fileManager) {
        this.fileManager = fileManager;
    }

    /**
     *  Set reference to file, name of this file will be renamed.
     *  @param file the file that will be renamed.
     */
    public void setFile(@NonNull File file) {
        this.file = file;
    }

    /* Create a dialog where the user writes a new name for the file. A warning is shown
       while the file manager rejects the new name; the rename is done on confirmation. */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        inflater = getActivity().getLayoutInflater();

        //Create dialog.
        dialogView = inflater.inflate(R.layout.dialog_fragment15, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AlertDialogCustom);
        builder.setView(dialogView);
        dialog = builder.create();

        confirmButton = dialogView.findViewById(R.id.textView);
        cancelButton = dialogView.findViewById(R.id.textView2);
        warningText = dialogView.findViewById(R.id.textView3);
        nameEdit = dialogView.findViewById(R.id.alert_ed_add);
        // Prefilling the field with the current name fires the text watcher, which evaluates the
        // current name against the file manager before the user types.
        nameEdit.setText(file.getName());



        getResources().getString(R.string.dialog3_msg1); //first part of msg.
        getResources().getString(R.string.dialog3_msg2); //second part of msg.
        existsMessage = getResources().getString(R.string.string104);
        directoryMessage = getResources().getString(R.string.string109);

        // The same warning view carries one of two messages, chosen once from whether the target
        // is a directory; it does not change while typing.
        if (!file.isDirectory()) {
            warningText.setText(this.existsMessage);
        } else {
            warningText.setText(this.directoryMessage);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = nameEdit.getText().toString();
                // Empty or whitespace-only names and names flagged by the watcher are ignored and
                // the dialog stays open.
                if (input == null || input.trim().isEmpty() || invalidName ) {
                    return;
                } else {
                    fileManager.renameItem(file, nameEdit.getText().toString());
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
                String filePath = file.getPath();
                // The new name is put in the same folder as the old file: for "/a/b/old.txt" and
                // "new.txt" the candidate is "/a/b/new.txt". With no "/" in the path, lastIndexOf
                // gives -1 and the prefix is empty.
                File newFile = new File(filePath.substring(0,
                        filePath.lastIndexOf("/") + 1) + newName);
                Log.v("PAPI2", filePath.substring(0,
                        filePath.lastIndexOf("/") + 1));
                // A non-empty name for which containsFile is true shows the warning and blocks
                // confirmation; an empty name hides the warning but is still rejected on confirm.
                if (!newName.contentEquals("") && fileManager.containsFile(newFile)) {
                    warningText.setVisibility(View.VISIBLE);
                    invalidName = true;
                } else {
                    warningText.setVisibility(View.INVISIBLE);
                    invalidName = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        applyDialogWindow(dialog, R.color.alert_dialog1);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
