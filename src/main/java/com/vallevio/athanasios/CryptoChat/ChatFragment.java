/*
 * Shows one chat's stored messages as a list of bubbles, each displaying either its stored
 * ciphertext or its decrypted text, and toggles between the two on tap. onCreate picks the
 * charset, builds the main cipher from the current password and opens a cursor over the table
 * named by tableName; onCreateView then builds the adapter over that cursor and wires the tap and
 * long-press handlers. Decryption state lives in the checked array and is mirrored in the
 * adapter's own copy. Passwords that worked accumulate in passwordList, which the adapter tries on
 * every bind. setTableName and setPassword must be called before onCreate, which reads both.
 */
package com.vallevio.athanasios.CryptoChat;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import com.vallevio.athanasios.CryptoChat.dialog.ChoiceDialog;
import com.vallevio.athanasios.CryptoChat.dialog.RenameDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class ChatFragment extends Fragment {

    private ImageView keyImage;
    private String password;
    private String tableName;
    private CryptoEngine cipher,candidateCipher,tryCipher;
    private ChatStorage dbHelper;
    private Cursor cursor;
    private TextView messageText;
    private ListView messagesList;
    private TextView friendLabel;
    private ArrayList<String> passwordList;
    private String encoding;
    /**
     * Indexed by the stored "encoding_data" preference, so that value must lie in 0..7 or onCreate
     * throws ArrayIndexOutOfBoundsException; the default 0 selects ISO-8859-1.
     */
    private final String[] encodings={"ISO-8859-1","GB18030","ISO-8859-5","ISO-8859-1","ISO-8859-7","ISO-8859-1","ISO-8859-15","ISO-8859-1"};
    private SharedPreferences preferences;
    /**
     * One flag per cursor row, true while that row shows decrypted text; null until setupList
     * creates it or onActivityCreated restores it.
     */
    private boolean[] checked=null;
    private ChatAdapter adapter;
    /**
     * True only while onItemLongClick runs, so the tap handler ignores any click delivered during
     * that time.
     */
    private boolean longPressActive=false;


    /**
     * Must run after onCreate has opened the cursor, because setupList sizes the flags array from
     * its row count.
     */
    private void bindViews(View view) {
        messagesList=view.findViewById(R.id.messagesContainer);
        friendLabel=view.findViewById(R.id.friendLabel);
        setupList();
    }


    /**
     * An existing flags array is kept rather than reset, so rows already decrypted stay marked.
     */
    private void setupList() {
        if (checked==null) {
            checked=new boolean[cursor.getCount()];
            for (int i = 0; i < checked.length; i++) {
                checked[i]=false;
            }
        }
        // The adapter clones checked, so every later state change is written to both the
        // fragment's array and the adapter through setChecked.
        adapter = new ChatAdapter(getActivity(), R.layout.custom_chat_row,
                cursor, 0,  checked);
        messagesList.setAdapter(adapter);

        messagesList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        if (!longPressActive) {


                            // Kept in fields so unlockMessage can update this same row after the
                            // password dialog, without looking it up again.
                            keyImage = (ImageView) view
                                    .findViewById(R.id.imagekey);

                            messageText = (TextView) view
                                    .findViewById(R.id.txtMessage);

                            String decrypted;

                            // Rows map one-to-one to cursor positions, so the cursor is moved to
                            // the tapped row before its text is read.
                            cursor.moveToPosition(position);
                            if (!checked[position]) {
                                try {
                                    // cipher was built from the password in onCreate; if that
                                    // construction failed, cipher is null and the resulting
                                    // NullPointerException also lands in the catch below.
                                    decrypted = cipher.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("text")));

                                    keyImage.setImageResource(R.drawable.green_key);
                                    messageText.setText(decrypted);
                                    checked[position] = true;
                                    adapter.setChecked(position, true);
                             
                                    // Remembering the working password lets the adapter decrypt
                                    // this row again whenever it is rebound, for example after
                                    // scrolling.
                                    if (!passwordList.contains(password)) {
                                        passwordList.add(password);
                                    }
                                } catch (Exception e) {
                                    // Any decryption failure asks for another password, passing
                                    // the current one as the hint and the row position.
                                    RenameDialog renameDialog = RenameDialog.create();
                                    renameDialog.setCallback(getActivity());
                                    renameDialog.setHintAndPosition(password, position);
                                    renameDialog.show(getActivity().getSupportFragmentManager(), "");
                                }
                            } else {
                                try {
                                    // Re-hiding needs no cipher: the stored ciphertext is shown
                                    // again and the flag is cleared in both arrays.
                                    decrypted = cursor.getString(cursor.getColumnIndexOrThrow("text"));
                                    keyImage.setImageResource(R.drawable.red_key);
                                    messageText.setText(decrypted);
                                    checked[position] = false;
                                    adapter.setChecked(position, false);
                                } catch (Exception e) {
                                }
                            }

                        }
                    }
                });

        messagesList
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0, View view,
                                                   int position, long id) {
                        // The flag is reset before returning, and returning true consumes the
                        // event so no tap follows the long press.
                        longPressActive=true;
                        cursor.moveToPosition(position);
                        // The row id loads the full record; the choice dialog opens only when a
                        // record exists for it.
                        long cid = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

                        EncryptionRecord msg = dbHelper.getMessage(tableName, cid);
                        if (msg!=null) {
                            ChoiceDialog dialog=ChoiceDialog.create(getActivity(),msg,cid);
                            dialog.show(getActivity().getSupportFragmentManager(), "");
                        }

                        longPressActive=false;
                        return true;
                    }
                });
        
    }


    /**
     * bindView looks up the row's views into fields that alignBubble then uses, so alignBubble
     * must only be called after those lookups. The row's text shows as decrypted or raw according
     * to the adapter's own flags copy.
     */
    public class ChatAdapter extends CursorAdapter {
        private LinearLayout content;
        private LinearLayout contentWithBG;
        private ImageView img;
        private TextView textMessage;
        private TextView textInfo;
        private boolean[] checked;
      


        public ChatAdapter(Context context, int layout, Cursor c, int flags,boolean[] checked) {
            super(context, c, flags);
    
            this.checked=checked.clone();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(R.layout.custom_chat_row, parent, false);
        }
        /**
         * false places the bubble on the right with the cyan background, and true places it on the
         * left with yellow. The opposite alignment rule is cleared explicitly with 0 because
         * ListView reuses row views that still carry the earlier rule.
         */
        private void alignBubble(Boolean from_me){
            int gravity;
            RelativeLayout.LayoutParams lp1;
            LinearLayout.LayoutParams lp3;
            if (!from_me) {
                contentWithBG.setBackgroundResource(R.drawable.cyan);
                
                lp3 = (LinearLayout.LayoutParams) contentWithBG.getLayoutParams();
                lp3.gravity = Gravity.RIGHT;
                contentWithBG.setLayoutParams(lp3);

                lp3 = (LinearLayout.LayoutParams) img.getLayoutParams();
                lp3.gravity = Gravity.RIGHT;
                img.setLayoutParams(lp3);


                lp1 = (RelativeLayout.LayoutParams) content.getLayoutParams();
                lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                gravity=Gravity.RIGHT;
            } else {
                contentWithBG.setBackgroundResource(R.drawable.yellow);
                lp3 = (LinearLayout.LayoutParams) contentWithBG.getLayoutParams();
                lp3.gravity = Gravity.LEFT;
                contentWithBG.setLayoutParams(lp3);

                lp3 = (LinearLayout.LayoutParams) img.getLayoutParams();
                lp3.gravity = Gravity.LEFT;
                img.setLayoutParams(lp3);

                lp1 = (RelativeLayout.LayoutParams) content
                        .getLayoutParams();
                lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                gravity=Gravity.LEFT;
            }
            // The message and info lines take the same side as the bubble.
            content.setLayoutParams(lp1);
            LinearLayout.LayoutParams lp4 = (LinearLayout.LayoutParams) textMessage.getLayoutParams();
            lp4.gravity = gravity;
            textMessage.setLayoutParams(lp4);
            lp4 = (LinearLayout.LayoutParams) textInfo.getLayoutParams();
            lp4.gravity = gravity;
            textInfo.setLayoutParams(lp4);
        }


        /**
         * Only the flag changes and no data-set change is signalled, so the caller updates the
         * on-screen row itself.
         */
        public void setChecked(int pos,boolean isChecked){
            checked[pos]=isChecked;

        }


        @Override
        public void bindView(View v, Context context, Cursor c) {
            textMessage = (TextView) v.findViewById(R.id.txtMessage);
            content = (LinearLayout) v.findViewById(R.id.content);
            contentWithBG = (LinearLayout) v.findViewById(R.id.contentWithBackground);
            textInfo = (TextView) v.findViewById(R.id.txtInfo);
            // Boolean.valueOf treats only "true", in any letter case, as true; any other value,
            // including null, counts as not from me.
            String sme = c.getString(c.getColumnIndexOrThrow("me"));
            String message = c.getString(c.getColumnIndexOrThrow("text"));
            String date = c.getString(c.getColumnIndexOrThrow("date"));
            img = (ImageView) v.findViewById(R.id.imagekey);
            Boolean from_me = Boolean.valueOf(sme);
            alignBubble(from_me);
            String decrypted="";
            // try every known password until one decrypts the message
            for (String password : passwordList) {
                try {
                    tryCipher = new CryptoEngine(password);
                    tryCipher.setCharsetName(encoding);
                    decrypted = tryCipher.decrypt(message);
                    break;
                } catch (Exception e) {
                }

            }
            // The cursor position indexes the flags, so the array must cover every row the cursor
            // holds.
            if (checked[c.getPosition()]) {
                img.setImageResource(R.drawable.green_key);
                textMessage.setText(decrypted);
            } else {
                img.setImageResource(R.drawable.red_key);
                textMessage.setText(message);
            }
            textInfo.setText(date);
        }

    }


    /**
     * Read by onCreate to build the query and by onViewCreated for the label, so it must be set
     * before the fragment is created.
     */
    public void setTableName(String table) {
        tableName = table;
    }

    /**
     * Only read in onCreate; a later call does not rebuild cipher, though it does change the hint
     * given to the dialog.
     */
    public void setPassword(String password){this.password=password;}
    /**
     * Retries one row with a fresh engine using the current charset. On success it writes into
     * keyImage and messageText from the last tapped row, so it relies on a tap having set them
     * first. On failure it reopens the dialog with this password as the hint.
     */
    public void unlockMessage(String password, int position){
        cursor.moveToPosition(position);
        String decrypted;
        try {
            candidateCipher = new CryptoEngine(password);
            candidateCipher.setCharsetName(encoding);
            decrypted = candidateCipher.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("text")));
            keyImage.setImageResource(R.drawable.green_key);
            messageText.setText(decrypted);
            checked[position] = true;
            adapter.setChecked(position, true);
            if (!passwordList.contains(password)) {
                passwordList.add(password);
            }
        }
        catch (Exception e4){
            RenameDialog renameDialog = RenameDialog.create();
            renameDialog.setCallback(getActivity());
            renameDialog.setHintAndPosition(password, position);
            renameDialog.show(getActivity().getSupportFragmentManager(), "");
        }
    }
    /**
     * Requeries the whole table and swaps the cursor; changeCursor closes the old one. The field
     * is reassigned too, so the tap handlers see the new rows, and the flags take the new row
     * count, a new row starting hidden.
     */
    public void refreshCursor(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        cursor = db.rawQuery("SELECT  * FROM " + tableName, null);
        checked = Arrays.copyOf(checked, cursor.getCount());
        adapter.checked = checked.clone();
        adapter.changeCursor(cursor);
}
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // The table name, password, charset and password list are read back in onCreate; checked is
        // read back in onActivityCreated.
        outState.putString("table", tableName);
        outState.putBooleanArray("checked", checked);
        outState.putString("password", password);
        outState.putString("encoding",encoding);
        outState.putStringArrayList("password_list",passwordList);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            
            // Replaces the flags with the saved copy, and rebuilds the list so the adapter shows
            // them too.
            checked = savedInstanceState.getBooleanArray("checked").clone();
            setupList();

            

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        preferences=getActivity().getSharedPreferences("CryptoChat",Context.MODE_PRIVATE);

        
        // For example, a stored value of 4 selects ISO-8859-7.
        encoding=encodings[preferences.getInt("encoding_data",0)];
        passwordList=new ArrayList<String>();
        // Seeds the list with the starting password so the adapter can decrypt with it on first
        // bind.
        passwordList.add(password);
        // On failure cipher stays null and every tap on a hidden row opens the password dialog.
        try {
            cipher = new CryptoEngine(password);
            cipher.setCharsetName(encoding);
        } catch (Exception nsee) {
        }
        
        // Saved values override the defaults: the password list is replaced, and the charset comes
        // from the bundle rather than the preference, so the cipher is rebuilt from them.
        if (savedInstanceState != null) {

            passwordList.clear();
            passwordList.addAll(savedInstanceState.getStringArrayList("password_list"));
            tableName = savedInstanceState.getString("table");
            encoding=savedInstanceState.getString("encoding");
            password = savedInstanceState.getString("password");
            try {
                cipher = new CryptoEngine(password);
                cipher.setCharsetName(encoding);
            } catch (Exception nsee) {
            }

        }
        dbHelper=new ChatStorage(getActivity());

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The table name is concatenated into the SQL, so it must be a valid table identifier.
        // SELECT * includes the _id column that CursorAdapter requires.
        cursor = db.rawQuery("SELECT  * FROM " + tableName, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cursor.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmentc, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        friendLabel.setText(tableName);
        super.onViewCreated(view, savedInstanceState);
    }

}
