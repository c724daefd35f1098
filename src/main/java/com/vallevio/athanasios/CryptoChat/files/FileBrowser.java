/*
 * Lists a folder as sorted FileEntry rows for display, and copies a single file or a whole folder
 * tree on a background thread with progress shown in a ProgressDialog. loadDirectory fills
 * directoryItems, which getItems, getItemNames and getItemFiles then read. attach and setListener
 * must be called before copyFile or copyFolder, because the copiers show the dialog through the
 * activity and report to the listener. Each copier deletes the source when it finishes uncancelled
 * and the partial destination on error, so both act as moves. reset() stops whichever copy is
 * running.
 */
package com.vallevio.athanasios.CryptoChat.files;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vallevio.athanasios.CryptoChat.ConnectionListener;
import com.vallevio.athanasios.CryptoChat.CryptoEngine;
import com.vallevio.athanasios.CryptoChat.R;
import com.vallevio.athanasios.CryptoChat.Resettable;
import com.vallevio.athanasios.CryptoChat.dialog.ProgressDialog;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FileBrowser implements Resettable {

    /**
     * The result of the last listFiles call in loadDirectory.
     */
    private File[] files;
    private FragmentActivity activity;
    private String currentPath;
    private ProgressDialog progressDialog;
    private File folder;
    private FolderStats stats;

    private FileCopier fileCopier;
    private FolderCopier folderCopier;

    /**
     * A different class from the cryptoEngine field below, despite the shared simple name; it is
     * used only for getFileIcon in loadDirectory.
     */
    private com.vallevio.athanasios.CryptoChat.files.CryptoEngine iconResolver;

    private List<FileEntry> directoryItems;
    private List<FileEntry> fileItems;

    // State Variables
    private long totalSize = 0;
    /**
     * Running totals that measure adds to across its recursion; computeStats zeroes them before
     * each walk.
     */
    private int fileCount = 0;
    /**
     * Number of files FolderCopier has finished, shown as the progress count; FolderCopier.setup
     * zeroes it.
     */
    private int copiedCount = 0;
    /**
     * Shared by both copiers; each copier's setup nulls them, and each onError closes whatever
     * they hold.
     */
    private FileInputStream inputStream;
    private FileOutputStream outputStream;
    /**
     * Gets showOperationResult(success, second flag), where the second argument is true from
     * FolderCopier and false from FileCopier.
     */
    private ConnectionListener listener;
    /**
     * The parent-package engine; its isEncryptedFile decides which files are marked encrypted.
     */
    private CryptoEngine cryptoEngine;

    public FileBrowser(CryptoEngine cryptoEngine) {
        this.cryptoEngine = cryptoEngine;
        this.iconResolver = new com.vallevio.athanasios.CryptoChat.files.CryptoEngine();
        this.directoryItems = new ArrayList<>();
        this.fileItems = new ArrayList<>();

        this.fileCopier = new FileCopier();
        this.folderCopier = new FolderCopier();
        this.stats = new FolderStats();
    }

    /**
     * Divides the byte length by 1000000 and prints four decimals with an English locale, so the
     * decimal point is always '.'. For example, 2500000 bytes gives "2.5000 MB".
     */
    private String formatSize(File file) {
        float sizeMB = file.length();
        sizeMB /= 1000000;

        String formatedFloat = String.format(Locale.ENGLISH, "%.4f", sizeMB);

        return formatedFloat + " MB";
    }

    /**
     * For a plain file it writes 1 and the file's length straight into stats without touching the
     * running totals. For a folder it adds each child file to fileCount and totalSize and recurses
     * into subfolders, which share those fields. Each level copies the running totals into stats,
     * so the outermost call leaves the full tree's figures. For example, a.txt of 10 bytes plus
     * sub/b.txt of 5 bytes gives 2 files and 15 bytes. Empty folders add nothing.
     */
    private void measure(File file) {
        // If given a file, return to caller
        if (!file.isDirectory()) {
            stats.fileCount = 1;
            stats.totalBytes = file.length();
            return;
        }

        // else, sum recursively the children; an unreadable folder lists none (null)
        File[] children = file.listFiles();

        for (int i = 0; children != null && i < children.length; i++) {
            if (!children[i].isDirectory()) {
                totalSize += children[i].length();
                fileCount++;

            } else {
                measure(children[i]);
            }
        }
        stats.fileCount = fileCount;
        stats.totalBytes = totalSize;
        return;
    }

    /**
     * Only builds the path (public DCIM folder plus the app name); nothing is created on disk.
     */
    public String getDcimAppPath(Activity activity) {
        String dcimAppPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/" + activity.getString(R.string.app_name);

        Log.v("OldPath", "Path: " + dcimAppPath);

        return dcimAppPath;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * The zeroing is needed because measure adds to these fields; without it, a second call would
     * add onto the previous totals.
     */
    public void computeStats(File file) {
        fileCount = 0;
        totalSize = 0;
        measure(file);
    }

    /**
     * attach registers this object with the dialog as its Resettable. Setting both flags makes the
     * running copy loop stop at its next check, and the copy then ends through onError, which
     * deletes the partial destination.
     */
    @Override
    public void reset() {
        fileCopier.cancel();
        folderCopier.cancelled = true;
    }

    /**
     * currentPath is cleared and then always replaced, so each call returns and stores the
     * external storage root.
     */
    public String getExternalRoot() {
        currentPath = "";

        if (currentPath.contentEquals("")) {
            currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        return currentPath;
    }

    /**
     * Uses the app-specific external files folder plus an app-name subfolder, creating only that
     * last level with mkdir.
     */
    public String getAppFilesDir(Activity activity) {
        String appFilesDirPath = activity.getExternalFilesDir(null).getPath();
        folder = new File(appFilesDirPath + "/" + activity.getString(R.string.app_name));

        if (!folder.exists()) {
            folder.mkdir();
        }

        Log.v("SDFinder", "Path: " + folder);

        return folder.getPath();
    }

    public boolean dcimAppExists(Activity activity) {
        String dcimAppPath = getDcimAppPath(activity);

        if (new File(dcimAppPath).exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Depth-first: children are removed before their folder, because File.delete removes only
     * empty directories. Both copiers use it on the source after success and on the destination
     * after an error.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Rebuilds the list from scratch on each call. rootPath is compared case-insensitively with
     * dir's absolute path to decide whether ".." rows are added.
     */
    public void loadDirectory(File dir, String rootPath) {

        // Initialized each time i browse a folder
        this.files = dir.listFiles();

        // Cleaning old data from the containers
        this.directoryItems.clear();
        this.fileItems.clear();

        // Now sorting the files
        try {
            for (File file : this.files) {
                // The date and time are formatted with the default locale's format.
                Date lastModDate = new Date(file.lastModified());
                DateFormat formater = DateFormat.getDateTimeInstance();
                String dateModify = formater.format(lastModDate);

                // If it's a directory
                if (file.isDirectory()) {
                    // Counts only direct children, not the whole subtree.
                    File[] children = file.listFiles();
                    int itemCount = 0;
                    if (children != null) {
                        itemCount = children.length;
                    } else itemCount = 0;
                    String num_itemsStr = String.valueOf(itemCount);

                    // Only one gets the singular: "0 items", "1 item", "5 items".
                    if (itemCount == 1) {
                        num_itemsStr += " item";
                    } else num_itemsStr += " items";

                    int drawableRes = 0;

                    // Picking the icon by the directory name, or by whether it is empty
                    if (file.getName().contentEquals(Environment.DIRECTORY_MOVIES)) {
                        drawableRes = R.drawable.directory_video_icon;

                    } else if (file.getName().contentEquals(Environment.DIRECTORY_MUSIC)) {
                        drawableRes = R.drawable.directory_music_icon;

                    } else if (file.getName().contentEquals(Environment.DIRECTORY_PICTURES)) {
                        drawableRes = R.drawable.directory_picture_icon;

                    } else {
                        // itemCount is 0 for an unreadable folder, whose children is null.
                        if (itemCount > 0) {
                            drawableRes = R.drawable.directory_full_icon;
                        } else {
                            drawableRes = R.drawable.directory_empty_icon;
                        }
                    }

                    this.directoryItems.add(new FileEntry(file.getName(), num_itemsStr,
                            dateModify, file.getAbsolutePath(), drawableRes, false, file.isDirectory()));

                } else {
                    // Marking encrypted files
                    if (cryptoEngine.isEncryptedFile(file.getAbsolutePath())) {
                        this.fileItems.add(new FileEntry(file.getName(), formatSize(file),
                                dateModify, file.getAbsolutePath(), R.drawable.encrypted_file, true, file.isDirectory()));
                    } else {
                        this.fileItems.add(new FileEntry(file.getName(), formatSize(file),
                                dateModify, file.getAbsolutePath(), this.iconResolver.getFileIcon(file.getName()), false, file.isDirectory()));
                    }

                }

            }
        } catch (Exception e) {
        }

        // Also reached after an exception in the loop, with the rows added up to that point.
        // Folders and files are sorted separately and files appended after them, so folders always
        // come first; for example, folders "b" and "A" and file "a.txt" list as A, b, a.txt.
        Collections.sort(this.directoryItems);
        Collections.sort(this.fileItems);

        this.directoryItems.addAll(this.fileItems);

        // Checking if i had already been in the root directory and adding a "go back" button
        if (!dir.getAbsolutePath().equalsIgnoreCase(rootPath)) {

            // Adding two times, so i can press to go back if the list is too big
            this.directoryItems.add(0, new FileEntry("..", "Go Back", "", dir.getParent(), R.drawable.directory_up, false, dir.isDirectory()));

            // The size already includes the top ".." row. For example, 10 entries plus that row
            // make 11 and add a bottom row too, while 9 entries make 10 and do not. Each ".."
            // row's path is the parent folder.
            if (this.directoryItems.size() > 10) {
                this.directoryItems.add(new FileEntry("..", "Go Back", "", dir.getParent(), R.drawable.directory_up, false, dir.isDirectory()));
            }

        }
    }

    /**
     * Returns the list itself, not a copy; the next loadDirectory clears and refills it.
     */
    public List<FileEntry> getItems() {
        return this.directoryItems;
    }

    /**
     * Index-aligned with getItems, including any ".." rows.
     */
    public String[] getItemNames() {
        String[] names = new String[directoryItems.size()];

        for (int i = 0; i < directoryItems.size(); i++) {
            names[i] = directoryItems.get(i).getName();
        }
        return names;
    }

    public FolderStats getStats() {
        return stats;
    }

    /**
     * A ".." row maps to the parent folder, because its stored path is dir.getParent().
     */
    public File[] getItemFiles() {
        File[] files = new File[directoryItems.size()];

        for (int i = 0; i < directoryItems.size(); i++) {
            files[i] = new File(directoryItems.get(i).getPath());
        }
        return files;
    }

    /**
     * Makes a new dialog on each call; copyFile and copyFolder show it and post progress to it, so
     * this must run first.
     */
    public void attach(FragmentActivity activity) {
        this.activity = activity;

        this.progressDialog = ProgressDialog.newInstance();
        this.progressDialog.setResettable(this);
    }

    /**
     * Equal paths do nothing at all, with no dialog and no listener call. Otherwise, setup opens
     * both streams on the calling thread, prepare shows the dialog, and start runs the copy on the
     * copier's thread.
     */
    public void copyFile(String dst, String src) {

        if (!dst.contentEquals(src)) {
            this.fileCopier.setup(dst, src);
            this.fileCopier.prepare();
            this.fileCopier.start();
        }
    }

    /**
     * dst is the destination folder itself: it is created if absent, and the source's contents are
     * copied into it.
     */
    public void copyFolder(String dst, String src) {
        if (!dst.contentEquals(src)) {
            this.folderCopier.setup(dst, src);
            this.folderCopier.prepare();
            this.folderCopier.start();
        }
    }

    /**
     * Orders entries by lowercase name; comparing with an entry whose name is null throws. It holds
     * no reference to its browser, so a dialog can rebuild one from its saved name and path.
     */
    public static class FileEntry implements Comparable<FileEntry> {

        private String name;
        /**
         * Holds "x MB" for files, "n item(s)" for folders, or "Go Back" for ".." rows.
         */
        private String sizeText;
        private String dateText;
        /**
         * An absolute path, or the parent folder's path for ".." rows.
         */
        private String path;
        private int iconRes;
        private boolean encrypted;
        private boolean directory;

        public FileEntry(String name, String sizeText, String dateText, String path, int iconRes, boolean encrypted, boolean directory) {
            this.name = name;
            this.sizeText = sizeText;
            this.dateText = dateText;
            this.path = path;
            this.iconRes = iconRes;
            this.encrypted = encrypted;
            this.directory = directory;
        }

        /**
         * Case-insensitive, so "apple" sorts before "Banana". Names that differ only by case
         * compare equal, and Collections.sort, being stable, keeps them in listing order.
         */
        @Override
        public int compareTo(FileEntry o) {
            if (this.name != null) {
                return this.name.toLowerCase().compareTo(o.getName().toLowerCase());
            } else {
                throw new IllegalArgumentException();
            }
        }

        public String getSizeText() {
            return sizeText;
        }

        public String getDateText() {
            return dateText;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public boolean isDirectory() {
            return directory;
        }

        public boolean isEncrypted() {
            return encrypted;
        }

        /**
         * The only setter; renaming an entry after loadDirectory does not re-sort the list.
         */
        public void setName(String name) {
            this.name = name;
        }

    }

    /**
     * Copies a folder tree on its own single background thread. The sequence is setup, then
     * prepare, then start, and setup must run first because it sets totalFiles and the buffer.
     */
    private class FolderCopier {
        private String srcPath;
        /**
         * Moved one level deeper before each recursive call and trimmed back after it, so it
         * always names the folder that matches the source level being copied.
         */
        private String destPath;
        private volatile boolean cancelled;

        private byte[] buffer;
        private int bytesRead;
        /**
         * Bytes copied of the current file only; reset to 0 for each file.
         */
        private float copiedBytes;
        private long totalBytes;
        private int totalFiles;
        /**
         * Not reset between files, so progress is posted on every 100th chunk counted across the
         * whole copy.
         */
        private int chunkCount;
        private File srcFolder;
        // What onError may delete: the destination folder if this copy made it, else the file
        // being written, so files the destination already held stay.
        private File createdDir, partFile;

        /**
         * A single thread, so submitted copies run one at a time, in order.
         */
        private final Executor executor;
        /**
         * Bound to the main looper, so dialog updates posted from the copy thread run on the UI
         * thread.
         */
        private Handler handler;

        public FolderCopier() {
            this.executor = Executors.newSingleThreadExecutor();
            handler = new Handler(Looper.getMainLooper());
        }

        /**
         * A file child is streamed to destPath/name; a folder child is created under destPath and
         * copied recursively. Any exception calls onError, which sets cancelled, so the enclosing
         * levels stop at their next check.
         */
        private void copyRecursive(File src) {

            try {
                // Start scanning
                File[] children = src.listFiles();

                // Cancellation check
                for (int i = 0; i < children.length; i++) {
                    // Checked before each child and, in the read loop below, before each chunk, so
                    // a cancel takes effect within one 1024-byte read.
                    if (cancelled) {
                        break;
                    }

                    if (!children[i].isDirectory()) {
                        copiedBytes = 0;
                        totalBytes = children[i].length();

                        try {
                            inputStream = new FileInputStream(children[i].getAbsolutePath());
                            // partFile is set before the stream opens, so onError can delete this
                            // file when the destination folder already existed.
                            outputStream = new FileOutputStream(partFile = new File(destPath + "/" + children[i].getName()));

                        } catch (FileNotFoundException fnf) {
                            onError();
                        }

                        while (!cancelled) {
                            // read returns -1 at end of file, which ends the loop through the else
                            // branch.
                            bytesRead = inputStream.read(buffer);

                            if (bytesRead > 0) {
                                copiedBytes += bytesRead;
                                outputStream.write(buffer,
                                        0, bytesRead);

                                // Posts on chunk 0, 100, 200 and so on, about every 100 KiB. The
                                // runnable reads copiedBytes and totalBytes when the main thread
                                // runs it, not when it is posted.
                                if (chunkCount % 100 == 0) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            FileBrowser.this.progressDialog.setProgress(copiedBytes / totalBytes);
                                        }
                                    });
                                }

                                chunkCount++;
                            } else {
                                // Exit this block
                                break;
                            }

                        }

                        inputStream.close();
                        outputStream.close();
                        // Counted once the file's streams are closed.
                        copiedCount += 1;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                FileBrowser.this.progressDialog.setProgressCount(copiedCount, totalFiles);
                            }
                        });


                    } else {
                        // destPath is a field, so the recursive call sees the subfolder path;
                        // without the trim below, later siblings would land inside it. For
                        // example, "/d" becomes "/d/x" and is trimmed back to "/d".
                        destPath += "/" + children[i].getName();
                        File newDir = new File(destPath);

                        // An existing folder is reused; files of the same name inside it are
                        // overwritten by FileOutputStream.
                        if (!newDir.exists()) {
                            newDir.mkdir();
                        }

                        copyRecursive(children[i]); // Recursive call!

                        // Back to this level's destination directory
                        destPath = destPath.substring(0, destPath.lastIndexOf("/"));
                    }
                }

            } catch (Exception e) {
                onError();
            }

        }

        /**
         * Runs on the calling thread and walks the whole source tree through computeStats to get
         * totalFiles before the dialog is shown. It also resets the outer copiedCount and the
         * shared streams.
         */
        public void setup(String dst, String src) {

            this.srcPath = src;
            this.destPath = dst;
            this.cancelled = false;
            // State variables initialization
            copiedBytes = 0;
            chunkCount = 0;
            copiedCount = 0;
            inputStream = null;
            outputStream = null;
            buffer = new byte[1024];

            // Creating files handles
            srcFolder = new File(this.srcPath);

            // Getting folder stats
            computeStats(srcFolder);

            totalFiles = stats.fileCount;

        }

        /**
         * Setting cancelled stops every recursion level. It then deletes createdDir, which is the
         * whole new destination, or else only partFile, reports failure to the listener on the UI
         * thread, and dismisses the dialog.
         */
        public void onError() {
            cancelled = true;

            // Closing streams asap
            try {
                inputStream.close();
                outputStream.close();

                // Delete invalid files
                File file = createdDir != null ? createdDir : partFile;
                deleteRecursive(file);

            } catch (Exception e) {
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.showOperationResult(false, true);
                }
            });


            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }

        /**
         * Deletes the whole source tree once every file has been copied. Setting cancelled means
         * the next copy needs setup again to clear it.
         */
        public void onSuccess() {
            cancelled = true;
            // Removing the old one
            File oldFolder = new File(srcPath);

            deleteRecursive(oldFolder);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.showOperationResult(true, true);
                }
            });


            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }

        /**
         * Shows the dialog with an empty tag, then posts the initial count of 0 of totalFiles. Any
         * exception from showing it is reported through onError.
         */
        public void prepare() {
            try {

                FileBrowser.this.progressDialog.show(activity.getSupportFragmentManager(), "");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setProgressCount(0, totalFiles);
                    }
                });
            } catch (Exception e) {
                cancelled = false;
                onError();
            }
        }

        /**
         * The whole copy, including the creation of the destination folder, runs on the executor
         * thread.
         */
        public void start() {
            // Submiting task
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Create dst directory
                        File newDir = new File(destPath);
                        // Cleared so this run's onError never deletes a folder or file left over
                        // from a previous run.
                        createdDir = partFile = null;
                        if (!newDir.exists()) {
                            newDir.mkdir();
                            createdDir = newDir;
                        }

                        // Start copy task
                        copyRecursive(srcFolder);

                        // cancelled is true here only if reset() or onError stopped the copy.
                        if (!cancelled) {
                            onSuccess();
                        } else {
                            onError();
                        }

                    } catch (Exception e) {
                        onError();
                    }


                }

            });
        }
    }

    /**
     * Copies one file on its own single background thread. setup opens both streams on the calling
     * thread, so the destination file is created or truncated before the dialog appears.
     */
    private class FileCopier {
        private String srcPath;
        private String destPath;
        private volatile boolean cancelled;

        private byte[] buffer;
        private int bytesRead;
        private float copiedBytes;
        private long totalBytes;
        /**
         * Counts the 1024-byte chunks; progress is posted on every 100th one.
         */
        private int chunkCount;

        private final Executor executor;
        private Handler handler;

        public FileCopier() {
            this.executor = Executors.newSingleThreadExecutor();
            this.handler = new Handler(Looper.getMainLooper());
        }

        /**
         * The volatile write is seen by the copy thread at its next loop check.
         */
        public void cancel() {
            this.cancelled = true;
        }

        public void setup(String dst, String src) {
            this.srcPath = src;
            this.destPath = dst;
            cancelled = false;

            copiedBytes = 0;
            chunkCount = 0;
            inputStream = null;
            outputStream = null;
            buffer = new byte[1024];

            try {
                inputStream = new FileInputStream(this.srcPath);
                outputStream = new FileOutputStream(this.destPath);

            } catch (FileNotFoundException fnf) {
                onError();
            }

            // The source length, used as the denominator of the progress fraction.
            totalBytes = new File(srcPath).length();
        }

        /**
         * Closes both streams and deletes the destination file, reports failure with the second
         * flag false, then dismisses the dialog.
         */
        public void onError() {
            cancelled = true;

            // Closing streams asap
            try {
                inputStream.close();
                outputStream.close();
                // Delete invalid files
                File file = new File(destPath);
                FileBrowser.this.deleteRecursive(file);

            } catch (Exception e) {
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.showOperationResult(false, false);
                }
            });


            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }

        /**
         * Deletes the source once its bytes are fully written to destPath.
         */
        public void onSuccess() {
            cancelled = true;
            // Removing the old one
            File oldFile = new File(srcPath);

            FileBrowser.this.deleteRecursive(oldFile);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.showOperationResult(true, false);
                }
            });


            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }

        /**
         * A single file shows as a count of 0 of 1.
         */
        public void prepare() {
            try {

                FileBrowser.this.progressDialog.show(activity.getSupportFragmentManager(), "");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setProgressCount(0, 1);
                    }
                });
            } catch (Exception e) {
                cancelled = false;
                onError();
            }
        }

        /**
         * Reads until read returns -1 or a cancel. The streams are closed before success is
         * decided, so the destination is complete before the source is deleted in onSuccess.
         */
        public void start() {
            // Submiting task
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Start transfer process
                        while (!cancelled) {

                            bytesRead = inputStream.read(buffer);

                            if (bytesRead > 0) {
                                copiedBytes += bytesRead;
                                outputStream.write(buffer,
                                        0, bytesRead);
                                if (chunkCount % 100 == 0) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            FileBrowser.this.progressDialog.setProgress(copiedBytes / totalBytes);
                                        }
                                    });
                                }

                                chunkCount++;
                            } else {
                                break;
                            }
                        }

                        // Cleaning up after transfer process has finished
                        inputStream.close();
                        outputStream.close();

                        if (!cancelled) {
                            onSuccess();
                        } else {
                            onError();
                        }

                    } catch (Exception e) {
                        onError();
                    }
                }
            });
        }
    }
}
