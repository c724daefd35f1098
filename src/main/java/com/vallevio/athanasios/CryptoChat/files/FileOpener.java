/*
 * Opens a file in another app with an ACTION_VIEW intent. The MIME type comes from the file's
 * extension, and the data is a FileProvider content URI under the package name plus ".provider",
 * with read permission granted to the receiving app. A default handler is launched directly;
 * otherwise a chooser is shown.
 */
package com.vallevio.athanasios.CryptoChat.files;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.vallevio.athanasios.CryptoChat.R;

import java.io.File;

public class FileOpener {

    private Activity activity;


    public FileOpener(Activity activity) {
        this.activity = activity;

        String appFilesDirPath = this.activity.getExternalFilesDir(null).getPath();
        File folder = new File(appFilesDirPath + "/" + activity.getString(R.string.app_name));

    }

    public void openFile(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Takes the text after the last '.', lowercased, so "Photo.JPG" gives "jpg". A name
            // with no dot uses the whole name, and an unknown extension gives a null type.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase());
            // The file must lie under a path the provider declares, or getUriForFile throws
            // IllegalArgumentException, which the catch below does not handle.
            Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);

            intent.setDataAndType(uri, mime);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // When no default handler resolves, the chooser is started instead; if that also finds
            // no activity, the exception is swallowed and nothing is shown.
            if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                activity.startActivity(intent);
            } else {
                Intent i = Intent.createChooser(intent, activity.getString(R.string.fragment_a2_chooser));
                activity.startActivity(i);
            }

        } catch (ActivityNotFoundException exp) {
        }
    }
}
