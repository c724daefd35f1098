/*
 * Confirms the choice of one file and, on Yes, returns its path and name to the hosting activity
 * as an OK result, then finishes that activity. The caller supplies the file with setFile and the
 * activity with setActivity before showing. onSaveInstanceState stores only the name and path,
 * which is enough to rebuild the entry, and onDetach clears the activity so the fragment holds no
 * activity it has left.
 */
package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.vallevio.athanasios.CryptoChat.R;
import com.vallevio.athanasios.CryptoChat.files.FileBrowser.FileEntry;

public class FileChooserDialog extends DialogFragment {

    private Dialog dialog;

    /**
     * Only its name and path are read, for the message text and for the result extras.
     */
    private FileEntry file;

    private LayoutInflater inflater;

    private android.view.View dialogView;
    private android.widget.ImageView dialogPic;
    private android.widget.TextView dialogText;
    private android.widget.TextView yesButton;
    private android.widget.TextView noButton;

    private FragmentActivity activity;

    private String message;

    public FileChooserDialog() {
    }

    public static FileChooserDialog newInstance(){
        return new FileChooserDialog();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference lets the departed activity be collected; the Yes handler then
        // needs a new one from setActivity or onCreateDialog.
        activity = null;
    }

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
     * Must be set before Yes is tapped; once onDetach has run it is null. A dialog rebuilt by the
     * system takes its new activity in onCreateDialog.
     */
    public void setActivity(FragmentActivity activity){
        this.activity = activity;
    }

    public void setFile(FileEntry file){
        this.file = file;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Requires setFile to have run before state is saved; with a null file this line throws
        // NullPointerException.
        outState.putString("name", file.getName());
        outState.putString("path", file.getPath());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A dialog rebuilt by the system, e.g. after a rotation, takes its file back from the
        // saved state and the activity it is now shown in.
        if (savedInstanceState != null) {
            // The other FileEntry fields get empty strings, 0 and false, since this dialog reads
            // only name and path.
            file = new FileEntry(savedInstanceState.getString("name"), "", "", savedInstanceState.getString("path"), 0, false, false);
            activity = getActivity();
        }

        // Use the Builder class for convenient dialog construction

        inflater = getActivity().getLayoutInflater();

        dialogView = inflater.inflate(R.layout.dialog_template1, null);

        message = getActivity().getResources().getString(R.string.filechooser_act_msg1);

        dialogPic = dialogView.findViewById(R.id.dialog_pic);
        dialogText = dialogView.findViewById(R.id.dialog_text);

        dialogPic.setImageResource(R.drawable.info_128);
        // Example: message "Use file" and name "a.txt" give "Use file", a line break, then
        // "a.txt?".
        String text =  message + "\n" + file.getName() + "?";
        dialogText.setText(text);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setView(dialogView);

        dialog = builder.create();

        yesButton = dialogView.findViewById(R.id.textView);
        noButton = dialogView.findViewById(R.id.textView2);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The result Intent carries the path under the key FilePath and the name under
                // FileName; the receiving side must read these exact keys.
                intent.putExtra("FilePath", file.getPath());
                intent.putExtra("FileName", file.getName());

                // setResult must come before finish, or the result is not delivered with the
                // finished activity.
                activity.setResult(Activity.RESULT_OK, intent);
                // dismiss on the fragment removes it through the fragment manager, while
                // dialog.dismiss below closes the dialog object directly.
                dismiss();
                activity.finish();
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

        // A touch outside closes the dialog without setting any result, so the activity stays
        // open.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;

    } // End of onCreateDialog

}
