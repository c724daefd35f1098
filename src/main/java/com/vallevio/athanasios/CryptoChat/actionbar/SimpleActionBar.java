package com.vallevio.athanasios.CryptoChat.actionbar;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.widget.TextView;

import com.vallevio.athanasios.CryptoChat.R;

/**
 * Action bar that shows only a title, built from actionbar2 with the same inset and padding
 * handling as CustomActionBar.
 */
public class SimpleActionBar {

    private TextView titleView;
    private ActionBar actionBar;
    private AppCompatActivity activity;

    public SimpleActionBar(AppCompatActivity act) {
        activity = act;
        // Get the support ActionBar of this activity
        actionBar = activity.getSupportActionBar();
        // Show the custom action bar view instead of the normal Home icon and title
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent so that setCustomView can attach it with its own layout
        // params.
        View view = inflater.inflate(R.layout.actionbar2, null, false);

        titleView = view.findViewById(R.id.title);

        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.FILL_PARENT,
                Toolbar.LayoutParams.WRAP_CONTENT);

        actionBar.setCustomView(view, params);

        // Get the parent Toolbar of the custom view and clear its insets and padding.
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();

        // Set the content insets to zero
        parent.setContentInsetsAbsolute(0, 0);
        parent.getContentInsetEnd();
        parent.setPadding(0,0,0,0);


    }


    /**
     * Works only after the constructor has found the title view in the inflated layout.
     */
    public void setTitle(String title){
        titleView.setText(title);
    }


    public void showActionBar(){
        actionBar.show();
    }


}
