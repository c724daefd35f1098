package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.vallevio.athanasios.CryptoChat.R;
import com.vallevio.athanasios.CryptoChat.TransferListener;

/**
 * Asks for another password and returns it, together with the position set earlier, through
 * TransferListener.unlockMessage.
 */
public class RenameDialog extends DialogFragment {

    private LayoutInflater inflater;
    private Dialog dialog;
    private View dialogView;
    private String hint;
    private int position;
    private TextView okButton;
    private TextView cancelButton;
    private EditText passwordField;
    private TransferListener callback;

    public RenameDialog(){


    }


    public static RenameDialog create(){

        return new RenameDialog();

    }


    public void applyWindowStyle(final Dialog dialog, final int color){

        //Styling the dialog
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog1) {

                final AlertDialog alert = (AlertDialog) dialog1;

                //---------------------------------------------
                //we set the size of the window
                //and give it a custom background
                //---------------------------------------------
                alert.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                alert.getWindow().getDecorView().setAlpha(1.0f);

                //we apply dim to the areas behind the dialog
                alert.getWindow().setDimAmount(0.7f);
                alert.getWindow().setBackgroundDrawableResource(R.drawable.custom_border1);

            }
        });

    }

    /**
     * The activity must implement TransferListener, or this cast throws here.
     */
    public void setCallback(Activity host)
    {
        this.callback = (TransferListener) host;
    }

    /**
     * Both values must be set before the dialog is shown. The hint is read once in onCreateDialog, and the
     * position is passed back unchanged.
     */
    public void setHintAndPosition(String hint, int position)
    {
        this.hint = hint;
        this.position = position;
    }


    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        //here we're building the custom layout
        inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_fragment8, null);

        passwordField = (EditText) dialogView.findViewById(R.id.alert8_ed);

        // The current password appears only as a hint, so the field itself starts empty.
        passwordField.setHint(hint);

        //this view will contain the custom layout
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setView(dialogView);

        dialog = builder.create();

        okButton = (TextView) dialogView.findViewById(R.id.textView);
        cancelButton = (TextView) dialogView.findViewById(R.id.textView2);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The text is passed on as typed. Empty input is not filtered here, so the
                // callback receives it too.
                callback.unlockMessage(passwordField.getText().toString(), position);
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The keyboard is hidden before dismissing, so it does not stay visible after the
                // dialog closes.
                InputMethodManager input =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(passwordField.getWindowToken(),0);
                dialog.dismiss();
            }
        });


         /*
         *style the dialog. The behavior-onShow() method runs on start of the dialog
         */

        applyWindowStyle(this.dialog, R.color.alert_dialog1);

        //the dialog can be dismissed by touching outside of it

        this.dialog.setCanceledOnTouchOutside(true);

        return this.dialog;
    }

}
