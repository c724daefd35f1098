/*
 * Lists every stored chat table with its message count and a checkbox, and drops the checked
 * tables on request. The activity owns three parallel lists indexed by row: names, sizes and
 * checked flags. reloadChats rebuilds them together from ChatStorage, and the inner ChatAdapter
 * reads them directly to draw each row. Row taps and the select-all box change the flags.
 * confirmDelete asks for confirmation through InfoDialog only when something is checked.
 * deleteChecked drops the checked tables, reloads, and returns the remaining names to the caller.
 * Checked flags survive recreation through the saved instance state.
 */
package com.vallevio.athanasios.CryptoChat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.vallevio.athanasios.CryptoChat.actionbar.TrashActionBar;
import com.vallevio.athanasios.CryptoChat.dialog.InfoDialog;

import java.util.ArrayList;

// DeleteActivity
public class DeleteActivity extends AppCompatActivity implements Refreshable {

    private ListView listView;
    private ChatAdapter adapter;
    private TrashActionBar actionBarHelper;
    private CheckBox selectAllBox;

    private ChatStorage chatStorage;
    /**
     * Parallel lists: entry i of chatNames, chatSizes and checkedStates all describe the same row,
     * so they are always filled and cleared together.
     */
    private ArrayList<String> chatNames;
    private ArrayList<Integer> chatSizes;
    private ArrayList<Boolean> checkedStates;

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        this.setContentView(R.layout.activity_delete);

        // Set the title bar
        this.actionBarHelper = new TrashActionBar(this);
        this.actionBarHelper.setTitle("Delete Chats");
        this.actionBarHelper.showActionBar();

        // Create the chat storage
        this.chatStorage = new ChatStorage(this);

        // Create the chat names
        this.chatNames = new ArrayList<String>();
        this.chatSizes = new ArrayList<Integer>();

        // Create the state holder
        this.checkedStates = new ArrayList<Boolean>();

        // Get the chat names
        this.reloadChats();

        // Check cache to get contents
        if (bundle != null) {

            // Restored flags replace the all-false ones that reloadChats has just created; this
            // expects the saved array to hold one entry per current chat.
            this.checkedStates.clear();
            this.checkedStates.addAll(this.toBooleanList(bundle.getBooleanArray("checked_values")));
        }

        // Get the list view
        this.listView = (ListView) findViewById(R.id.dialog_listView2);

        // Create adaptor
        getResources().getString(R.string.dialog1);
        // The adapter constructor stores a fresh copy of the names back into chatNames, so from
        // here on the activity and the adapter share that copy.
        this.adapter = new ChatAdapter(this, this.chatNames, this.checkedStates);

        // Set handler
        this.listView.setAdapter(adapter);

        // Set the click handler
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // A tap toggles both the visible checkbox and the stored flag for that position, then
            // redraws so the row matches the flag.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Set the checked item
                CheckBox checkBox = (CheckBox)view.findViewById(R.id.ch_delete);

                // Flip state
                checkBox.setChecked(!checkBox.isChecked());

                // Update status
                if(adapter.isChecked(position) == Boolean.FALSE) {

                    // Select chat
                    adapter.setChecked(position, true);

                } else {

                    // Unselect chat
                    adapter.setChecked(position, false);
                }

                // Update holder
                checkedStates.set(position, adapter.isChecked(position));

                // Show status
                Log.v("pap22", "Checked " + position + " " + checkedStates.get(position));

