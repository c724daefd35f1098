package com.vallevio.athanasios.CryptoChat.actionbar;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.widget.TextView;

import com.vallevio.athanasios.CryptoChat.CryptoStorage;
import com.vallevio.athanasios.CryptoChat.CustomViews.CustomView3;
import com.vallevio.athanasios.CryptoChat.R;

/**
 * Custom action bar with a title and a CustomView3 that shows a message count; the activity must
 * have a support ActionBar and implement CryptoStorage.
 */
public class CustomActionBar {

    private CustomView3 customView;
    private TextView titleView;
    private ActionBar actionBar;
    private AppCompatActivity activity;

    public CustomActionBar(AppCompatActivity act) {
        activity = act;
        // Get the support ActionBar of this activity
        actionBar = activity.getSupportActionBar();
        // Show the custom action bar view instead of the normal Home icon and title
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.actionbar, null, false);

        titleView = view.findViewById(R.id.title);
        ImageView imageButton = (ImageView) view.findViewById(R.id.imageButton);
        customView = (CustomView3) view.findViewById(R.id.customView3);

        // The cast throws ClassCastException if the activity does not implement CryptoStorage.
        customView.setComm((CryptoStorage) activity);

        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.FILL_PARENT,
                Toolbar.LayoutParams.WRAP_CONTENT);

        // The layout params make the custom view span the full width of the bar.
        actionBar.setCustomView(view, params);

        // Get the parent Toolbar of the custom view and clear its insets and padding.
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();

        // Set the content insets to zero
        parent.setContentInsetsAbsolute(0, 0);
        parent.getContentInsetEnd();
        parent.setPadding(0,0,0,0);


    }

    /**
     * Callable from any thread; the view update is posted to the UI thread because views may only
     * be touched there.
     */
    public void showMessages(final int number){

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                customView.setMessages(number);

            }
        });

    }

    public void setTitle(String title){
        titleView.setText(title);
    }


    /**
     * Shows the whole support ActionBar, not just the custom view.
     */
    public void showActionBar(){
        actionBar.show();
    }


}
