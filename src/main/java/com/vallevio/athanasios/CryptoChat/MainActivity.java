/*
 * Hosts a three-page pager (text encryption, file browser, chat list) and serves as the
 * CryptoStorage those pages call back into. It holds the shared state: a CryptoEngine built from
 * the current password and charset, an outbox of text messages and file Uris, and chat names read
 * from ChatStorage tables. At a fresh start the password comes either from stored preferences or
 * from an input dialog. The settings, outbox, delete and chat-dialog activities report back
 * through onActivityResult under request codes 4, 6, 3 and 7, which update that state. The
 * engine's charset changes as pager pages are created, and restoreTextCharset resets it.
 */
package com.vallevio.athanasios.CryptoChat;

import androidx.fragment.app.FragmentPagerAdapter;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.vallevio.athanasios.CryptoChat.actionbar.CustomActionBar;
import com.vallevio.athanasios.CryptoChat.dialog.ErrorDialog;
import com.vallevio.athanasios.CryptoChat.dialog.ErrorMessageDialog;
import com.vallevio.athanasios.CryptoChat.dialog.InputDialog;
import com.vallevio.athanasios.CryptoChat.dialog.StoragePathDialog;
import com.vallevio.athanasios.CryptoChat.files.AdManager;
import com.vallevio.athanasios.CryptoChat.files.ExportHelper;
import com.vallevio.athanasios.CryptoChat.files.FileBrowser;
import com.vallevio.athanasios.CryptoChat.files.ToolsHelper;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements CryptoStorage {
    /**
     * Outbox texts. addTextToOutbox keeps them free of duplicates, showOutboxCount counts them,
     * and they are saved to instance state under "texts".
     */
    private ArrayList<String> messages;
    /**
     * Outbox files as file Uris. A Uri already in the list is rejected, and the list is saved
     * under "files".
     */
    private ArrayList<Uri> fileUris;
    /**
     * Chat names mirror the table names from chatStore. They are sent to DialogActivity1 and
     * refilled by reloadChats.
     */
    private ArrayList<String> chatNames;
    private ChatStorage chatStore;
    private boolean bluetoothSupported;
    /**
     * Indexed by the "encoding_data" preference. This array and languageFlags both have eight
     * entries, and one index (encodingIndex) picks from both. An index past 7 throws, and onCreate
     * swallows the exception, leaving encodingName unset.
     */
    private final String[] encodingNames = {"ISO-8859-1", "GB18030", "ISO-8859-5", "ISO-8859-1", "ISO-8859-7", "ISO-8859-1", "ISO-8859-15", "ISO-8859-1"};
    private String encodingName;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private int encodingIndex;
    /**
     * Each error path creates a fresh player that releases itself through its completion listener.
     */
    private MediaPlayer errorPlayer;

    private FileBrowser warningChecker;
    private StoragePathDialog warningDialog;
    private ToolsHelper toolsHelper;
    private ExportHelper exportHelper;
    private AdManager adManager;

    private CustomActionBar tabController;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private CryptoEngine cryptoEngine;
    /**
     * Empty until set. Written to the "stored_password" preference by setPassword and to the
     * instance-state bundle by onSaveInstanceState.
     */
    private String password;
    /**
     * Re-read from preferences on every onResume. onDestroy uses it to decide whether the stored
     * password is wiped.
     */
    private boolean storePassword;
    private FrameLayout rootLayout;
    private String wrongPasswordMessage, passwordSavedPrefix, restoreErrorMessage, emptyMessageError, encryptionMessage;

    /**
     * Holds whichever page fragment getItem created last.
     */
    private Fragment currentFragment;
    private File appDirectory;
    private FragmentManager fragmentManager;

    /**
     * Formats the current time in the default locale's date-time style. saveToChat uses it to
     * stamp new messages.
     */
    private String currentDateTime() {
        Date currentTime = new Date();
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        return dateFormat.format(currentTime);
    }


    /**
     * Passes the current password to the dialog as its hint, with the encryption explanation as
     * the message. show() returns at once, without waiting for input.
     */
    private void showPasswordDialog () {
        InputDialog passwordDialog = InputDialog.newInstance();
        passwordDialog.setActivity(this);
        passwordDialog.setHintAndMessage(password, encryptionMessage);
        passwordDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Parallel to encodingNames. For example, index 4 yields R.drawable.greek together with
     * "ISO-8859-7".
     */
    private int[] languageFlags = {R.drawable.english ,R.drawable.chinese, R.drawable.russian, R.drawable.spanish, R.drawable.greek, R.drawable.italian, R.drawable.french, R.drawable.german};

    @Override
    public void addChat(String chatName) {
        // Creates the table first, so that the reload below lists the new chat.
        chatStore.createTable(chatName);
        reloadChats();
    }

    @Override
    public void reloadChats() {
        // The list is refilled in place rather than replaced. Any holder of the list from
        // getChatNames therefore sees the new names.
        chatNames.clear();
        chatNames.addAll(chatStore.listTables());
        ConversationListFragment conversationList = null;
        // The loop keeps the last ConversationListFragment found. If page 2 was never created,
        // only chatNames is updated.
        for (Fragment frag : fragmentManager.getFragments()) {
            if (frag instanceof ConversationListFragment)
                conversationList = (ConversationListFragment)frag;
        }
        if (conversationList !=  null) {
            conversationList.reloadChats();
            conversationList.refreshAdapter();
        }

    }

    @Override
    public ArrayList<String> getChatNames() {
        return chatNames;
    }

    @Override
    public boolean chatExists(String chatName) {
        boolean exists = false;
        for (String name : chatNames) {
            // The comparison ignores case by lowering both sides, so "Work" matches an existing
            // "work". The scan stops at the first match.
            if (name.toLowerCase().contentEquals(chatName.toLowerCase())) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    @Override
    public void saveToChat(String text, boolean fromMe) {
        // Empty text shows the error dialog and sound. Whitespace-only text such as "  " passes
        // this check but fails the trim check below, so nothing happens at all.
        if (! text.isEmpty()) {
            if (! text.trim().isEmpty()) {
                // Non-blank text is wrapped in an EncryptionRecord with a timestamp and a fromMe
                // flag. It is handed, with all chat names, to DialogActivity1, whose result
                // returns under request code 7.
                Intent intent = new Intent(this, DialogActivity1.class);
                intent.putStringArrayListExtra("chatname", chatNames);
                EncryptionRecord message = new EncryptionRecord();
                message.setFromMe(fromMe);
                message.setText(text);
                message.setDate(currentDateTime());
                intent.putExtra("message", message);
                startActivityForResult(intent, 7);
            }
        }
        else
        {
            ErrorMessageDialog errorDialog = ErrorMessageDialog.create();
            errorDialog.setMessage(emptyMessageError);
            errorDialog.show(getSupportFragmentManager(), "");
            errorPlayer = MediaPlayer.create(this, R.raw.error);
            errorPlayer.setOnCompletionListener(MediaPlayer::release);
            errorPlayer.start();
        }
    }

    @Override
    public void setPassword(String newPassword) {
        try {
            // The engine is built first. If this constructor throws, the password, the preference
            // and the engine are all left as they were, and the catch block reports a wrong
            // password.
            cryptoEngine = new CryptoEngine(newPassword);
            cryptoEngine.setCharsetName(encodingName);
            password = newPassword;
            // commit() writes synchronously. The password is stored whatever storePassword says,
            // and onDestroy clears it again when storing is off.
            preferences.edit().putString("stored_password", password).commit();
            Snackbar.make(rootLayout, passwordSavedPrefix + " " + newPassword, Snackbar.LENGTH_SHORT).show();
            FileBrowserFragment browser = null;
            for (Fragment frag : fragmentManager.getFragments()) {
                if (frag instanceof FileBrowserFragment)
                    browser = (FileBrowserFragment)frag;
            }
            // Lets the file page pick up the engine just built.
            if (browser != null)
                browser.openCipher();
        } catch (Exception e) {
            ErrorDialog codeErrorDialog = ErrorDialog.create();
            codeErrorDialog.setMessage(wrongPasswordMessage);
            codeErrorDialog.show(getSupportFragmentManager(), "");
            errorPlayer = MediaPlayer.create(this, R.raw.error);
            errorPlayer.setOnCompletionListener(MediaPlayer::release);
            errorPlayer.start();
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only for a page whose fragment does not yet exist.
     * Because the offscreen limit is 2, all three pages are created early. The charset left on the
     * engine therefore follows the page created last, not the page on screen.
     */
    class PagerAdapter extends FragmentPagerAdapter {
        CryptoStorage host;

        public PagerAdapter(FragmentManager fragmentManager, CryptoStorage mainActivity) {
            super(fragmentManager);
            host = mainActivity;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                currentFragment = new EncryptFragment();
                // The text page uses the charset chosen in settings.
                if (cryptoEngine != null)
                    cryptoEngine.setCharsetName(encodingName);
            }
            else if (position == 1) {
                // The file page switches the shared engine to UTF-16. restoreTextCharset switches
                // it back for text work.
                currentFragment = new FileBrowserFragment();
                if (cryptoEngine != null)
                    cryptoEngine.setCharsetName("UTF-16");
            }
            else if (position == 2) {
                currentFragment = new ConversationListFragment();
            }

            return currentFragment;
        }

        @Override
        public int getCount() {
            // Three pages, matching the titles set in onPageSelected.
            return 3;
        }
    }

    @Override
    public File[] listFiles() {
        // File.listFiles returns null when the directory does not exist or cannot be read.
        return appDirectory.listFiles();
    }

    @Override
    public void showOutboxCount() {
        // Texts and files are counted together, so 2 texts plus 1 file shows 3.
        int attachments = messages.size() + fileUris.size();
        tabController.showMessages(attachments);
    }

    @Override
    public File getStorageDir() {
        return  appDirectory;
    }


    @Override
    public boolean addTextToOutbox(String text) {
        // Exact string equality, so adding "hi" a second time returns false and leaves the list
        // unchanged.
        if (messages.contains(text))
            return false;
        else
            messages.add(text);
        return true;
    }

    @Override
    public boolean addFileToOutbox(String filePath) {
        // The same path always produces an equal file Uri, so re-adding a file is rejected.
        Uri documentUri = Uri.fromFile(new File(filePath));
        if (! fileUris.contains(documentUri)) {
                fileUris.add(documentUri);
            return true;
        }
        else
            return false;
    }

    @Override
    public ChatStorage openSession() {
        // Created lazily if needed. onCreate normally creates it already.
        if (chatStore == null)
            chatStore = new ChatStorage(this);
        return chatStore;
    }

    @Override
    public void restoreTextCharset() {
        if (cryptoEngine != null)
            cryptoEngine.setCharsetName(encodingName);
    }

    @Override
    public String getCharsetName() {
        return encodingName;
    }

    @Override
    public int getLanguageFlag() {
        // Throws if encodingIndex is outside 0..7.
        return languageFlags[encodingIndex];
    }

    @Override
    public void openDeleteActivity() {
        // The result arrives under request code 3 with the updated chat list.
        startActivityForResult(new Intent(this, DeleteActivity.class), 3);
    }

    @Override
    public void openOutbox() {
        // Sends both outbox lists and the charset to MessageActivity. Its request-code-6 result
        // replaces both lists wholesale.
        Intent messageManager = new Intent(getApplicationContext(), MessageActivity.class);
        messageManager.putExtra("messages_list", messages);
        messageManager.putExtra("uri_list", fileUris);
        messageManager.putExtra("encoding_data", encodingName);
        startActivityForResult(messageManager, 6);
    }

    @Override
    public CryptoEngine getCryptoEngine() {
        return cryptoEngine;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // receiving data from messages/sending/files

        if (requestCode == 1 && resultCode == RESULT_OK) {  // message has been sent
            Snackbar.make(rootLayout, "Message sent", Snackbar.LENGTH_SHORT).show();
        }

        // get chat friends modifications from delete activity

        else if (requestCode == 3) { // delete activity result
            // chatNames is replaced by the list DeleteActivity returns, rather than refilled. The
            // conversation page is then refreshed if it exists.
            if (resultCode == RESULT_OK && data != null) {
                chatNames.clear();
                chatNames = data.getStringArrayListExtra("chat");
                ConversationListFragment conversationList = null;
                for (Fragment frag : fragmentManager.getFragments()) {
                    if (frag instanceof ConversationListFragment)
                        conversationList = (ConversationListFragment)frag;
                }
                if (conversationList != null) {
                    conversationList.reloadChats();
                    conversationList.refreshAdapter();
                }
            }

        }

        // encoding change

        else if (requestCode == 4) { // settings
            if (resultCode == RESULT_OK) {
                try {
                    // After settings close, the encoding is re-read and the engine rebuilt with
                    // the current password. Any exception is ignored, and the previous engine
                    // stays in place.
                    encodingIndex = preferences.getInt("encoding_data", 0);
                    encodingName = encodingNames[preferences.getInt("encoding_data", 0)];
                    cryptoEngine = new CryptoEngine(password);
                    cryptoEngine.setCharsetName(encodingName);
                } catch (Exception e) {
                }
            }
        }
        else if (requestCode == 6) {
         if (resultCode == RESULT_OK) {
             // Both lists are replaced by the versions MessageActivity edited, and the tab badge
             // is updated.
             messages = data.getStringArrayListExtra("messages_list");
             fileUris = data.getParcelableArrayListExtra("uri_list");
             showOutboxCount();
         }
        }
        else if (requestCode == 7) { // DIALOG RESULTS
            if (resultCode == RESULT_OK) {
                // DialogActivity1 returns the name of the chat it saved to, which is shown in a
                // snackbar.
                String chatName = data.getStringExtra("added_chat");
                Snackbar.make(rootLayout, chatName, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabController = new CustomActionBar(this);
        tabController.setTitle("Text");
        tabController.showActionBar();

        rootLayout = (FrameLayout)findViewById(R.id.frame0);
        // The pager layout is inflated and added over the activity layout at full width and
        // height.
        View mainView = getLayoutInflater().inflate(R.layout.ontop_main, rootLayout, false);
        ViewGroup.LayoutParams mainParameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(mainView, mainParameters);
        toolsHelper = new ToolsHelper(this);
        toolsHelper.checkPermissions();
        adManager = new AdManager(this);
        adsContainer = (LinearLayout)findViewById(R.id.linear_ads);

        exportHelper = new ExportHelper(this);


        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no default adapter reports false. The flag is passed on to
        // SettingsActivity.
        bluetoothSupported = (btAdapter != null);

        messages = new ArrayList<String>();
        fileUris = new ArrayList<Uri>();
        chatNames = new ArrayList<String>();

        // The chat list starts from the tables already in storage.
        chatStore = new ChatStorage(this);

        chatNames.addAll(chatStore.listTables());

        viewPager = (ViewPager)mainView.findViewById(R.id.pager);
        // Keeps all three pages alive, so the getFragments lookups in reloadChats, setPassword and
        // onActivityResult can find them once created.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                // Titles follow the page order used in PagerAdapter.getItem.
                if (position == 0)
                    tabController.setTitle("Text");
                else if (position == 1)
                    tabController.setTitle("Files");
                else if (position == 2)
                    tabController.setTitle("Database");
            }
        });
        fragmentManager = getSupportFragmentManager();
        pagerAdapter = new PagerAdapter (fragmentManager, this);
        viewPager.setAdapter(pagerAdapter);
        // Preferences must be loaded before the encoding, password and warning reads below.
        preferences = getSharedPreferences("CryptoChat", MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        try {
            // Both fields come from the same "encoding_data" key, which defaults to 0. An
            // out-of-range value throws at the array read and is silently ignored.
            encodingIndex = preferences.getInt("encoding_data", 0);
            encodingName = encodingNames[preferences.getInt("encoding_data", 0)];
            storePassword = preferences.getBoolean("store_password", false);
        } catch (Exception e) {}

        // app_name defined in strings
        try {
            // The app folder sits under the app-specific external files directory and is named by
            // the app_name string. mkdir creates one level only, and any failure is swallowed.
            String extDir = getExternalFilesDir(null).getPath();
            appDirectory = new File(extDir + "/" +getString(R.string.app_name));
            if (! appDirectory.exists())
                appDirectory.mkdir();
        } catch (Exception e) {}


        getResources().getString(R.string.main_act_msg1);
        getResources().getString(R.string.main_act_msg2);
        passwordSavedPrefix = getResources().getString(R.string.main_act_msg3);
        wrongPasswordMessage = getResources().getString(R.string.main_act_msg4);
        encryptionMessage = getResources().getString(R.string.main_act_msg5);
        getResources().getString(R.string.main_act_msg6);
        getResources().getString(R.string.main_act_msg7);
        restoreErrorMessage = getResources().getString(R.string.main_act_msg8);
        getResources().getString(R.string.send_via);
        emptyMessageError = getResources().getString(R.string.main_act_msg9);
        getResources().getString(R.string.main_act_msg10);
        getResources().getString(R.string.main_act_msg11);
        getResources().getString(R.string.main_act_msg12);
        getResources().getString(R.string.main_act_msg13);

        // Defaults to empty, so the fresh-start path below always hands the engine a non-null
        // string.
        password = "";

        // On recreation, the password and outbox lists come from the bundle, while the encoding
        // still comes from preferences. Non-empty saved lists replace the empty ones created
        // above.
        if (savedInstanceState != null) {
            try {
                password = savedInstanceState.getString("the_password");
                cryptoEngine = new CryptoEngine(password);
                cryptoEngine.setCharsetName(encodingName);
                ArrayList<Uri> files = savedInstanceState.getParcelableArrayList("files");
                if (files != null && files.size() > 0) {
                    fileUris.clear();
                    fileUris.addAll(files);
                }
                ArrayList<String> textMessages = savedInstanceState.getStringArrayList("texts");
                if (textMessages != null && textMessages.size() > 0) {
                    messages.clear();
                    messages.addAll(textMessages);
                }

            } catch (Exception e) {
                ErrorDialog bundleErrorDialog = ErrorDialog.create();
                bundleErrorDialog.setMessage(restoreErrorMessage);
                bundleErrorDialog.show(getSupportFragmentManager(), "");

                errorPlayer = MediaPlayer.create(this, R.raw.error);
                errorPlayer.setOnCompletionListener(MediaPlayer::release);
                errorPlayer.start();
            }
        } else {
            // When storing is on, the saved password is used. Otherwise the dialog is shown, and
            // because it does not block, the engine below is built from whatever password is held
            // at that moment.
            if (storePassword)
                password = preferences.getString("stored_password", "");
            else
                showPasswordDialog();

            try {
                cryptoEngine = new CryptoEngine(password);
                cryptoEngine.setCharsetName(encodingName);
            } catch (Exception e) {
                ErrorDialog codeErrorDialog = ErrorDialog.create();
                codeErrorDialog.setMessage(wrongPasswordMessage);
                codeErrorDialog.show(getSupportFragmentManager(), "");
                errorPlayer = MediaPlayer.create(this, R.raw.error);
                errorPlayer.setOnCompletionListener(MediaPlayer::release);
                errorPlayer.start();
            }
        }

        try {
            // The storage-path dialog appears only when a DCIM app folder exists and the
            // "warning1" preference, which defaults to true, is still set. Exceptions here are
            // ignored.
            warningChecker = new FileBrowser(cryptoEngine);
            boolean showWarning = preferences.getBoolean("warning1", true);
            if (warningChecker.dcimAppExists(MainActivity.this) && showWarning) {
                warningDialog = StoragePathDialog.newInstance();
                warningDialog.loadStoragePaths(warningChecker, MainActivity.this);
                warningDialog.show(getSupportFragmentManager(), "");
            }
        } catch (Exception e) {

        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The stored password is wiped unless storing is enabled or the activity is only being
        // recreated for a configuration change. In the recreation case the bundle carries the
        // password instead.
        if (! storePassword && ! isChangingConfigurations())
            preferencesEditor.putString("stored_password", "").commit();
    }



    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume below the ad limit adds the ad view once, and adsLoadedFlag stops it
        // being added again. Once the limit is reached, an attached view is removed and the
        // manager destroyed.
        if (! adsLoadedFlag && ! adManager.isLimitReached()) {
            if( adManager.maybeShowAd()) {
                adsContainer.addView(adManager.getAdView());
                adsLoadedFlag = true;
            }
        }
        else if (adManager.isLimitReached() && adsContainer.getChildCount() > 0) {
            adsContainer.removeView(adManager.getAdView());
            adManager.destroy();

        }
        // The password is re-read on every resume. The engine is rebuilt only when storing is
        // enabled, and a failure shows the wrong-password dialog.
        storePassword = preferences.getBoolean("store_password", false);
        password = preferences.getString("stored_password", "");
        if (storePassword) {
            try {
                cryptoEngine = new CryptoEngine(password);
                cryptoEngine.setCharsetName(encodingName);
            } catch (Exception e) {
                ErrorDialog codeErrorDialog = ErrorDialog.create();
                codeErrorDialog.setMessage(wrongPasswordMessage);
                codeErrorDialog.show(getSupportFragmentManager(), "");
                errorPlayer = MediaPlayer.create(this, R.raw.error);
                errorPlayer.setOnCompletionListener(MediaPlayer::release);
                errorPlayer.start();
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saving the password in the bundle lets onCreate rebuild the engine without asking again.
        outState.putString("the_password", password);
        outState.putString("the_encoding", encodingName);
        outState.putInt("the_pic", encodingIndex);
        outState.putParcelableArrayList("files", fileUris);
        outState.putStringArrayList("texts", messages);
    }

    // MAIN MENU

    public void showPopup(View v) {
        // The popup menu comes from menu_main and anchors to the tapped view.
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_main, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final int selection = item.getItemId();
                // The first item reopens the password dialog. Settings returns under request code
                // 4, Help expects no result, and the last item runs the export. Every click is
                // reported as handled.
                if (selection == R.id.action_settings) {
                     showPasswordDialog();
                }
                else if (selection == R.id.action_settings2) {
                    Intent preferencesIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                    preferencesIntent.putExtra("supports_bluetooth",bluetoothSupported);
                    startActivityForResult(preferencesIntent, 4);
                }
                else if (selection == R.id.action_settings3) {
                    Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
                    startActivity(helpIntent);
                }
                else if (selection == R.id.action_settings5) {
                    exportHelper.export();
                }

                return true;
            }
        });

        popup.show();
    }

    /**
     * Container for the ad view, looked up in onCreate and filled in onResume.
     */
    private LinearLayout adsContainer;
    /**
     * Set once an ad view has been added, so onResume never adds a second one.
     */
    private boolean adsLoadedFlag;

}