                // Refresh the list
                adapter.notifyDataSetChanged();
            }

        });

        // Set the select all box
        this.selectAllBox = (CheckBox) findViewById(R.id.dialog2_checkbox);

        // Set the select all handler
        this.selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // Checking or clearing the box sets every flag to the same value and redraws, whatever
            // was selected before.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Update all entries
                if (isChecked) {
                    selectAll();

                } else {

                    deselectAll();
                }

                // Refresh the list
                refreshList();
            }

        });

        // Set the trash can state
        this.actionBarHelper.setTrashState((this.chatNames.size() == 0));
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * Stores the flags as a primitive array under "checked_values", which onCreate reads back
     * through toBooleanList.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save selected states
        outState.putBooleanArray("checked_values", this.toBooleanArray(this.checkedStates));
    }

    /**
     * Only the flags change; a caller must call refreshList for the rows to redraw.
     */
    private void selectAll() {

        // Select all checked
        for (int i = 0, size = this.checkedStates.size(); i < size; i++) {

            this.checkedStates.set(i, true);
        }
    }

    private void deselectAll() {

        // Deselect all checked
        for (int i = 0, size = this.checkedStates.size(); i < size; i++) {

            this.checkedStates.set(i, false);
        }
    }

    /**
     * The result is sized from checkedStates rather than from input, and the only caller passes
     * checkedStates. An entry becomes false only when it is the Boolean.FALSE instance, which is
     * what autoboxed false values are.
     */
    private boolean[] toBooleanArray(ArrayList<Boolean> input) {

        // Convert to array
        boolean[] result = new boolean[this.checkedStates.size()];

        // Convert the entries
        for (int i = 0, size = result.length; i < size; i++) {

            // Set the state
            if (input.get(i) == Boolean.FALSE) {

                result[i] = false;

            } else {

                result[i] = true;
            }
        }

        return result;
    }

    /**
     * Builds a new list with one boxed flag per array entry, in order: {true, false} gives [true,
     * false], and an empty array gives an empty list.
     */
    private ArrayList<Boolean> toBooleanList(boolean[] input) {

        // Count array
        int count = input.length;

        // Convert to array
        ArrayList<Boolean> result = new ArrayList<Boolean>();

        // Convert the entries
        for (int i = 0; i < count; i++) {

            // Set the state
            if (input[i] == false) {

                result.add(false);

            } else {

                result.add(true);
            }
        }

        return result;
    }

    /**
     * Rebuilds all three lists from storage: names from listTables, one countMessages result per
     * name, and one false flag per name. Any earlier selection is therefore lost.
     */
    private void reloadChats() {

        // Clear list
        this.chatNames.clear();
        this.chatSizes.clear();
        this.checkedStates.clear();

        // Get the chat names
        this.chatNames.addAll(this.chatStorage.listTables());

        // Get chat sizes
        for (int i = 0; i < this.chatNames.size(); i++) {

            this.chatSizes.add(this.chatStorage.countMessages(this.chatNames.get(i)));
        }

        // Fill the checked holder
        for (int i = 0; i < this.chatNames.size(); i++) {

            this.checkedStates.add(false);
        }
    }

    private void refreshList() {

        // Notify the change in data
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Draws one row per chat name from the activity's lists. Apart from the inflater it holds no
     * state of its own, so it always shows whatever the activity has put in them.
     */
    public class ChatAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * Replaces the activity's chatNames with a fresh copy of list, which getCount, getItem and
         * getView then read.
         */
        public ChatAdapter(AppCompatActivity activity, ArrayList<String> list, ArrayList<Boolean> checkedStates) {

            // Set the reference to the chat list
            chatNames = new ArrayList<String>();
            chatNames.addAll(list);

            // Set the layout inflater
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private class ViewHolder {

            public TextView fileNameView;
            public TextView fileSizeView;
            public CheckBox checkBox;
        }

        /**
         * Looks up the three row views once, so a recycled row can reach them again through its
         * view tag.
         */
        private ViewHolder createViewHolder(View v) {

            // Create handle to view items
            ViewHolder holder = new ViewHolder();

            // Set adapter
            holder.fileNameView = (TextView) v.findViewById(R.id.filename);
            holder.fileSizeView = (TextView) v.findViewById(R.id.filesize);
            holder.checkBox = (CheckBox) v.findViewById(R.id.ch_delete);

            return holder;
        }

        @Override
        public String getItem(int location) {

            if (chatNames != null) {

                return chatNames.get(location);
            }

            return null;
        }

        public Boolean isChecked(int position) {

            return checkedStates.get(position);
        }

        public void setChecked(int position, Boolean isChecked) {

            checkedStates.set(position, isChecked);
        }

        @Override
        public int getCount() {

            if (chatNames != null) {

                return chatNames.size();
            }

            return 0;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        /**
         * Reuses convertView when one is given, taking its holder from the tag, and inflates a new
         * row otherwise. Every field is rebound on each call, because a recycled row still shows
         * the previous position's values. The count is shown as text, so 12 becomes "12".
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder holder;

            // Check view
            if (v == null) {

                // Create the viewholder
                v = this.inflater.inflate(R.layout.custom_delete_chat_row, null);
                holder = createViewHolder(v);
                v.setTag(holder);

            } else {

                holder = (ViewHolder) v.getTag();
            }

            // Set the file name
            holder.fileNameView.setText(chatNames.get(position));

            // Set the file size
            String fileSize = chatSizes.get(position) + "";
            holder.fileSizeView.setText(fileSize);

            // Set the check box
            holder.checkBox.setChecked((checkedStates.get(position) == Boolean.TRUE));

            return v;
        }

    } // ChatAdapter

    /**
     * Collects the names whose flag is Boolean.TRUE, drops those tables, then reloads so the lists
     * match storage again; reloadChats already resets every flag to false.
     */
    @Override
    public void deleteChecked() {

        // List of chats removed
        ArrayList<String> removedChats = new ArrayList<String>();

        // Get number of chats
        int count = this.chatNames.size();

        // Delete chats
        for(int i = 0; i < count; i++) {

            // Check if it is selected
            if(checkedStates.get(i) == Boolean.TRUE) {

                // Add chat to list
                removedChats.add(this.chatNames.get(i));
            }
        }

        Log.v("pap22", "Selected " + removedChats.size());

        // Drop chats
        this.chatStorage.dropTables(removedChats);

        // Reload chats
        this.reloadChats();
        this.deselectAll();
        this.refreshList();

        // Prepare result
        Intent output = new Intent();
        // chatNames is the reloaded list at this point, so the caller receives the chats that
        // remain: after dropping b from [a, b, c] it gets [a, c].
        output.putStringArrayListExtra("chat", chatNames);
        this.setResult(Activity.RESULT_OK, output);

        // Show message to user
        String message = this.getString(R.string.dialog5_msg_toast);
        Snackbar.make(this.listView, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Does nothing unless at least one chat exists and at least one flag is true; the tables are
     * dropped in deleteChecked, not here.
     */
    @Override
    public void confirmDelete() {

        // Check deletion status
        if ((this.chatNames.size() > 0) && checkedStates.contains(true)) {

            // Ask user for confirmation
            InfoDialog.create().show(this.getSupportFragmentManager(), "");
        }
    }

} // DeleteActivity
