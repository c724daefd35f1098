/*
 * Asks for a name and creates a folder with it through the item store, but only if the name is not
 * blank and no item already has it. On success it hides the keyboard and closes. As the user
 * types, a hint line appears whenever the current text matches an existing item. setItemStore must
 * be called before the dialog is shown, because both the text watcher and the confirm button call
 * the store.
 */
package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.vallevio.athanasios.CryptoChat.FileOperations;
import com.vallevio.athanasios.CryptoChat.R;

//    This dialog asks for a new name and hands it to the item store
//    if no item with that name exists yet.

public class NameInputDialog extends DialogFragment {

    private LayoutInflater inflater;
    private Dialog dialog;
    private View dialogView;
    private TextView confirmButton;
    private TextView cancelButton;
    private TextView hintText;
    private EditText nameField;
    /**
     * Queried on every keystroke and on confirm; it is used for both the existence check and
     * createFolder.
     */
    private FileOperations itemStore;

    public NameInputDialog(){

    }


    public static NameInputDialog create(){

        return new NameInputDialog();

    }


    public void applyWindowStyle(final Dialog dialog, final int color){

        //Styling the dialog
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // The listener runs each time the dialog is shown, so the size, dim and background are
            // applied again on every show.
            @Override
            public void onShow(DialogInterface dialog1) {

                // The cast holds because onCreateDialog registers this listener only on a dialog built with
                // AlertDialog.Builder.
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

    public void setItemStore(FileOperations fM)
    {
        this.itemStore = fM;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        //here we're building the custom layout
        inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_fragment4, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setView(dialogView);
        dialog = builder.create();

        confirmButton = (TextView) dialogView.findViewById(R.id.textView);
        cancelButton = (TextView) dialogView.findViewById(R.id.textView2);
        hintText = (TextView) dialogView.findViewById(R.id.textView3);

        // The hint starts hidden and becomes visible only when the text watcher finds that the
        // typed name already exists.
        hintText.setVisibility(View.INVISIBLE);

        nameField = (EditText) dialogView.findViewById(R.id.alert_ed_add);

        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String name = nameField.getText().toString();

                // A blank entry such as "   " trims to empty, so the click does nothing and the
                // dialog stays open. The trim is used only for this check: " a" is passed
                // untrimmed to fileExists and createFolder.
                if (name != null && ! name.trim().isEmpty())
                {
                    // If the name is taken, the dialog also stays open, and the hint is already
                    // showing because the watcher ran as the user typed.
                    if (! itemStore.fileExists(name))
                    {
                        itemStore.createFolder(name);
                        // The keyboard is closed with the field's window token while the dialog is
                        // still up, and only then is the dialog dismissed.
                        InputMethodManager input =
                                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        input.hideSoftInputFromWindow(nameField.getWindowToken(),0);
                        dialog.dismiss();
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel hides the keyboard the same way confirm does, but creates nothing.
                InputMethodManager input =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(nameField.getWindowToken(),0);
                dialog.dismiss();
            }
        });

        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // The watcher reads the whole current text instead of the changed range given by
                // the arguments, so every edit checks the complete name, including the empty
                // string once the field is cleared.
                String name = nameField.getText().toString();

                // The hint follows an exact match only: unlike confirm, there is no trim here, so
                // "a " and "a" are checked as different names.
                if (itemStore.fileExists(name))
                {
                    hintText.setVisibility(View.VISIBLE);
                }
                else
                {
                    hintText.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

          /*
         *style the dialog. The behavior-onShow() method runs on start of the dialog
         */

        applyWindowStyle(this.dialog, R.color.alert_dialog1);

        //the dialog can be dismissed by touching outside of it

        this.dialog.setCanceledOnTouchOutside(true);

        // Touching outside the dialog closes it without hiding the keyboard, unlike the cancel
        // button.
        return this.dialog;
    }

}
