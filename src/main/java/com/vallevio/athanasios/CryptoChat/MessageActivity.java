/*
 * Shows the outbox that the starting intent hands over as two lists, texts under "messages_list"
 * and file URIs under "uri_list", and sends both on the send button through ConnectionController.
 * The radios used for sending come from the "CryptoChat" preferences that SettingsActivity writes.
 * Each change to the queue goes through showQueue, which redraws the list and sets the activity
 * result again, so the caller gets back the queues as they stand when the activity ends. The trash
 * icon calls confirmEmptyOutbox, and the dialog it shows calls emptyOutbox back.
 */
package com.vallevio.athanasios.CryptoChat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.vallevio.athanasios.CryptoChat.actionbar.TrashActionBarCallback;
import com.vallevio.athanasios.CryptoChat.dialog.ExitConfirmDialog;

import java.util.ArrayList;

/**
 * The outbox: lists the queued texts and files, sends them through ConnectionController and
 * empties the queue from the trash icon. The queues go back to MainActivity as they then are.
 */
public class MessageActivity extends AppCompatActivity implements MessageListener {

    private TrashActionBarCallback actionBarHelper;
    /**
     * The same list objects are shown, handed to ConnectionController and put into the result, so
     * clearing them in emptyOutbox empties all three uses.
     */
    private ArrayList<String> messages;
    private ArrayList<Uri> fileUris;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.actionBarHelper = new TrashActionBarCallback(this);
        this.actionBarHelper.setTitle("Outbox");
        this.actionBarHelper.showActionBar();
        this.setContentView(R.layout.activity_message);

        // Both extras are needed: showQueue copies messages and walks fileUris with no null check.
        messages = getIntent().getStringArrayListExtra("messages_list");
        fileUris = getIntent().getParcelableArrayListExtra("uri_list");
        listView = findViewById(R.id.messages_list);
        showQueue();

        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences preferences = getSharedPreferences("CryptoChat", MODE_PRIVATE);
                ConnectionController controller = new ConnectionController(MessageActivity.this);
                controller.setContent(messages, fileUris);
                // A key that SettingsActivity never stored reads as false, so with no settings
                // saved neither radio is asked for.
                controller.shareWithConnectivity(preferences.getBoolean("send_bluetooth", false), preferences.getBoolean("send_wifi", false));
            }
        });
    }

    // Lists the texts, then the files by name, and hands the queues back to the caller
    private void showQueue() {
        // Works on a copy, so the file names appended below never enter the messages queue itself.
        ArrayList<String> items = new ArrayList<String>(messages);
        for (Uri uri : fileUris)
            items.add(uri.getLastPathSegment());
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.custom_text, items));
        // The action bar gets true when nothing is queued, e.g. right after emptyOutbox.
        actionBarHelper.setTrashState(items.isEmpty());
        Intent output = new Intent();
        output.putStringArrayListExtra("messages_list", messages);
        output.putParcelableArrayListExtra("uri_list", fileUris);
        // Set again on every call, so the result always holds the latest queues, whenever and
        // however the activity is left.
        setResult(Activity.RESULT_OK, output);
    }

    @Override
    public void confirmEmptyOutbox() {
        ExitConfirmDialog dialog = ExitConfirmDialog.newInstance();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void emptyOutbox() {
        // Clears both queues, then showQueue redraws an empty list and returns the empty queues as
        // the result.
        messages.clear();
        fileUris.clear();
        showQueue();
    }
}
