package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.vallevio.athanasios.CryptoChat.R;
import com.vallevio.athanasios.CryptoChat.files.FileBrowser;

/**
 * Dialog fragment that shows the storage locations of the app's files and lets the user turn this
 * notice off; loadStoragePaths must be called before the dialog is created, or both text views
 * show null.
 */
public class StoragePathDialog extends DialogFragment {
    private View dialogView;
    private LayoutInflater inflater;
    private Dialog dialog;
    private TextView msgView1;
    private TextView msgView2;
    private TextView okButton;
    private CheckBox warningCheckBox;
    private boolean showWarning;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private String dcimPath;
    private String androidPath;

    /**
     *  Create a default instance of this class.
     */
    public static StoragePathDialog newInstance() {
        return new StoragePathDialog();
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
                // The window settings are applied in the show listener because the window is only
                // laid out once the dialog is shown; setting them earlier would be overridden.
                w.setDimAmount(0.7f);
                w.setBackgroundDrawableResource(R.drawable.custom_border1);

            }
        });
    }

    /**
     *  Just reconstruct file path strings.
     *  @param fileBrowser used to construct paths.
     *  @param activity the context of the manager.
     */
    public void loadStoragePaths(@NonNull FileBrowser fileBrowser, @NonNull Activity activity) {
        String dcimPath = fileBrowser.getDcimAppPath(activity);
        // Keeps only the part from "DCIM" onward, so a path like "/storage/emulated/0/DCIM/App" is
        // shown as "DCIM/App". If "DCIM" is absent, indexOf returns -1 and substring throws.
        dcimPath = dcimPath.substring(dcimPath.indexOf("DCIM"));
        String androidPath = fileBrowser.getAppFilesDir(activity);
        // Same trimming from "Android" onward; a path without "Android" throws here.
        androidPath = androidPath.substring(androidPath.indexOf("Android"));
        this.dcimPath = dcimPath;
        this.androidPath = androidPath;
    }

    /* Create the dialog that shows where files are stored. The checkbox decides whether
       this warning is shown again; the choice is saved when the user presses OK. */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        inflater = getActivity().getLayoutInflater();

        //Retrieve storage configuration.
        dialogView = inflater.inflate(R.layout.dialog_fragment14, null);
        // Preferences are read from the file named after the app name string, so other code
        // reading "warning1" must use the same file name.
        prefs = getActivity().getSharedPreferences(getString(R.string.app_name),
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(), R.style.AlertDialogCustom);
        builder.setView(dialogView);

        dialog = builder.create();
        msgView1 = dialogView.findViewById(R.id.alert14_msg1);
        msgView1.setText(dcimPath);
        msgView2 = dialogView.findViewById(R.id.alert14_msg2);
        msgView2.setText(androidPath);
        okButton = dialogView.findViewById(R.id.textView);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showWarning starts false and only changes when the checkbox is toggled, so
                // pressing OK without touching the box saves false. commit() writes synchronously
                // before the dismiss.
                prefsEditor.putBoolean("warning1", showWarning).commit();
                dialog.dismiss();
            }
        });
        warningCheckBox = dialogView.findViewById(R.id.checkBox);
        warningCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The flag is the inverse of the checkbox: a checked box means the warning is not
                // shown again.
                showWarning = !isChecked;
            }
        });
        applyDialogWindow(dialog, R.color.alert_dialog1);
        // Touching outside closes the dialog without saving the checkbox choice.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
