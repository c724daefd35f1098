/*
 * Builds a yes/no confirmation from the dialog_template1 layout, with the alert_dialog2 string
 * beside an info icon. The empty constructor and newInstance make the fragment with no arguments,
 * so the only input is the listener, which setListener must store before Yes is tapped.
 * onCreateDialog inflates the view, wires both buttons to the same stored dialog, and then
 * styleWindow registers an on-show callback that sizes and dims the window once it appears.
 */
package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.vallevio.athanasios.CryptoChat.FileBrowserFragment;
import com.vallevio.athanasios.CryptoChat.FileOperations;
import com.vallevio.athanasios.CryptoChat.R;

/**
 * Yes calls deleteAll on the file browser fragment; No or a tap outside closes without
 * clearing.
 */
public class ClearHistoryDialog extends DialogFragment {

    /**
     * Kept in a field so both click handlers dismiss the same dialog that onCreateDialog returns.
     */
    private Dialog dialog;
    private LayoutInflater inflater;
    private android.view.View dialogView;
    private android.widget.ImageView dialogPic;
    private android.widget.TextView dialogText;
    private TextView yesButton;
    private TextView noButton;
    /**
     * Set only through setListener and null until then, so a Yes tap before that call throws
     * NullPointerException.
     */
    private FileOperations listener;
    private String message;


    public ClearHistoryDialog() {
    }

    public static ClearHistoryDialog newInstance(){
        return new ClearHistoryDialog();
    }

    /**
     * The styling runs in the on-show callback rather than here, so it is applied each time the
     * dialog window is shown.
     */
    public void styleWindow(final Dialog dialog, final int backgroundColor){
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Size, dim amount and background of the dialog window
                Window window = ((AlertDialog) dialogInterface).getWindow();
                // WRAP_CONTENT in both directions sizes the window to the inflated template.
                window.setLayout(android.view.WindowManager.LayoutParams.WRAP_CONTENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
                window.getDecorView().setAlpha(1.0f);
                // A dim amount of 0.7 darkens the screen behind to 70 percent of full dim, while
                // alpha 1.0 keeps the dialog itself opaque.
                window.setDimAmount(0.7f);
                window.setBackgroundDrawableResource(R.drawable.custom_border1);
            }
        });

    }

    public void setListener(FileBrowserFragment listener){
        this.listener = listener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        inflater = getActivity().getLayoutInflater();
        // Inflated with no parent, so the AlertDialog supplies the layout parameters when it takes
        // the view through setView.
        dialogView = inflater.inflate(R.layout.dialog_template1, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setView(dialogView);
        // create builds the dialog without showing it; the DialogFragment shows it after
        // onCreateDialog returns.
        dialog = builder.create();

        message = getActivity().getResources().getString(R.string.alert_dialog2);

        dialogPic = dialogView.findViewById(R.id.dialog_pic);
        dialogText = dialogView.findViewById(R.id.dialog_text);

        dialogPic.setImageResource(R.drawable.info_128);
        dialogText.setText(message);

        // In the template, textView acts as the Yes button and textView2 as the No button.
        yesButton = dialogView.findViewById(R.id.textView);
        noButton = dialogView.findViewById(R.id.textView2);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deleteAll runs before dismiss; any exception it throws propagates out of the
                // click handler.
                listener.deleteAll();
                dialog.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        styleWindow(dialog, R.color.alert_dialog1);

        dialog.setCanceledOnTouchOutside(true);


        // DialogFragment owns this dialog from here and shows and closes it with the fragment.
        return dialog;

    } // End of onCreateDialog


}
