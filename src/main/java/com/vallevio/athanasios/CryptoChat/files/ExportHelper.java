package com.vallevio.athanasios.CryptoChat.files;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.vallevio.athanasios.CryptoChat.FileBrowserFragment;
import com.vallevio.athanasios.CryptoChat.R;

import java.io.File;
import java.io.IOException;

/**
 * Exports the conversation database into the app's folder that the Files page shows, where the
 * user can reach it.
 */
public class ExportHelper {

    private AppCompatActivity activity;

    public ExportHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void export() {
        File database = activity.getDatabasePath("cryptochat_database.db");
        File target = new File(activity.getExternalFilesDir(null), activity.getString(R.string.app_name) + "/cryptochat_export.db");
        // Copied chunk by chunk through the same engine that backs the chats up
        CryptoEngine copier = new CryptoEngine();
        try {
            copier.open(database.getPath(), target.getPath());
            for (long offset = 0; offset < database.length(); offset += copier.getBufferSize())
                copier.copyChunk();
            copier.close();
        } catch (IOException e) {
            new WarningDialog(activity, activity.getString(R.string.export_failed), R.drawable.alert_128).show();
            return;
        }
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FileBrowserFragment)
                ((FileBrowserFragment) fragment).reloadFileList();
        }
        Toast.makeText(activity, activity.getString(R.string.export_done) + " " + target.getName(), Toast.LENGTH_SHORT).show();
    }
}
