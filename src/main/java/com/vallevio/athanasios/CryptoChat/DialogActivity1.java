/*
 * Lets the user pick one chat for the record passed in the launching intent and reports the choice
 * back. The chat names arrive under "chatname" and the EncryptionRecord under "message". Tapping a
 * name stores it in selectedChat and opens a ConfirmDeleteDialog, which has this activity as its
 * listener. When the dialog calls onMessageSaved, the activity returns a message built from the
 * chosen name with RESULT_OK and finishes.
 */
package com.vallevio.athanasios.CryptoChat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.vallevio.athanasios.CryptoChat.dialog.ConfirmDeleteDialog;

import java.util.ArrayList;

// DialogActivity
public class DialogActivity1 extends FragmentActivity implements Reloadable {

    private ListView listView;
    private ArrayList<String> chatNames;
    private ConfirmDeleteDialog chatDialog;
    private String saveQuestion;
    private String selectedChat;
    private String titleMine;
    private String titleReceived;
    /**
     * Record from the intent; its from-me flag selects the window title, and it is passed
     * unchanged to the dialog.
     */
    private EncryptionRecord chatEntry;

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // Get the title key
        this.saveQuestion = getResources().getString(R.string.dialog1);

        // Create the dialog
        this.chatDialog = ConfirmDeleteDialog.newInstance();
        this.chatDialog.setListener(this);

        // Clear list
        this.chatNames = new ArrayList<String>();
        this.chatNames.clear();

        // Get chat names from parent activity and set the new dialog content
        this.chatNames.addAll(this.getIntent().getStringArrayListExtra("chatname"));

        // Get encryption record
        this.chatEntry = (EncryptionRecord)this.getIntent().getSerializableExtra("message");

        // Set layout
        this.setContentView(R.layout.activity_dialog1);

        // Get the list view
        this.listView = (ListView) this.findViewById(R.id.dialog_listView);

        // Get the title strings
        this.titleMine     = getResources().getString(R.string.title_activity_dialog1);
        // The record's from-me flag chooses the title: title_activity_dialog1 when from me,
        // title_activity_dialog11 otherwise.
        this.titleReceived = getResources().getString(R.string.title_activity_dialog11);

        // Set the title
        this.setTitle((this.chatEntry.isFromMe() ? this.titleMine : this.titleReceived));

        // Create adaptor
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.custom_text, this.chatNames);

        // Set handler
        this.listView.setAdapter(adapter);

        // Set the click handler
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The selection is stored before the dialog is shown, so onMessageSaved can later name
            // the chosen chat.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Get the chat
                DialogActivity1.this.selectedChat = DialogActivity1.this.chatNames.get(position);

                // Prepare alert dialog
                DialogActivity1.this.chatDialog.setItem(DialogActivity1.this.saveQuestion, DialogActivity1.this.selectedChat, DialogActivity1.this.chatEntry);
                DialogActivity1.this.chatDialog.show(getSupportFragmentManager(), "");
            }

        });
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {

        return super.onCreateView(name, context, attrs);
    }

    /**
     * Runs as the dialog's listener callback. The result text is the alert_dialog1 string, a
     * space, then the chat name, so a chat named alice gives that string followed by " alice".
     */
    @Override
    public void onMessageSaved() {

        // Build the result message
        String title = getResources().getString(R.string.alert_dialog1) + " " + this.selectedChat;

        // Send result
        Intent output = new Intent();
        output.putExtra("added_chat", title);
        DialogActivity1.this.setResult(Activity.RESULT_OK, output);
        DialogActivity1.this.finish();
    }

} // DialogActivity
