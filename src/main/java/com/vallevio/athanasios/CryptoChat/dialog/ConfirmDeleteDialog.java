package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.vallevio.athanasios.CryptoChat.ChatStorage;
import com.vallevio.athanasios.CryptoChat.EncryptionRecord;
import com.vallevio.athanasios.CryptoChat.R;
import com.vallevio.athanasios.CryptoChat.Reloadable;

/**
 * Yes/no dialog that saves one record in a chat via ChatStorage, then tells the listener.
 */
public class ConfirmDeleteDialog extends DialogFragment {

    private Dialog dialog;

    private String title;
    private String chatName;
    private EncryptionRecord record;

    private LayoutInflater inflater;

    private android.view.View dialogView;
    private android.widget.ImageView dialogPic;
    private android.widget.TextView dialogText;
    private android.widget.TextView yesButton;
    private android.widget.TextView noButton;

    private Reloadable listener;
    private ChatStorage chatStorage;

    public ConfirmDeleteDialog() {
    }

    public static ConfirmDeleteDialog newInstance(){
        return new ConfirmDeleteDialog();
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
     * Must be called before the dialog is shown, because onCreateDialog reads these fields to
     * build the message and the save call.
     */
    public void setItem(String title, String chatName, EncryptionRecord record){
        this.title = title;
        this.chatName = chatName;
        this.record = record;
    }

    /**
     * Must be set before Yes is tapped, or onMessageSaved throws NullPointerException.
     */
    public void setListener(Reloadable listener){
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction

        inflater = getActivity().getLayoutInflater();
        chatStorage = new ChatStorage(getActivity());

        dialogView = inflater.inflate(R.layout.dialog_template1, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setView(dialogView);
        dialog = builder.create();


        dialogPic = dialogView.findViewById(R.id.dialog_pic);
        dialogText = dialogView.findViewById(R.id.dialog_text);

        dialogPic.setImageResource(R.drawable.info_128);

        // Example: title "Save in" and chatName "Bob" give "Save in Bob?"; unset values show as
        // "null".
        String message = title + " " + chatName + "?";
        dialogText.setText(message);

        String titleText = getActivity().getResources().getString(R.string.alert_dialog1);

        yesButton = dialogView.findViewById(R.id.textView);
        noButton = dialogView.findViewById(R.id.textView2);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from the save is swallowed, so the dialog still closes and
                // onMessageSaved runs even when the save fails.
                try {
                    chatStorage.saveMessage(chatName, record);
                }catch (Exception e){}
                dialog.dismiss();
                listener.onMessageSaved();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        styleWindow(dialog, R.color.alert_dialog1);


        // Tapping outside the dialog closes it without deleting, the same as No.
        dialog.setCanceledOnTouchOutside(true);


        return dialog;

    } // End of onCreateDialog

}
