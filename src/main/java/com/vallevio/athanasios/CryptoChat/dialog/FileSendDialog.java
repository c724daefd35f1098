/*
 * Asks whether to delete one file, showing the alert_dialog3 string over a question built from the
 * file name, and on Yes passes the file to the listener's deleteItem before closing. setFile must
 * run before onCreateDialog, because it builds the question text the dialog reads, and setListener
 * must run before Yes is tapped. Neither value is saved in instance state, so both come only from
 * these setters. styleWindow sizes, dims and frames the window when it is shown.
 */
package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallevio.athanasios.CryptoChat.FileOperations;
import com.vallevio.athanasios.CryptoChat.R;

import java.io.File;

/**
 * Asks whether to delete a file and, on Yes, passes it to FileOperations.deleteItem.
 */
public class FileSendDialog extends DialogFragment {

    private Dialog dialog;
    private File file;
    private LayoutInflater inflater;

    private View dialogView;
    private ImageView dialogPic;
    private TextView dialogText;
    private TextView yesButton;
    private TextView noButton;

    private FileOperations listener;

    private String title;
    /**
     * Built once in setFile; if setFile never runs it stays null and the dialog shows the word
     * null in its place.
     */
    private String fileQuestion;


    public FileSendDialog() {
    }

    public static FileSendDialog newInstance(){
        return new FileSendDialog();
    }


    public void styleWindow(final Dialog dialog, final int backgroundColor){

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // Size, dim amount and background of the dialog window
                Window window = ((AlertDialog) dialogInterface).getWindow();
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                window.getDecorView().setAlpha(1.0f);
                window.setDimAmount(0.7f);

                window.setBackgroundDrawableResource(R.drawable.custom_border1);

            }
        });

    }

    public void setListener(FileOperations listener){
        this.listener = listener;
    }

    public void setFile(File file){
        this.file = file;
        // Example: a file named "notes.txt" gives "notes.txt ?", with a space before the question
        // mark; a null file throws here.
        fileQuestion = this.file.getName() + " ?";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction

        inflater = getActivity().getLayoutInflater();

        // Uses the same template as the other confirmation dialogs: dialog_pic, dialog_text and
        // two text views that act as buttons.
        dialogView = inflater.inflate(R.layout.dialog_template1, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setView(dialogView);
        dialog = builder.create();


        title = getActivity().getResources().getString(R.string.alert_dialog3);

        dialogPic = dialogView.findViewById(R.id.dialog_pic);
        dialogText = dialogView.findViewById(R.id.dialog_text);

        dialogPic.setImageResource(R.drawable.info_128);
        // The title and the file question appear on two separate lines.
        dialogText.setText(title + "\n" + fileQuestion);

        yesButton = dialogView.findViewById(R.id.textView);
        noButton = dialogView.findViewById(R.id.textView2);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deleteItem runs before dismiss, so an exception from it leaves the dialog open.
                listener.deleteItem(file);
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


        // A touch outside closes the dialog without calling deleteItem.
        dialog.setCanceledOnTouchOutside(true);


        return dialog;

    } // End of onCreateDialog

}
