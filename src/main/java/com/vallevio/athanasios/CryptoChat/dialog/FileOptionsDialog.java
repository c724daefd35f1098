/*
 * Shows a menu of open, delete, rename and move for one file or directory, and each option hands
 * that file and the item store to another dialog or to FileOpener, then closes this menu. The
 * caller must supply the file, activity and store through setFileAndActivity and setItemStore
 * before showing it. When the system rebuilds the dialog, the file comes back from the saved path
 * and the store from the target fragment. Which options are visible is decided only once the
 * dialog is shown: a directory loses open, and a database-type file loses open and move.
 */
package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Activity;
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

import com.vallevio.athanasios.CryptoChat.FileOperations;
import com.vallevio.athanasios.CryptoChat.R;
import com.vallevio.athanasios.CryptoChat.files.CryptoEngine;
import com.vallevio.athanasios.CryptoChat.files.FileOpener;

import java.io.File;

//    This dialog is a choice menu for a file or directory.

public class FileOptionsDialog extends DialogFragment {

    private LayoutInflater inflater;
    private Dialog dialog;
    private View dialogView;
    private TextView openOption;
    private TextView deleteOption;
    private TextView renameOption;
    private TextView moveOption;
    /**
     * Read by every option and by the show listener, so it has to be set before the dialog is
     * created or shown.
     */
    private File file;
    /**
     * Passed on to each follow-up dialog as its listener or file manager; cleared in onDetach and,
     * after a rebuild, taken again from the target fragment.
     */
    private FileOperations itemStore;
    private Activity activity;
    /**
     * Created anew in each onCreateDialog, and used only to decide which options the show listener
     * hides.
     */
    private CryptoEngine fileTypeResolver;

    public FileOptionsDialog(){



    }

    public static FileOptionsDialog create(FragmentActivity activity)
    {
        return new FileOptionsDialog();
    }

    /**
     * Dropping the store on detach means a rebuilt dialog depends on the saved-state branch in
     * onCreateDialog to get it back.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        this.itemStore = null;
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

                // This runs inside onShow, after onCreateDialog has found all four option views,
                // so hiding them here changes the layout that is already built.
                if (file.isDirectory())
                {
                    openOption.setVisibility(View.GONE);
                }

                // Files that resolve to the database icon can be neither opened nor moved from
                // this menu.
                if (fileTypeResolver.getFileIcon(file.getAbsolutePath()) == R.drawable.database_file)
                {
                    openOption.setVisibility(View.GONE);
                    moveOption.setVisibility(View.GONE);
                }

            }
        });

    }

    public void setItemStore(FileOperations itemStore)
    {
        this.itemStore = itemStore;
    }

    public void setFileAndActivity(File file, Activity activity){

        this.file = file;
        this.activity = activity;

    }

    /**
     * Only the path is saved, and onCreateDialog turns it back into a File. Because the path is
     * read from file, setFileAndActivity must have run before the state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("file", file.getPath());
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // A dialog rebuilt by the system, e.g. after a rotation, takes its file back from the
        // saved state and its page from the target fragment.
        if (savedInstanceState != null) {
            setFileAndActivity(new File(savedInstanceState.getString("file")), getActivity());
            setItemStore((FileOperations) getTargetFragment());
        }

        //here we're building the custom layout
        inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.choice_dialog_fragment2, null);

        fileTypeResolver = new CryptoEngine();

        openOption = (TextView) dialogView.findViewById(R.id.textView);
        // Opening uses the activity given to setFileAndActivity, not getActivity().
        openOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FileOpener fileOpener = new FileOpener(activity);
                fileOpener.openFile(file);
                dialog.dismiss();

            }
        });

        deleteOption = (TextView) dialogView.findViewById(R.id.textView2);
        deleteOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (file != null){

                    // Delete opens FileSendDialog with the same file and store, and this menu
                    // closes right after the new dialog is shown.
                    FileSendDialog dialog = FileSendDialog.newInstance();
                    dialog.setListener(itemStore);
                    dialog.setFile(file);
                    dialog.show(getActivity().getSupportFragmentManager(),"");
                    // The qualified this is needed because the local variable named dialog hides
                    // the field.
                    FileOptionsDialog.this.dialog.dismiss();


                }

            }
        });

        renameOption = (TextView) dialogView.findViewById(R.id.textView3);
        renameOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (file != null){

                    // Rename follows the same steps as delete, but hands the store over through
                    // setFileManager instead.
                    RenameFileDialog dialog = RenameFileDialog.newInstance();
                    dialog.setFileManager(itemStore);
                    dialog.setFile(file);
                    dialog.show(getActivity().getSupportFragmentManager(), "");
                    FileOptionsDialog.this.dialog.dismiss();

                }

            }
        });

        moveOption = (TextView) dialogView.findViewById(R.id.textView4);
        moveOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike delete and rename, move does not check file for null first.
                FileChooserDialog2 dialog = FileChooserDialog2.newInstance();
                dialog.setFile(file);
                dialog.setFileOperations(itemStore);
                // The chooser gets this dialog's target fragment, which is also what this class
                // reads to recover its store after a rebuild.
                dialog.setTargetFragment(getTargetFragment(), 0);
                dialog.show(getActivity().getSupportFragmentManager(), "");
                FileOptionsDialog.this.dialog.dismiss();

            }
        });

        //this builder will contain the custom layout
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setView(dialogView);
        // The option listeners are attached before create, and they reach the finished dialog
        // through the field, which is assigned here.
        dialog = builder.create();

         /*
         *style the dialog. The behavior-onShow() method runs on start of the dialog
         */

        applyWindowStyle(this.dialog, R.color.alert_dialog1);

        //the dialog can be dismissed by touching outside of it

        this.dialog.setCanceledOnTouchOutside(true);

        // The show listener registered above only runs when the fragment shows this dialog, so the
        // visibility rules are applied at that point.
        return this.dialog;
    }
}
