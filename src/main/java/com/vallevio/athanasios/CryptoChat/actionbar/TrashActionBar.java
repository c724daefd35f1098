package com.vallevio.athanasios.CryptoChat.actionbar;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.widget.TextView;

import com.vallevio.athanasios.CryptoChat.R;
import com.vallevio.athanasios.CryptoChat.Refreshable;

/**
 * Same as TrashActionBarCallback but built from actionbar4, with icon clicks calling confirmDelete
 * instead.
 */
public class TrashActionBar {

    private TextView titleView;
    private ImageView trashIcon;
    private ActionBar actionBar;
    private AppCompatActivity activity;
    private Refreshable listener;


    public TrashActionBar(AppCompatActivity act){
        activity = act;
        // The activity must implement Refreshable, or this cast throws ClassCastException.
        listener = (Refreshable) activity;
        // Get the support ActionBar of this activity
        actionBar = activity.getSupportActionBar();
        // Show the custom action bar view instead of the normal Home icon and title
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.actionbar4, null, false);

        titleView = view.findViewById(R.id.title);
        trashIcon = view.findViewById(R.id.imageView);

        // A click only calls confirmDelete; nothing is deleted here.
        trashIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.confirmDelete();
            }
        });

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

    public void setTitle(String title){
        titleView.setText(title);
    }

    /**
     * true shows the empty trash drawable and false the full one.
     */
    public void setTrashState(boolean empty){
        if(empty){
            trashIcon.setImageResource(R.drawable.trash_empty_128);
        }else {
            trashIcon.setImageResource(R.drawable.trash_full_128);
        }
    }

    public void showActionBar(){
        actionBar.show();
    }

}
