package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.vallevio.athanasios.CryptoChat.EncryptionRecord;
import com.vallevio.athanasios.CryptoChat.R;
import com.vallevio.athanasios.CryptoChat.TransferListener;

/**
 * Offers two choices for one message: move it to the other side, or delete it. Both options close
 * the dialog after notifying the listener.
 */
public class ChoiceDialog extends DialogFragment {

    private LayoutInflater inflater;
    private TextView moveOption;
    private TextView deleteOption;
    private static EncryptionRecord data;
    private Dialog dialog;
    private static long chatId;
    private View dialogView;
    private static TransferListener callback;

    /**
     * The activity must implement TransferListener, or the cast throws. data, chatId and callback
     * are static, so they hold the values from the latest create call.
     */
    public static ChoiceDialog create(FragmentActivity activity, EncryptionRecord data, long chatId){

        ChoiceDialog dialog = new ChoiceDialog();
        dialog.data = data;
        dialog.chatId = chatId;
        callback = (TransferListener) activity;
        return dialog;

    }

    /**
     * Clearing the listener here stops the static field from holding on to the activity after this
     * dialog is gone; onCreateDialog sets it again from the activity it is shown in.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        callback = null;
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

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        callback = (TransferListener) getActivity();
        //here we're building the custom layout
        inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.choice_dialog_fragment1, null);

        moveOption = (TextView) dialogView.findViewById(R.id.textView);
        deleteOption = (TextView) dialogView.findViewById(R.id.textView2);

        //this builder will contain the custom layout
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setView(dialogView);
        dialog = builder.create();

        moveOption.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Both options notify the listener first, then close the dialog.
                callback.moveToOtherSide(data, chatId);
                dismiss();
            }
        });

        deleteOption.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                callback.deleteMessage(chatId);
                dismiss();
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
