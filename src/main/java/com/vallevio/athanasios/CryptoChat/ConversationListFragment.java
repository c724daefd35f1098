/*
 * Shows the host's conversations as a list, each row pairing a chat name with its message count
 * read from ChatStorage. reloadChats rebuilds both lists on every resume and installs a new
 * adapter, which reads the names by position from its array and the counts from the fragment's
 * chatSizes. The attaching context must implement CryptoStorage. It supplies the names, the delete
 * screen and the engine password. The add button opens CreateFolderDialog, and tapping a row
 * starts ChatActivity with that chat's name and the password.
 */
package com.vallevio.athanasios.CryptoChat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.vallevio.athanasios.CryptoChat.dialog.CreateFolderDialog;

import java.util.ArrayList;

public class ConversationListFragment extends Fragment {

    private ListView listView;
    private LinearLayout addButton;
    private LinearLayout removeButton;
    /**
     * Set in onAttach by casting the attaching context, so an activity that does not implement
     * CryptoStorage makes the cast throw ClassCastException.
     */
    private CryptoStorage host;
    /**
     * Parallel lists: chatSizes.get(i) holds the message count for chatNames.get(i).
     */
    private ArrayList<String> chatNames;
    private ArrayList<Integer> chatSizes;
    private FileAdapter adapter;
    private ChatStorage chatStorage;

    @Override
    public void onResume() {
        super.onResume();
        // Resume always follows onCreateView, so listView and chatStorage are set by the time this
        // runs.
        reloadChats();
    }

    /**
     * The names array and chatSizes are read by position, so both must come from the same reload
     * to stay aligned.
     */
    public class FileAdapter extends ArrayAdapter<String> {

        /**
         * A snapshot array of the names. The counts are not copied and are read from the outer
         * fragment's chatSizes on every getView.
         */
        private String[] names;
        private Context context;

        public FileAdapter(Context context,String[] names) {
            super(context, R.layout.custom_folder_row,names);
            this.context = context;
            this.names = names;
        }

        /**
         * Caches the row's three child views so a recycled row skips the findViewById lookups.
         */
        class ViewHolder {

            public TextView nameView;
            public TextView sizeView;
            public ImageView icon;

            public ViewHolder(View row) {

                nameView = (TextView) row.findViewById(R.id.filename);
                sizeView = (TextView) row.findViewById(R.id.filesize);
                icon = (ImageView) row.findViewById(R.id.imageView2);
            }
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {

            ViewHolder h = null;

            // A null row means there is no recycled view to reuse, so a new one is inflated and
            // its holder is kept as the tag.
            if(row == null){
                LayoutInflater layoutInflater =
                        (LayoutInflater) context.getSystemService
                                (Context.LAYOUT_INFLATER_SERVICE);
                row = layoutInflater.inflate(R.layout.custom_folder_row,parent,false);
                h = new ViewHolder(row);
                row.setTag(h);
            }
            else{
                h = (ViewHolder) row.getTag();
            }
            // Every row gets the same chat icon. The size text is the count at the same position,
            // so position 2 shows chatSizes.get(2).
            h.icon.setImageResource(R.drawable.chat);
            h.nameView.setText(names[position]);
            String str = String.valueOf(chatSizes.get(position));
            h.sizeView.setText(str);
            return row;
        }
    }

    /**
     * Rebuilds both lists in place: one entry count per name, in the same order. It needs onCreateView to
     * have run first, because chatStorage and listView are set there.
     */
    public void reloadChats(){
        // After the first call the same list objects are cleared and refilled. Only the first call
        // allocates them.
        if(chatNames != null) {
            chatNames.clear();
            chatSizes.clear();
        }
        else {
            chatNames = new ArrayList<>();
            chatSizes = new ArrayList<>();
        }
        chatNames.addAll(host.getChatNames());
        for(int i=0;i<chatNames.size();i++){
            // One countMessages call per name keeps chatSizes exactly as long as chatNames and in
            // the same order.
            chatSizes.add(chatStorage.countMessages(chatNames.get(i)));
        }
        // The storage is closed once every count has been read.
        chatStorage.close();
        // A fresh adapter is built from an array copy of the current names, so earlier adapters
        // keep their old arrays.
        adapter = new FileAdapter(getActivity(), chatNames.toArray(new String[chatNames.size()]));
        listView.setAdapter(adapter);
    }

    /**
     * Rebuilds the adapter without reading storage again, so the counts shown are those from the
     * last reloadChats.
     */
    public void refreshAdapter(){
        adapter = new FileAdapter(getActivity(), chatNames.toArray(new String[chatNames.size()]));
        listView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (CryptoStorage) context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Created here rather than in onAttach, so reloadChats works only after the view exists.
        chatStorage = new ChatStorage(getActivity());
        View rootView = inflater.inflate(R.layout.fragmentb, container, false);
        listView = (ListView) rootView.findViewById(R.id.filesContainer);
        addButton = (LinearLayout) rootView.findViewById(R.id.add_conversation);
        removeButton = (LinearLayout) rootView.findViewById(R.id.remove_conversation);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateFolderDialog createFolderDialog = CreateFolderDialog.newInstance();
                createFolderDialog.setActivity(getActivity());
                // The dialog is handed the activity and shown through the activity's fragment
                // manager rather than this fragment's.
                createFolderDialog.show(getActivity().getSupportFragmentManager(), "");
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleting conversations is handed entirely to the host activity.
                host.openDeleteActivity();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(),ChatActivity.class);
                // The position indexes chatNames directly, which lines up with the row because the
                // adapter's array was built from this list.
                intent.putExtra("name",chatNames.get(position));
                // The engine's password travels to ChatActivity as an intent extra next to the
                // chat name.
                intent.putExtra("password",host.getCryptoEngine().getPassword());
                startActivity(intent);
            }
        });

        return rootView;
    }
}
