package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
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
 * Dialog fragment that asks for a line of text and returns it to the activity; setActivity and
 * setHintAndMessage must be called before the dialog is created.
 */
public class InputDialog extends DialogFragment {
    private View dialogView;
    private Dialog dialog;
    private LayoutInflater inflater;
    private EditText nameEdit;
    private TextView messageView;

    //android views
    private TextView okButton;
    private TextView cancelButton;

    //setup functionality in dialog
    private CryptoStorage activity;
    private String message;
    private String hint;

    /**
     *  Create a default instance of this class.
     */
    public static InputDialog newInstance() {
        return new InputDialog();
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
     *  Set fragment's activity. This method should be called before showing
     *  this fragment.
     *  @param activity activity on which this fragment is initialized.
     */
    public void setActivity(Activity activity) {
        // The cast throws ClassCastException if the activity is not a CryptoStorage, so only that
        // activity can host this dialog.
        this.activity = (CryptoStorage) activity;
    }

    /**
     *  Let the user set a hint and message string, you
     *  must call this method if you want to show custom
     *  string. Call this method before showing this fragment.
     */
    public void setHintAndMessage(String hint, String message) {
        this.hint = hint;
        this.message = message;
    }

    /* Create a dialog where the user writes a text. On confirmation the input text is
       passed to the activity. */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        inflater = getActivity().getLayoutInflater();
        //Create dialog.
        dialogView = inflater.inflate(R.layout.dialog_fragment2, null);
        nameEdit = dialogView.findViewById(R.id.alert_ed);
        // Hint and message are read once here; changing them later does not update the views.
        nameEdit.setHint(this.hint);
        messageView = dialogView.findViewById(R.id.alert_msg);
        messageView.setText(this.message);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AlertDialogCustom);
        builder.setView(dialogView);

        dialog = builder.create();

        okButton = dialogView.findViewById(R.id.textView);
        cancelButton = dialogView.findViewById(R.id.textView2);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Pass the input text to the activity.
                activity.setPassword(nameEdit.getText().toString());
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before dismissing so it does not stay open over the
                // screen after the dialog closes.
                imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                dialog.dismiss();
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
        applyDialogWindow(dialog, R.color.alert_dialog1);
        // Touching outside closes the dialog without calling setPassword.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
