package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.vallevio.athanasios.CryptoChat.MessageListener;
import com.vallevio.athanasios.CryptoChat.R;

/**
 * Asks whether to empty the outbox and, on Yes, calls emptyOutbox on the activity.
 */
public class ExitConfirmDialog extends DialogFragment {

    private Dialog dialog;

    private LayoutInflater inflater;

    private android.view.View dialogView;
    private android.widget.ImageView dialogPic;
    private android.widget.TextView dialogText;
    private android.widget.TextView yesButton;
    private android.widget.TextView noButton;

    private MessageListener listener;

    private String message;

    public ExitConfirmDialog() {
    }

    public static ExitConfirmDialog newInstance(){
        return new ExitConfirmDialog();
    }


    /**
     * backgroundColor is ignored; the background always comes from custom_border1.
     */
    public void styleWindow(final Dialog dialog, final int backgroundColor){

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // Size, dim amount and background of the dialog window
                Window window = ((AlertDialog) dialogInterface).getWindow();
                window.setLayout(android.view.WindowManager.LayoutParams.WRAP_CONTENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
                window.getDecorView().setAlpha(1.0f);
                window.setDimAmount(0.7f);

                window.setBackgroundDrawableResource(R.drawable.custom_border1);

            }
        });

    }

    /**
     * The activity must implement MessageListener, or this cast throws ClassCastException; call it
     * before Yes can be tapped.
     */
    public void setListener(Activity activity){
        this.listener = (MessageListener) activity;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction

        inflater = getActivity().getLayoutInflater();
        // A dialog the system rebuilds, e.g. after a rotation, takes the new activity as listener.
        setListener(getActivity());

        dialogView = inflater.inflate(R.layout.dialog_template1, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setView(dialogView);
        dialog = builder.create();


        message = getActivity().getResources().getString( R.string.alert_dialog2);

        dialogPic = dialogView.findViewById(R.id.dialog_pic);
        dialogText = dialogView.findViewById(R.id.dialog_text);

        dialogPic.setImageResource(R.drawable.info_128);
        dialogText.setText(message);




        yesButton = dialogView.findViewById(R.id.textView);
        noButton = dialogView.findViewById(R.id.textView2);


        /*
        YES DIALOG BUTTON
         */

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // emptyOutbox runs before dismiss, so the activity acts while the dialog is still
                // attached.
                listener.emptyOutbox();
                dialog.dismiss();
            }
        });

        /*
        NO DIALOG BUTTON
         */

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        styleWindow(dialog, R.color.alert_dialog1);

        // Tapping outside counts as No; emptyOutbox is not called.
        dialog.setCanceledOnTouchOutside(true);



        return dialog;

    } // End of onCreateDialog


}
