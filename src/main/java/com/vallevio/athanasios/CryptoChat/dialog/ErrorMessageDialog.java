package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.vallevio.athanasios.CryptoChat.R;

/**
 * Same layout and behaviour as ErrorDialog: an error icon with the text from setMessage, and no
 * buttons.
 */
public class ErrorMessageDialog extends DialogFragment {

    private LayoutInflater inflater;
    private Dialog dialog;
    private View dialogView;
    private ImageView icon;
    private TextView messageView;
    private String message;

    public ErrorMessageDialog(){

        //no message has been set by default

    }

    public static ErrorMessageDialog create(){

        return new ErrorMessageDialog();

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
     * Takes effect only if set before onCreateDialog runs, since the text is applied once while building the
     * view.
     */
    public void setMessage(String msg){

        message = msg;

    }

    /**
     * Builds the error layout with the stored message. It only closes by touching outside.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        //here we're building the custom layout
        inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_template2, null);

        icon = (ImageView) dialogView.findViewById(R.id.dialog_pic2);
        messageView = (TextView) dialogView.findViewById(R.id.dialog_text2);

        icon.setImageResource(R.drawable.error_128);
        messageView.setText(message);

        //this view will contain the custom layout
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setView(dialogView);
        dialog = builder.create();

         /*
         *style the dialog. The behavior-onShow() method runs on start of the dialog
         */

        applyWindowStyle(this.dialog, R.color.alert_dialog1);

        //the dialog can be dismissed by touching outside of it

        this.dialog.setCanceledOnTouchOutside(true);

        return this.dialog;
    }
}
