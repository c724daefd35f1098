/*
 * Browses the device's external storage folder by folder, using a FileBrowser built on a
 * CryptoEngine that marks entries as encrypted or not. On first start the password and character
 * encoding come from the intent. After recreation they come from the saved state, together with
 * the folder being shown. Each showDirectory call reloads the FileBrowser for one folder and puts
 * a new FileItemAdapter over its entries. Tapping a folder descends into it, tapping a file opens
 * a FileChooserDialog, and back climbs to the parent until the root is reached.
 */
package com.vallevio.athanasios.CryptoChat;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.vallevio.athanasios.CryptoChat.dialog.FileChooserDialog;
import com.vallevio.athanasios.CryptoChat.files.FileBrowser;

import java.io.File;
import java.util.List;

public class FileActivity extends FragmentActivity {

    private ListView listView;
    /**
     * Folder being shown; every navigation step assigns it before calling showDirectory, and
     * onSaveInstanceState saves its path.
     */
    private File currentDir;
    private String rootPath;
    private String password;
    private String encoding;
    private FileBrowser fileBrowser;
    private CryptoEngine crypto;
    private FileItemAdapter fileAdapter;
    private int folderColor;
    private int fileColor;
    /**
     * Binds FileBrowser entries to rows of the given layout: icon, name, size and date, with the
     * name coloured by the entry's encrypted flag.
     */
    private class FileItemAdapter extends ArrayAdapter<FileBrowser.FileEntry> {

        private Context context;
        private int rowLayout;
        private List<FileBrowser.FileEntry> items;

        public FileItemAdapter(Context context, int rowLayoutId, List<FileBrowser.FileEntry> objects) {

            super(context, rowLayoutId, objects);

            this.context   = context;
            this.rowLayout = rowLayoutId;
            this.items     = objects;
        }

        @Override
        public FileBrowser.FileEntry getItem(int i) {
            return items.get(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is refilled in place; a new row is inflated only when convertView is
            // missing.
            View row = convertView;
            if (row == null) {

                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(this.rowLayout, null);
            }

            FileBrowser.FileEntry fileEntry = items.get(position);
            if (fileEntry != null) {

                TextView tt1  = (TextView) row.findViewById(R.id.fb_TextView01);
                TextView tt2  = (TextView) row.findViewById(R.id.fb_TextView02);
                TextView tt3  = (TextView) row.findViewById(R.id.fb_TextViewDate);
                ImageView iv1 = (ImageView) row.findViewById(R.id.fb_fd_Icon1);

                iv1.setImageResource(fileEntry.getIconRes());

                if (tt1 != null)  {
                    tt1.setText(fileEntry.getName());
                }

                if(tt2 != null) {
                    tt2.setText(fileEntry.getSizeText());
                }

                if(tt3 != null) {
                    tt3.setText(fileEntry.getDateText());
                }

                // Encrypted entries get fileColor, the gold resource; all others get folderColor.
                tt1.setTextColor(fileEntry.isEncrypted() ? fileColor : folderColor);
            }

            return row;
        }
    }

    /**
     * Builds a fresh adapter from the entries FileBrowser has just loaded, passing the external
     * root along with the folder.
     */
    private void showDirectory(File file) {

        // Access given directory
        fileBrowser.loadDirectory(file, fileBrowser.getExternalRoot());

        // Load the file browser and create adapter
        fileAdapter = new FileItemAdapter(this, R.layout.file_browser_row, fileBrowser.getItems());

        // Set handler
        listView.setAdapter(fileAdapter);
    }

    /**
     * The dialog receives this activity and the tapped entry before it is shown.
     */
    private void openFileDialog(FileBrowser.FileEntry fileEntry) {

        // Open file
        FileChooserDialog entry = FileChooserDialog.newInstance();
        entry.setActivity(this);
        entry.setFile(fileEntry);
        entry.show(getSupportFragmentManager(), "");
    }


    /**
     * Compares full path strings, so the climb stops exactly at rootPath. With root /storage/x,
     * back from /storage/x/a/b shows /storage/x/a, and back at /storage/x closes the activity.
     */
    @Override
    public void onBackPressed() {

        // Go up one level unless at the root
        if (!this.currentDir.getPath().contentEquals(rootPath)) {

            this.currentDir = new File(this.currentDir.getParent());
            this.showDirectory(this.currentDir);
        } else {

            finish();
        }
    }

    // --------------------------------------------------------------------------------------------
    // Callbacks
    // --------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        setContentView(R.layout.activity_file_chooser);

        // Get the list
        listView = (ListView) findViewById(R.id.filechooser_listView);

        // Get parameters
        if (bundle == null) {

            // Get params
            this.encoding = getIntent().getExtras().getString("encoding");
            this.password = getIntent().getExtras().getString("password");

        } else {

            // Get the contents of the bundle
            this.encoding = bundle.getString("encoding");
            this.password = bundle.getString("password");
            // currentDir is restored only from saved state; on a first start it stays null and is
            // set to the root below.
            String current = bundle.getString("current");
            this.currentDir = new File(current);
        }

        // Create crypto engine
        try {

            // Create the crypto engine
            crypto = new CryptoEngine(this.password);

            // Set the character encoding
            crypto.setCharsetName(this.encoding);

            // Create the file browser
            this.fileBrowser = new FileBrowser(crypto);
            // onBackPressed uses this root, taken from the same FileBrowser that lists the
            // folders, so both agree on where the tree stops.
            rootPath = fileBrowser.getExternalRoot();

        } catch (Exception e) {

            // Quit activity
            finish();
            return;
        }

        // Start at the root
        if (currentDir == null) {
            // Without a restored folder, browsing starts at the external root.
            currentDir = new File(this.fileBrowser.getExternalRoot());
        }

        // Display contents
        this.showDirectory(currentDir);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,long id) {

                // Get fileEntry
                FileBrowser.FileEntry fileEntry = fileAdapter.getItem(position);

                // The entry is read from fileAdapter, which showDirectory replaces on every move,
                // so the position refers to the list currently shown.
                if (fileEntry.isDirectory()) {

                    // Go to directory
                    currentDir = new File(fileEntry.getPath());
                    showDirectory(currentDir);

                } else {

                    // Open file
                    openFileDialog(fileEntry);
                }
            }
        });

        // Text colors for plain and encrypted files
        this.folderColor = Color.parseColor("#eeeeee");
        // Rows are built on the list's layout pass after onCreate returns, so both colours are set
        // before any row reads them.
        this.fileColor   = ContextCompat.getColor(this, R.color.color_gold);
    }

    /**
     * Saving the password, encoding and folder path lets onCreate rebuild the engine and reopen
     * the same folder after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save password and encoding
        outState.putString("password", this.password);
        outState.putString("encoding", this.encoding);
        outState.putString("current", this.currentDir.getPath());
    }

} // FileActivity
