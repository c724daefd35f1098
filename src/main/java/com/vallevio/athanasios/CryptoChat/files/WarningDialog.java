/*
 * Builds a separate themed dialog through a public builder titled "Warning", with the given
 * message and icon, cancelable, and a "No" button that only closes it. show() creates and shows a
 * fresh dialog from the builder on each call, so buttons callers add to the builder first are
 * included.
 */
package com.vallevio.athanasios.CryptoChat.files;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.app.AlertDialog;

import com.vallevio.athanasios.CryptoChat.R;

public class WarningDialog extends AlertDialog {

    public AlertDialog.Builder builder;

    public WarningDialog(Context context, String message, int icon) {
        super(context);

        builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));

        builder.setIcon(icon);
        builder.setTitle("Warning");
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    @Override
    public void show() {
        this.builder.create().show();
    }
}
