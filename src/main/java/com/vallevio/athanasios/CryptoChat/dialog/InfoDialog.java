package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Dialog;
import android.content.Context;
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
import com.vallevio.athanasios.CryptoChat.Refreshable;

/**
 * Shows a fixed info message. Confirming asks the host to delete the checked chats; closing only
 * dismisses.
 */
public class InfoDialog extends DialogFragment {

    private LayoutInflater inflater;
    private Dialog dialog;
    private View dialogView;
    private ImageView icon;
    private TextView messageView;
    private String message;
    private TextView okButton;
    private TextView closeButton;
    private Refreshable host;

    public InfoDialog(){

        //no message has been set by default

    }
    public static InfoDialog create(){

        return new InfoDialog();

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
     * The host must implement Refreshable, or this cast throws as soon as the dialog is attached.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        host = (Refreshable) context;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        //here we're building the custom layout
        inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_template1, null);

        // The message always comes from resources, so this dialog has no setter for it.
        message = getResources().getString(R.string.dialog5_msg1);

        //this view will contain the custom layout
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setView(dialogView);
        dialog = builder.create();

        icon = (ImageView) dialogView.findViewById(R.id.dialog_pic);
        messageView = (TextView) dialogView.findViewById(R.id.dialog_text);

        icon.setImageResource(R.drawable.info_128);
        messageView.setText(message);

        okButton = (TextView) dialogView.findViewById(R.id.textView);
        closeButton = (TextView) dialogView.findViewById(R.id.textView2);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The deletion runs before dismissing, so the host updates while the dialog is
                // still on screen.
                host.deleteChecked();
                dialog.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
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
