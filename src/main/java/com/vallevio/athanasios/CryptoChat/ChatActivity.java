/*
 * Shows one contact's chat history by hosting a ChatFragment, and handles dialog callbacks that
 * change that history. onCreate reads the contact name and password from the launching intent and
 * opens ChatStorage. It attaches the fragment under the tag "myFragmentTag" unless the fragment
 * manager already holds one from an earlier instance. The delete and move callbacks write
 * to storage, using the contact name as the table, then ask the fragment to re-query its cursor
 * and confirm with a snackbar. Unlock requests go straight to the fragment.
 */
package com.vallevio.athanasios.CryptoChat;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.vallevio.athanasios.CryptoChat.actionbar.SimpleActionBar;

public class ChatActivity extends AppCompatActivity implements TransferListener {

    /**
     * Name of the contact whose chat is shown; every delete and update below also uses it as the
     * storage table name.
     */
    private String contactName;
    private String password;
    private String deletedMessage;
    private String updatedMessage;
    private ChatStorage chatStorage;
    private ChatFragment chatFragment;
    private LinearLayout rootLayout;
    private FragmentManager fragmentManager;
    private SimpleActionBar actionBarHelper;

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------
    @Override
    protected void onCreate(final Bundle bundleCache) {

        super.onCreate(bundleCache);

        // Set the title bar
        this.actionBarHelper = new SimpleActionBar(this);
        this.actionBarHelper.setTitle("Chat History");
        this.actionBarHelper.showActionBar();
        this.setContentView(R.layout.activity_chat_main);

        // Get the root layout
        rootLayout = (LinearLayout)findViewById(R.id.linear0);

        // Get the status messages
        deletedMessage = getResources().getString(R.string.chat_activity_msg1);
        updatedMessage = getResources().getString(R.string.chat_activity_msg2);

        // Create the chat storage
        this.chatStorage = new ChatStorage(this);

        // Get extra data
        this.contactName = getIntent().getStringExtra("name");
        this.password    = getIntent().getStringExtra("password");

        // Get the list fragment
        this.fragmentManager = this.getSupportFragmentManager();
        // After a configuration change the fragment manager restores the old fragment under this
        // tag, so that fragment is reused instead of a second one being added.
        this.chatFragment    = (ChatFragment)this.fragmentManager.findFragmentByTag("myFragmentTag");

        // Create fragment if needed
        if(this.chatFragment == null) {

            // Only a newly created fragment is given the table name and password here; a restored
            // fragment is not passed them again.
            final FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();

            // Create the fragment
            this.chatFragment = new ChatFragment();

            // Set the arguments
            this.chatFragment.setTableName(contactName);
            this.chatFragment.setPassword(password);

            // Create the fragment
            fragmentTransaction.add(android.R.id.content, this.chatFragment, "myFragmentTag");
            fragmentTransaction.commit();
        }
    }

    // ------------------------------------------------------------------
    // Callbacks
    // ------------------------------------------------------------------
    @Override
    public void deleteMessage(final long rowId) {

        // Delete the message
        this.chatStorage.deleteMessage(this.contactName, rowId);

        // Refresh list
        this.chatFragment.refreshCursor();

        // Show message
        Snackbar.make(this.rootLayout, this.deletedMessage, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Flips the record's from-me flag instead of setting it, so each call reverses the state
     * stored for the row with the given id. A null record is ignored, and then nothing is
     * refreshed or shown.
     */
    @Override
    public void moveToOtherSide(final EncryptionRecord record, final long rowId) {

        // Validate record
        if(record != null) {

            // Flip the from-me bit
            record.setFromMe(!record.isFromMe());

            // Update the message
            this.chatStorage.updateMessage(this.contactName, record, rowId);

            // Refresh list
            this.chatFragment.refreshCursor();

            // Show message
            Snackbar.make(this.rootLayout, this.updatedMessage, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks the fragment up by tag on every report and skips the update when none is attached, so
     * a password that arrives while no fragment is present is dropped.
     */
    @Override
    public void unlockMessage(final String password, final int position) {

        // Look up the fragment
        this.chatFragment = (ChatFragment)this.fragmentManager.findFragmentByTag("myFragmentTag");

        // Check if fragment is valid
        if(this.chatFragment != null) {

            // Pass the status to the fragment
            this.chatFragment.unlockMessage(password, position);
        }
    }

} // ChatActivity
