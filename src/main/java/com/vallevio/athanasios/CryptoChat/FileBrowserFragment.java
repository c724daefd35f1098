/*
 * Shows one storage folder as a list and lets the user select files, encrypt or decrypt one, back
 * up or restore the app database, and run folder actions such as new folder, rename, move and
 * delete. A file is chosen by clicking a row or through the picker activity, which sets
 * selectedFile and selectedPath. The lock and unlock buttons then run FileTask in the order
 * prepare, open, startWorker. Its worker thread loops over chunks and ends in complete() or
 * abort(), and both end with reloadFileList() rebuilding the rows from FileBrowser. DatabaseTask
 * follows the same order for backup and restore, writing through a ".part" file. The tasks and
 * click handlers share currentDir, currentFiles and the selection fields, and uiHandler carries
 * the elapsed-time timer and the delayed label reset. onAttach() must build the engine and set the
 * folder before onCreate() creates the tasks and onCreateView() finds the views.
 */
package com.vallevio.athanasios.CryptoChat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.vallevio.athanasios.CryptoChat.CustomViews.CustomView2;
import com.vallevio.athanasios.CryptoChat.dialog.AlertMessageDialog;
import com.vallevio.athanasios.CryptoChat.dialog.ClearHistoryDialog;
import com.vallevio.athanasios.CryptoChat.dialog.ConfirmDialog;
import com.vallevio.athanasios.CryptoChat.dialog.ErrorDialog;
import com.vallevio.athanasios.CryptoChat.dialog.FileOptionsDialog;
import com.vallevio.athanasios.CryptoChat.dialog.MessageDialog;
import com.vallevio.athanasios.CryptoChat.dialog.NameInputDialog;
import com.vallevio.athanasios.CryptoChat.files.FileBrowser;
import com.vallevio.athanasios.CryptoChat.files.FileBrowser.FileEntry;
import com.vallevio.athanasios.CryptoChat.files.FileOpener;
import com.vallevio.athanasios.CryptoChat.files.FolderStats;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FileBrowserFragment extends Fragment implements View.OnClickListener, FileOperations, ConnectionListener, Cancellable {

    /**
     * The host activity, cast in onAttach(). It supplies the storage folder, the host engine, the
     * database session, the backup file list and the outbox.
     */
    private CryptoStorage hostCallbacks;
    /**
     * File engine built in openCipher() from the stored password. FileTask uses it, and the same
     * instance is handed to FileBrowser.
     */
    private CryptoEngine cipher;
    /**
     * Top folder, set together with currentDir in onAttach(). reloadFileList() passes its path to
     * loadDirectory().
     */
    private File storageRoot;
    /**
     * Folder being listed. It changes when a folder row is clicked, and encrypt, decrypt,
     * new-folder and rename outputs are written into it.
     */
    private File currentDir;
    private FileBrowser fileManager;
    /**
     * Parallel to the adapter rows. Click handlers and getView() index it by list position, so it
     * must be refreshed together with the adapter items, as reloadFileList() does.
     */
    private File[] currentFiles;
    private String[] currentNames;
    private View rootView;
    private FileTask fileTask;
    private DatabaseTask databaseTask;
    private int operationType;
    private MediaPlayer errorPlayer;
    /**
     * Both handlers post to the main looper. uiHandler carries timerTask and clearSelectionTask,
     * and progressHandler carries only progressRefresher, so either one can be cleared without
     * stopping the other.
     */
    private Handler uiHandler, progressHandler;
    private SharedPreferences prefs;
    private ImageButton lockButton, unlockButton, cancelButton;
    private ImageButton menuButton;
    private NameInputDialog newFolderDialog;
    private ClearHistoryDialog deleteAllDialog;
    private CustomView2 progressView;
    private TextView statusText, elapsedText;
    private LinearLayout primaryRow, secondaryRow;
    /**
     * Folder summary built in reloadFileList(). setControlsVisible(false) writes it back into the
     * status line once a task ends.
     */
    private String noStorageMsg, sizeSummary;
    private ListView fileList;
    private int normalTextColor, selectedTextColor;
    private int encryptingColor, decryptingColor;
    private FileListAdapter fileAdapter;
    /**
     * True when the last list click opened a folder. The next click then skips putting back the
     * previous file row's name, because that row has already been replaced.
     */
    private boolean folderClicked;
    private String headerText;
    /**
     * selectedFile is the target of encrypt, decrypt and the option dialogs. selectedItem is only
     * the highlighted row; getView() compares it by reference with currentFiles entries, so it
     * must come from that array.
     */
    private File selectedFile, selectedItem;
    private String selectedPath;
    private int selectedPosition;
    /**
     * startTime is set by resetStartTime(). timerTask subtracts it from currentTime each second.
     */
    private long startTime, currentTime;
    private ImageView folderImage;
    private TextView sizeText, progressText;
    /**
     * A second engine class from the files package, separate from cipher. It does the database
     * copies, the backup header check and the file icon lookup.
     */
    private com.vallevio.athanasios.CryptoChat.files.CryptoEngine dbCipher;

    private String encryptFailMsg, decryptDoneMsg, encryptDoneMsg;
    private String noDatabaseMsg, backupDoneMsg, noBackupMsg;
    private String dbNotReadyMsg, restoreDoneMsg;
    private String outboxAddedMsg, alreadyInOutboxMsg;

    private ImageView pickFileButton;
    private ImageView backupButton;
    private ImageView restoreButton;

    /**
     * Sizes are formatted with a dot decimal separator whatever the device locale is.
     */
    private final Locale englishLocale = Locale.ENGLISH;

    /**
     * One encrypt or decrypt job on a single background thread. Callers must run prepare(), open()
     * and startWorker() in that order. The worker thread ends in complete() or abort(), which both
     * close the engine and restore the list and buttons.
     */
    private class FileTask {
        /**
         * A single thread means a second startWorker() waits until the first job's loop has
         * returned. onDestroy() shuts it down.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private File tempFile;
        private File destFile;
        private String fileName;
        /**
         * Number of engine buffers in the file. The worker loop handles all but the last, which
         * finishChunk() writes.
         */
        private long totalBlocks;
        /**
         * File size in units of 1000 bytes. blockSize is in the same units, so publishProgress()
         * can divide the two directly.
         */
        private long totalSize;
        private long fileSize;
        private long processedBlocks;
        /**
         * volatile because cancel() writes it on the UI thread while the worker loop reads it
         * before each chunk.
         */
        private volatile boolean cancelled;
        private boolean success;
        private boolean running;
        private boolean encryptMode;
        private int blockSize;
        private Handler handler = new Handler(Looper.getMainLooper());

        private void publishProgress() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // processedBlocks is read when the runnable runs on the main thread, not when
                    // it was posted. The +1 counts the chunk in progress. Example: with a
                    // 64000-byte buffer, blockSize is 64. For a 640000-byte file totalSize is 640,
                    // so at processedBlocks 4 the bar is (5*64)/640 = 0.5.
                    float progress = ((float) ((processedBlocks + 1) * blockSize)) / ((float) totalSize);
                    progressView.setProgress(progress);
                }
            });
        }

        /**
         * Only raises the flag. The worker sees it before its next chunk and calls abort(), so a
         * chunk already in progress still finishes.
         */
        public void cancel() {
            cancelled = true;
        }

        /**
         * Resets all per-job state and must come before open(), which reads tempFile, destFile and
         * the sizes. size is the input length and name is the final output name, which callers
         * prefix with E_ or D_.
         */
        public void prepare(Long size, String name, boolean encrypt) {
            cancelled = false;
            fileName = name;
            success = true;
            encryptMode = encrypt;
            fileSize = size;
            totalSize = size / 1000;
            blockSize = cipher.getBufferSize() / 1000;
            // Output is first written to a file in currentDir named by the current time in
            // milliseconds. complete() renames it to destFile and abort() deletes it.
            tempFile = new File(currentDir + "/" + String.valueOf(System.currentTimeMillis()));
            destFile = new File(currentDir + "/" + name);
            // The rounding on the next step counts a partial last buffer. Example: a 100000-byte
            // file with a 32768-byte buffer gives 100000/32768 = 3 with a remainder, so
            // totalBlocks is 4.
            processedBlocks = 0;
            // Round up so that a partial last block is counted
            totalBlocks = fileSize % cipher.getBufferSize() != 0 ? (fileSize / cipher.getBufferSize()) + 1 : (fileSize / cipher.getBufferSize());
            // Hides the list and shows the progress view, then swaps the action buttons for the
            // cancel button. setControlsVisible() also clears uiHandler at this point, before
            // open() starts the timer.
            setProgressVisible(true);
            setControlsVisible(true);

        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Cleanup after a cancel or a failure. It may run on the worker thread or, from open(), on
         * the UI thread. The view changes go through helpers that post to the UI thread.
         */
        public void abort() {
            cancelled = true;
            running = false;
            try {
                // A failure to close is ignored so that the temp file is still deleted and the
                // screen restored.
                cipher.close();
            } catch (Exception abortExc) {

            }
            if (tempFile != null) {
                tempFile.delete();
            }
            // Drops queued publishProgress() runnables, so a late one cannot redraw the bar after
            // it has been hidden.
            handler.removeCallbacksAndMessages(null);
            reloadFileList();
            setProgressVisible(false);
            setControlsVisible(false);
        }

        /**
         * Runs on the worker thread after finishChunk(). The engine is closed first, then the temp
         * file takes the output name, then the list is rebuilt and the controls restored.
         */
        public void complete() {
            Log.v("pap44","On finished Task");
            cancelled = true;
            running = false;
            try {
                cipher.close();
            } catch (Exception cipherExc) {
                Log.v("FragmentA2", cipherExc.toString());
                Log.v("pap44","Exception in decrypting or encrypting");
            }
            // The temp output becomes the E_ or D_ name chosen in prepare(), inside the folder
            // that was current at that time.
            if (tempFile != null && destFile != null) {
                tempFile.renameTo(destFile);
            }
            reloadFileList();
            if (success) {
                // success stays true from prepare() unless open() or the worker has failed.
                if (encryptMode) {
                    // On success, the message shows the completion text, without the password.
                    Snackbar.make(rootView, encryptDoneMsg, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(rootView, decryptDoneMsg, Snackbar.LENGTH_SHORT).show();
                }
            }
            handler.removeCallbacksAndMessages(null);
            setProgressVisible(false);
            setControlsVisible(false);

        }

        /**
         * Starts the job on the UI thread. It marks the task running for the outbox check, opens
         * the engine from selectedPath into the temp file in currentDir, fills in the progress
         * header, and starts the elapsed timer. If the engine cannot be opened, an error dialog
         * and sound are shown and abort() undoes the prepared state.
         */
        public void open() {
            running = true;
            // Also removes a pending clearSelectionTask, so the timer posted below is the only
            // runnable left on uiHandler.
            uiHandler.removeCallbacksAndMessages(null);
            // Both buttons go back to their normal icons, clearing the dimming set when a file was
            // picked.
            setLockIcon(true);
            setUnlockIcon(true);
            try {
                String src = selectedPath;
                String dst = currentDir + "/";
                Log.v("pap99","Dest file "+dst);
                Log.v("pap99","Path file "+selectedPath);
                // Arguments are the output folder, the input path, the temp file name, and the
                // mode.
                cipher.open(dst, src, tempFile.getName(), encryptMode);
                String info = selectedFile.getName() + " (" + String.format(englishLocale, "%.4f", totalSize / 1000.0F) + " MB)";
                resetStartTime();
                showProgressInfo(fileSize, encryptMode);
                // timerTask reposts itself every second until setControlsVisible() clears
                // uiHandler when the job ends.
                uiHandler.post(timerTask);
                // While the job runs, the status line shows the final output name rather than the
                // folder summary.
                setStatusText(destFile.getName());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (encryptMode)
                            progressView.setFileImg(R.drawable.encrypted_file);
                        else {
                            // The icon is looked up by the selected file's name (it may have been
                            // picked from storage, outside the current listing).
                            int imageId = dbCipher.getFileIcon(selectedFile.getName());
                            progressView.setFileImg(imageId);
                        }
                        progressView.setTimeText("", encryptMode);
                    }
                });


            } catch (Exception startExc) {
                success = false;
                ErrorDialog errorDlg = ErrorDialog.create();
                errorDlg.setMessage(encryptFailMsg);
                errorDlg.show(getActivity().getSupportFragmentManager(), "");
                // The player releases itself when the sound ends, so this field holds only the
                // most recent one.
                errorPlayer = MediaPlayer.create(getActivity(), R.raw.error);
                errorPlayer.setOnCompletionListener(MediaPlayer::release);
                errorPlayer.start();
                abort();
            }
        }

        /**
         * Background loop. It runs chunks 0 to totalBlocks-2, then finishChunk() writes the last
         * one, then complete() runs. Example: with totalBlocks 4, processChunk() runs for 0, 1 and
         * 2, and progress is published at 0. A file of one buffer or less skips the loop.
         */
        public void startWorker() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        processedBlocks = 0;
                        // The last block is written by finish()
                        while (!cancelled && processedBlocks < totalBlocks - 1) {
                            cipher.processChunk();
                            // Posting only every fourth chunk keeps the number of main-thread
                            // messages down on large files.
                            if (processedBlocks % 4 == 0) {
                                publishProgress();
                            }
                            processedBlocks++;
                        }
                        if (!cancelled) {
                            cipher.finishChunk(encryptMode);
                            complete();
                        } else {
                            abort();
                        }
                    } catch (Exception cipherExc) {
                        // Marks the job as failed. The error dialog and abort() run only when the
                        // user had not cancelled.
                        success = false;
                        if (!cancelled) {
                            ErrorDialog errorDlg = ErrorDialog.create();
                            errorDlg.setMessage(encryptFailMsg);
                            errorDlg.show(getActivity().getSupportFragmentManager(), "");
                            errorPlayer = MediaPlayer.create(getActivity(), R.raw.error);
                            errorPlayer.setOnCompletionListener(MediaPlayer::release);
                            errorPlayer.start();
                            Log.v("FragmentA2", cipherExc.toString());
                            abort();
                        }
                        Log.v("pap44","Exception in decrypting or encrypting");
                    }
                }
            });
        }
    }

    /**
     * Encrypting copy for backups and decrypting copy for restores of the app database file, done
     * with dbCipher on its own thread. The order is prepare(), open(), startWorker(). Unlike
     * FileTask, running is set in startWorker(), and the action buttons are never swapped.
     */
    private class DatabaseTask {
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * Number of dbCipher buffers in the source file. copyChunk() is called once for each, the
         * last included.
         */
        private long totalBlocks;
        private long fileSize;
        private File destFile;
        private long processedBlocks;
        private volatile boolean cancelled;
        /**
         * Cleared when open() fails or abort() runs.
         */
        private boolean active;
        private boolean running;
        private boolean encryptMode;
        private String databasePath, sourcePath;
        private Handler handler = new Handler(Looper.getMainLooper());

        private void publishProgress() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Fraction in bytes, with no +1 here. Example: with a 4096-byte buffer and a
                    // 40960-byte file, processedBlocks 4 gives 16384/40960 = 0.4.
                    float progress = ((float) (processedBlocks * dbCipher.getBufferSize())) / ((float) fileSize);
                    progressView.setProgress(progress);
                }
            });
        }

        /**
         * Only raises the flag. The worker loop checks it before each chunk.
         */
        public void cancel() {
            cancelled = true;
        }

        /**
         * source is the file that is read and measured, and destination is the output path. The
         * copy is written next to it under a ".part" name, which abort() deletes and complete()
         * renames to it.
         */
        public void prepare(boolean encrypt, String destination, String source) {
            // If the source file does not exist, File.length() returns 0, so totalBlocks is 0 and
            // the loop does nothing.
            cancelled = false;
            active = true;
            encryptMode = encrypt;
            sourcePath = source;
            fileSize = new File(sourcePath).length();
            databasePath = destination;
            // Example: a 10000-byte file with a 4096-byte buffer gives 2 full buffers plus a
            // remainder, so totalBlocks is 3 and copyChunk() runs three times.
            destFile = new File(databasePath + ".part");
            // The rounding is the same as in FileTask, but startWorker() processes every block
            // here, including the last one.
            totalBlocks = fileSize % dbCipher.getBufferSize() != 0 ? (fileSize / dbCipher.getBufferSize()) + 1 : fileSize / dbCipher.getBufferSize();
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Closes the host's database session and the engine, then removes the partial copy and
         * shows the list again. It may run on the worker thread or, from open(), on the UI thread.
         */
        public void abort() {
            cancelled = true;
            active = false;
            running = false;
            try {
                hostCallbacks.openSession().close();
                dbCipher.close();
            } catch (Exception abortExc) {

            }
            // On abort the partial copy is deleted. The output itself, which when restoring is the
            // app's own database file, is left as it was.
            if (destFile != null) {
                destFile.delete();
            }
            reloadFileList();
            setProgressVisible(false);
        }

        /**
         * Runs on the worker thread after the last chunk. The session and engine are closed before
         * the ".part" file takes the output name, so neither still has the file open at the
         * rename.
         */
        public void complete() {
            cancelled = true;
            running = false;
            active = true;
            try {
                hostCallbacks.openSession().close();
                dbCipher.close();
            } catch (Exception stopExc) {

            }
            destFile.renameTo(new File(databasePath));
            // Chats are reloaded from the file that has just taken the output name.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // reloadChats() is posted to the UI thread after the database session is
                    // closed.
                    hostCallbacks.reloadChats();
                }
            });

            if (active) {
                if (encryptMode) {
                    Snackbar.make(rootView, backupDoneMsg, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(rootView, restoreDoneMsg, Snackbar.LENGTH_SHORT).show();
                }
            }
            reloadFileList();
            setProgressVisible(false);
        }

        /**
         * Opens dbCipher from sourcePath into the ".part" file. The marker string passed here is
         * the same one the restore button checks with matchesHeader() when it lists backup
         * candidates.
         */
        public void open() {
            try {
                dbCipher.open(sourcePath, destFile.getPath());
                dbCipher.writeOrSkip(encryptMode, "Database_belongs_to_CryptoChat");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setTimeText("", true);
                        progressView.setFileImg(R.drawable.encrypted_file);
                    }
                });
                // The timer starts at the same moment as the progress header, on the UI thread.
                resetStartTime();
                showProgressInfo(fileSize, true);
                uiHandler.post(timerTask);
            } catch (Exception dbExc) {
                // Marks the task inactive before abort() runs, and shows the missing-database
                // message.
                active = false;
                ErrorDialog errorDlg = ErrorDialog.create();
                errorDlg.setMessage(noDatabaseMsg);
                errorDlg.show(getActivity().getSupportFragmentManager(), "");
                errorPlayer = MediaPlayer.create(getActivity(), R.raw.error);
                errorPlayer.setOnCompletionListener(MediaPlayer::release);
                errorPlayer.start();
                abort();
            }
            setProgressVisible(true);

        }

        /**
         * Background loop over every block, publishing progress every fourth block. complete() or
         * abort() then runs on this worker thread.
         */
        public void startWorker() {
            running = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        processedBlocks = 0;
                        while (!cancelled && processedBlocks < totalBlocks) {
                            dbCipher.copyChunk();
                            if (processedBlocks % 4 == 0) {
                                publishProgress();
                            }
                            processedBlocks++;
                        }
                        if (!cancelled) {
                            complete();
                        } else {
                            abort();
                        }
                    } catch (Exception dbExc) {
                        // The partial file is removed before abort() runs. A failure after a
                        // cancel shows no dialog.
                        if (!cancelled) {
                            ErrorDialog errorDlg = ErrorDialog.create();
                            errorDlg.setMessage(noDatabaseMsg);
                            errorDlg.show(getActivity().getSupportFragmentManager(), "");
                            errorPlayer = MediaPlayer.create(getActivity(), R.raw.error);
                            errorPlayer.setOnCompletionListener(MediaPlayer::release);
                            errorPlayer.start();
                            destFile.delete();
                            abort();
                        }
                    }
                }
            });
        }
    }

    /**
     * Rows built from FileBrowser's FileEntry list. A row's shown name can be swapped for a
     * short-lived label, such as the size text after a click, and later put back.
     */
    public class FileListAdapter extends ArrayAdapter<FileEntry> {
        private Context context;
        private List<FileEntry> items;

        public FileListAdapter(Context context, int textViewResourceId, List<FileEntry> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
        }

        /**
         * Changes the item's name in place and refreshes the list. An invalid position throws
         * inside the try and is ignored, so a stale position does nothing.
         */
        public void setItemLabel(int position, String label) {
            try {
                FileEntry item = this.items.get(position);
                if (item != null) {
                    item.setName(label);
                }
                fileAdapter.notifyDataSetChanged();
            } catch (Exception labelExc) {

            }
        }

        /**
         * Reuses a recycled row view, with its child views cached in an ItemHolder tag. It then
         * sets the icon and name and colours the label gold when its file is the selected one.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            ItemHolder holder = null;
            FileEntry item;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.file, parent, false);
                holder = new ItemHolder(view);
                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }

            item = items.get(position);
            if (item != null) {
                holder.icon.setImageResource(item.getIconRes());
                holder.label.setText(item.getName());
                // Reference comparison against currentFiles at the same position, so the highlight
                // needs currentFiles and the adapter items to line up. After reloadFileList()
                // clears selectedItem, no row is highlighted.
                if (currentFiles[position] == selectedItem) {
                    holder.label.setTextColor(selectedTextColor);
                } else {
                    holder.label.setTextColor(normalTextColor);
                }
            }

            return view;
        }

        /**
         * Keeps the two child views found once per inflated row, so recycled rows skip
         * findViewById().
         */
        class ItemHolder {
            public TextView label;
            public ImageView icon;

            public ItemHolder(View view) {
                label = view.findViewById(R.id.textView3);
                icon = view.findViewById(R.id.imageView6);
            }
        }
    }

    /**
     * Stops the elapsed timer, the pending label reset and the outbox redraw loop. It then flags
     * both tasks to cancel, and any running worker calls abort() before its next chunk.
     */
    public void releaseTasks() {
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
        fileTask.cancel();
        databaseTask.cancel();
    }

    /**
     * Rebuilds the listing on the UI thread. It computes the folder stats, loads entries relative
     * to storageRoot, refreshes the two arrays, writes the summary and installs a new adapter.
     * Callers on other threads can use it because the work is posted.
     */
    public void reloadFileList() {

        final Activity activity = getActivity();
        if (activity != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fileManager.computeStats(currentDir);
                    fileManager.loadDirectory(currentDir, storageRoot.getAbsolutePath() );
                    currentFiles = fileManager.getItemFiles();
                    currentNames = fileManager.getItemNames();
                    // The rebuilt rows carry their own names, so no old label is put back.
                    selectedItem = null;
                    if (activity != null) {
                        FolderStats stats = fileManager.getStats();
                        // Decimal megabytes. Example: 3 files totalling 2500000 bytes give "3
                        // files, 2.50 MB".
                        float sizeMb = ((float) stats.totalBytes) / 1000000;
                        int fileCount = stats.fileCount;
                        String dirPath = currentDir.getAbsolutePath();
                        dirPath.substring(dirPath.indexOf("Android"));
                        sizeSummary = fileCount + " files, " + String.format(Locale.US, "%.2f", sizeMb) + " MB";

                        setStatusText(sizeSummary);
                    }
                    fileAdapter = new FileListAdapter(getActivity(), R.layout.file, fileManager.getItems());
                    fileList.setAdapter(fileAdapter);
                    headerText = statusText.getText().toString();
                }
            });
        }
    }

    /**
     * Reads the stored password from the "CryptoChat" preferences, builds the file engine with
     * UTF-16 as its charset name, and wraps it in a FileBrowser that reports back to this
     * fragment. On a failure the stack trace is printed and the fields keep their previous values.
     */
    public void openCipher() {
        if (prefs == null) {
            prefs = getActivity().getSharedPreferences("CryptoChat", Context.MODE_PRIVATE);
        }
        String pwdData = prefs.getString("stored_password", "");
        try {
            cipher = new CryptoEngine(pwdData);
            cipher.setCharsetName("UTF-16");
            fileManager = new FileBrowser(cipher);
            fileManager.attach(getActivity());
            fileManager.setListener(this);
        } catch (Exception cipherExc) {
            cipherExc.printStackTrace();
        }
    }

    /**
     * true shows the normal lock drawable. false shows the alternate one, which onActivityResult()
     * uses after a file is picked.
     */
    public void setLockIcon(boolean active) {
        if (active) {
            lockButton.setImageResource(R.drawable.lock_128);
        } else {
            lockButton.setImageResource(R.drawable.lock2_128);
        }
    }

    /**
     * Same as setLockIcon() for the unlock button. onActivityResult() sets false on it when the
     * picked file is reported as encrypted.
     */
    public void setUnlockIcon(boolean active) {
        if (active) {
            unlockButton.setImageResource(R.drawable.unlock_128);
        } else {
            unlockButton.setImageResource(R.drawable.unlock2_128);
        }
    }

    /**
     * Base time for timerTask. open() on both tasks calls it just before posting the timer.
     */
    private void resetStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Posts to the UI thread so worker threads can call it. It needs an attached activity.
     */
    private void setStatusText(String info) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(info);
            }
        });
    }

    /**
     * Swaps the list and the progress view, and puts the bar back to 0 in both directions.
     */
    private void setProgressVisible(boolean visible) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    fileList.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);
                } else {
                    fileList.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                }
                progressView.setProgress(0);
            }
        });
    }

    /**
     * Minutes within the hour and seconds within the minute, each padded to two digits. Example:
     * 754000 ms gives "12:34". 3725000 ms (1 h 2 min 5 s) gives "02:05", because the hours are
     * dropped.
     */
    private String formatElapsed(long elapsed) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsed) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsed));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsed) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsed));
        return (minutes >= 10 ? String.valueOf(minutes) : "0" + String.valueOf(minutes)) + ":" + (seconds >= 10 ? String.valueOf(seconds) : "0" + String.valueOf(seconds));
    }

    /**
     * true hides the lock, unlock and menu buttons, the folder icon and the first row, and shows
     * cancel and the second row. false reverses this and puts the folder summary back.
     */
    private void setControlsVisible(boolean visible) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!visible) {
                    lockButton.setVisibility(View.VISIBLE);
                    unlockButton.setVisibility(View.VISIBLE);
                    menuButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    primaryRow.setVisibility(View.VISIBLE);
                    secondaryRow.setVisibility(View.GONE);
                    folderImage.setVisibility(View.VISIBLE);
                    setStatusText(sizeSummary);
                } else {
                    lockButton.setVisibility(View.GONE);
                    unlockButton.setVisibility(View.GONE);
                    menuButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    primaryRow.setVisibility(View.GONE);
                    secondaryRow.setVisibility(View.VISIBLE);
                    folderImage.setVisibility(View.GONE);

                }
            }
        });
        // Runs at once on the caller's thread, before the posted view change. It stops timerTask
        // and any pending clearSelectionTask.
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Touches the views directly, so it must be called on the UI thread. Example: 1234567 bytes
     * shows "1.2346 MB". Red text means encrypting and green means decrypting.
     */
    private void showProgressInfo(long fileSize, boolean encrypt) {
        String sizeStr = String.format(englishLocale, "%.4f", ((float) fileSize / 1000000)) + " MB";
        sizeText.setText(sizeStr);
        if (encrypt) {
            progressText.setTextColor(encryptingColor);
            progressText.setText("Encrypting...");
        } else {
            progressText.setTextColor(decryptingColor);
            progressText.setText("Decrypting...");
        }
    }

    @Override
    public void moveItem(String destination, String source) {
        // source holds the moved item's own path (FileChooserDialog2 passes the target first), so
        // it decides between a file and a folder copy. A copy that fails to start is reported like
        // a failed move.
        File sourceFile = new File(source);
        // FileBrowser does the copy, and a later result comes back through showOperationResult().
        try {
            if(!sourceFile.isDirectory()) {
                fileManager.copyFile(destination, source);
            } else {
                fileManager.copyFolder(destination, source);
            }
        } catch(Exception e){
            showOperationResult(false, sourceFile.isDirectory());
        }
    }

    /**
     * reloadFileList() only posts its rebuild. The adapter set here shows the items already loaded
     * until the posted rebuild replaces it.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadFileList();
        fileAdapter = new FileListAdapter(getActivity(), R.layout.file, fileManager.getItems());
        fileList.setAdapter(fileAdapter);
    }

    /**
     * Puts the real file name back on the selected row after the size label. A list click posts it
     * 1200 ms later.
     */
    private Runnable clearSelectionTask = new Runnable() {
        @Override
        public void run() {
            if (selectedItem != null) {
                fileAdapter.setItemLabel(selectedPosition, selectedItem.getName());
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the selected path is saved. onActivityCreated() rebuilds selectedFile from it.
        bundle.putString("path", selectedPath);
    }

    /**
     * Wires the list click, the list long-click and the three image buttons. Those buttons go to
     * onClick() by view id.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                setLockIcon(true);
                setUnlockIcon(true);

                // When the previous click selected a file, that row's name is put back at once.
                // The pending delayed reset is removed further down.
                if (!folderClicked) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (selectedItem != null) {
                                fileAdapter.setItemLabel(selectedPosition, selectedItem.getName());
                            }
                        }
                    });
                }

                FileEntry item = fileAdapter.getItem(position);
                boolean folderSelected;

                // A folder row makes that folder the current one. Its rows replace the list, and
                // uiHandler is cleared so that no delayed reset touches the new rows.
                if (item.isDirectory()) {
                    currentDir = new File(item.getPath());
                    reloadFileList();
                    fileAdapter = new FileListAdapter(getActivity(), R.layout.file, fileManager.getItems());
                    fileList.setAdapter(fileAdapter);
                    uiHandler.removeCallbacksAndMessages(null);
                    folderSelected = true;
                } else {
                    // A file row becomes the encrypt/decrypt target and the highlighted row. Its
                    // label shows the size for 1200 ms.
                    selectedFile = currentFiles[position];
                    selectedPath = selectedFile.getAbsolutePath();
                    selectedPosition = position;
                    // Only one delayed reset is kept. The earlier one is removed before a new one
                    // is posted below.
                    uiHandler.removeCallbacks(clearSelectionTask);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: a 2500000-byte file shows "Size: 2.5000 MB".
                            String sizeInfo = "Size: " + String.format(englishLocale, "%.4f", ((float) selectedFile.length() / 1000000)) + " MB";
                            fileAdapter.setItemLabel(position, sizeInfo);
                        }
                    });
                    uiHandler.postDelayed(clearSelectionTask, 1200);
                    folderSelected = false;
                    selectedItem = currentFiles[position];
                    fileAdapter.notifyDataSetChanged();
                }
                folderClicked = folderSelected;
            }

        });

        // Opens the file options dialog for the long-pressed row. Returning true consumes the
        // event, so the ordinary click handler does not also run.
        fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedFile = currentFiles[position];
                FileOptionsDialog optionItems = FileOptionsDialog.create(getActivity());
                optionItems.setItemStore(FileBrowserFragment.this);
                // Kept by the system, so a dialog rebuilt after a rotation finds this page again.
                optionItems.setTargetFragment(FileBrowserFragment.this, 0);
                optionItems.setFileAndActivity(selectedFile, getActivity());
                optionItems.show(getActivity().getSupportFragmentManager(), "");
                return true;
            }
        });

        pickFileButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        backupButton.setOnClickListener(this);
    }

    /**
     * Snackbar after a move or copy: one text for a moved file and one for a moved folder. Any
     * failure gets a single text whatever the item type. The list is reloaded either way.
     */
    @Override
    public void showOperationResult(boolean moved, boolean isFolder) {
        if (moved) {
            if (!isFolder) {
                Snackbar.make(rootView, getActivity().getString(R.string.string114), Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(rootView, getActivity().getString(R.string.string118), Snackbar.LENGTH_SHORT).show();
            }
        } else {
            Snackbar.make(rootView, getActivity().getString(R.string.string117), Snackbar.LENGTH_SHORT).show();
        }
        reloadFileList();
    }

    /**
     * Only a restored instance enters the branch. A fresh one keeps the folder set in onAttach().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // A restored page is attached before the host has made its folder, so it is read again.
            currentDir = hostCallbacks.getStorageDir();
            // The root is reset too, so the restored page treats the storage folder as its top
            // again.
            storageRoot = currentDir;
            try {
                // With no saved path, getString() returns null and new File(null) throws. The
                // catch then leaves the selection as it was.
                selectedPath = savedInstanceState.getString("path");
                selectedFile = new File(selectedPath);
            } catch (Exception savedException) {

            }
        }
    }

    /**
     * Code 5 is the file picker started in onClick(). Code 8 is the chooser opened when several
     * database backups match.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                Log.v("FragmentA2", data.getStringExtra("FileName"));
                selectedPath = data.getStringExtra("FilePath");
                selectedFile = new File(selectedPath);
                // The picked file's state decides which button gets the alternate drawable.
                boolean encrypted = cipher.isEncryptedFile(selectedFile.getAbsolutePath());
                if (encrypted)
                    setUnlockIcon(false);
                else
                    setLockIcon(false);
                if (cipher != null) {
                    cipher.isEncryptedFile(selectedFile.getAbsolutePath());
                }
                Snackbar.make(rootView, selectedFile.getName(), Snackbar.LENGTH_SHORT).show();
            }
        } else if (requestCode == 8) {
            if (resultCode == Activity.RESULT_OK) {
                String downloadedPath = data.getStringExtra("database");
                // Restore: decrypts the chosen backup over the app's database path, in the
                // prepare, open, startWorker order.
                databaseTask.prepare(false, getActivity().getApplicationContext().getDatabasePath("cryptochat_database.db").getAbsolutePath(), downloadedPath);
                databaseTask.open();
                databaseTask.startWorker();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                ErrorDialog errorDlg = ErrorDialog.create();
                errorDlg.setMessage(noDatabaseMsg);
                errorDlg.show(getActivity().getSupportFragmentManager(), "");
                errorPlayer = MediaPlayer.create(getActivity(), R.raw.error);
                errorPlayer.setOnCompletionListener(MediaPlayer::release);
                errorPlayer.start();
            }
        }
    }

    /**
     * The host must implement CryptoStorage, or the cast throws ClassCastException. The engine and
     * FileBrowser are built here, before onCreate() and onResume() use them, and the listed folder
     * starts at the host's storage folder.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        hostCallbacks = (CryptoStorage) activity;

        openCipher();
        currentDir = hostCallbacks.getStorageDir();
        storageRoot = currentDir;

    }

    /**
     * Inflates the layout, finds the views and wires the buttons. The list's own listeners are
     * added later in onViewCreated().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragmenta2, container, false);
        lockButton = rootView.findViewById(R.id.button_a2);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Encrypts only a selected file that the engine does not report as encrypted, and
                // only when the host has an engine. Example: "notes.txt" is written as
                // "E_notes.txt" into currentDir, even when it was picked from another folder.
                if (selectedFile != null && !cipher.isEncryptedFile(selectedFile.getAbsolutePath())) {
                    if (hostCallbacks.getCryptoEngine() != null) {
                        fileTask.prepare(selectedFile.length(), "E_" + selectedFile.getName(), true);
                        operationType = 0;
                        fileTask.open();
                        fileTask.startWorker();
                    }
                }
            }
        });

        unlockButton = rootView.findViewById(R.id.button2_a2);
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reverse of the lock button: only a file reported as encrypted is decrypted,
                // into "D_" plus its name in currentDir.
                if (selectedFile != null && cipher.isEncryptedFile(selectedFile.getAbsolutePath())) {
                    if (hostCallbacks.getCryptoEngine() != null) {
                        fileTask.prepare(selectedFile.length(), "D_" + selectedFile.getName(), false);
                        operationType = 1;
                        fileTask.open();
                        fileTask.startWorker();
                    }
                }
            }
        });

        cancelButton = rootView.findViewById(R.id.button3_a2);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both tasks are flagged, so whichever one is running stops before its next chunk
                // and aborts.
                fileTask.cancel();
                databaseTask.cancel();
            }
        });

        menuButton = rootView.findViewById(R.id.button6);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Menu with the new-folder, delete-all and add-to-outbox items.
                PopupMenu popup = new PopupMenu(getActivity(), menuButton);
                popup.getMenuInflater().inflate(R.menu.menu2, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        DialogFragment dialog;
                        // Whether a dialog is shown after the switch. Branches that show nothing
                        // set it to false together with a null dialog.
                        boolean active = true;

                        switch (item.getItemId()) {

                            case R.id.action2_settings4:
                                dialog = newFolderDialog;
                                break;

                            case R.id.action2_settings5:
                                // The delete-all dialog opens only when the folder lists at least
                                // one entry.
                                if (currentFiles.length != 0) {
                                    dialog = deleteAllDialog;
                                } else {
                                    active = false;
                                    dialog = null;
                                }
                                break;

                            case R.id.action2_settings6:
                                // The outbox item needs a selected file and no task running. On
                                // success, the progress view animates and is redrawn every 40 ms
                                // until onAnimationFinished(). If the host refuses the file, an
                                // alert says it is already there.
                                if (selectedFile != null && !fileTask.isRunning() && !databaseTask.isRunning()) {
                                    if (hostCallbacks.addFileToOutbox(selectedFile.getAbsolutePath())) {
                                        progressHandler.postDelayed(progressRefresher, 0);
                                        progressView.startAnimation();
                                        setProgressVisible(true);
                                        active = false;
                                        dialog = null;
                                    } else {
                                        AlertMessageDialog alertDialog = AlertMessageDialog.create();
                                        dialog = alertDialog;
                                        alertDialog.setMessage(alreadyInOutboxMsg);
                                    }
                                } else {
                                    active = false;
                                    dialog = null;
                                }
                                break;

                            default:
                                active = false;
                                dialog = null;
                        }

                        if (active) {
                            dialog.show(getActivity().getSupportFragmentManager(), "");
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });

        folderImage = rootView.findViewById(R.id.imageView);
        folderImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the current path from its first "Android" segment on. Example: a folder
                // under .../Android/data/x/files is shown as "Android/data/x/files".
                MessageDialog msgInfo = MessageDialog.newInstance();
                String path = currentDir.getAbsolutePath();
                path = path.substring(path.indexOf("Android"));
                msgInfo.setMessage(path);
                msgInfo.show(getActivity().getSupportFragmentManager(), "");
            }
        });

        statusText = rootView.findViewById(R.id.textView);
        restoreButton = rootView.findViewById(R.id.imageView17);
        backupButton = rootView.findViewById(R.id.imageView18);
        fileList = rootView.findViewById(R.id.filesPath);
        progressView = rootView.findViewById(R.id.customView2);
        progressView.setMode(true);
        progressView.setComm(this);
        progressView.setVisibility(View.GONE);
        pickFileButton = rootView.findViewById(R.id.img_flag_a2);

        primaryRow = rootView.findViewById(R.id.linear2);
        secondaryRow = rootView.findViewById(R.id.linear3);

        sizeText = rootView.findViewById(R.id.textView_info);
        elapsedText = rootView.findViewById(R.id.textView_info2);
        progressText = rootView.findViewById(R.id.textView_info3);

        return rootView;
    }

    /**
     * Builds the colours, dialogs, handlers, the database engine and the message strings, then
     * both tasks. The tasks exist here before any click or activity result can use them, and
     * FileTask relies on the cipher field set in onAttach().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        normalTextColor = ContextCompat.getColor(getActivity(), R.color.text_color1);
        selectedTextColor = ContextCompat.getColor(getActivity(), R.color.color_gold);
        encryptingColor = ContextCompat.getColor(getActivity(), R.color.color_red);
        decryptingColor = ContextCompat.getColor(getActivity(), R.color.color_green);

        newFolderDialog = NameInputDialog.create();
        newFolderDialog.setItemStore(this);

        deleteAllDialog = ClearHistoryDialog.newInstance();
        deleteAllDialog.setListener(this);

        // Both handlers are on the main looper, so their runnables may touch views.
        uiHandler = new Handler(Looper.getMainLooper());
        progressHandler = new Handler(Looper.getMainLooper());
        dbCipher = new com.vallevio.athanasios.CryptoChat.files.CryptoEngine();
        noStorageMsg = getResources().getString(R.string.fragment_a2_sdcard);
        encryptFailMsg = getResources().getString(R.string.main_act_msg7);
        getResources().getString(R.string.main_act_msg8);
        decryptDoneMsg = getResources().getString(R.string.main_act_msg11);
        noDatabaseMsg = getResources().getString(R.string.fragment_a2_database1);
        backupDoneMsg = getResources().getString(R.string.fragment_a2_database2);
        dbNotReadyMsg = getResources().getString(R.string.fragment_a2_database3);
        restoreDoneMsg = getResources().getString(R.string.fragment_a2_database4);
        noBackupMsg = getResources().getString(R.string.fragment_a2_database5);
        getActivity().getString(R.string.fragment_a2_chooser);
        encryptDoneMsg = getResources().getString(R.string.main_act_msg10);
        outboxAddedMsg = getResources().getString(R.string.fragment_a1_email);
        alreadyInOutboxMsg = getResources().getString(R.string.fragment_a2_email);

        new FileOpener(getActivity());
        fileTask = new FileTask();
        databaseTask = new DatabaseTask();

    }

    /**
     * Dispatches the three image buttons wired in onViewCreated(), by view id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_flag_a2) {
            // The picker opens only when storage is available, and its result comes back with code
            // 5. Otherwise an error dialog and sound are shown.
            if (StorageUtils.isAvailable()) {
                setLockIcon(true);
                setUnlockIcon(true);
                Intent chooseIntent = new Intent(getActivity(), FileActivity.class);
                // Two different values go to FileActivity: the host's charset name as "encoding"
                // and the engine's password as "password".
                chooseIntent.putExtra("encoding", hostCallbacks.getCharsetName());
                chooseIntent.putExtra("password", hostCallbacks.getCryptoEngine().getPassword());
                startActivityForResult(chooseIntent, 5);
            } else {
                ErrorDialog errorDlg = ErrorDialog.create();
                errorDlg.setMessage(noStorageMsg);
                errorDlg.show(getActivity().getSupportFragmentManager(), "");
                errorPlayer = MediaPlayer.create(getActivity(), R.raw.error);
                errorPlayer.setOnCompletionListener(MediaPlayer::release);
                errorPlayer.start();
            }
        } else if (v.getId() == R.id.imageView17) {
            // Restore: the host's files are scanned for the database marker header. With exactly
            // one match it is restored at once, with several a chooser opens, and with none an
            // error is shown. The session is closed again when the method leaves.
            hostCallbacks.openSession();
            File[] backupFiles = hostCallbacks.listFiles();
            ArrayList<String> dbFiles = new ArrayList<String>();
            for (File backupFile : backupFiles) {
                if (dbCipher.matchesHeader(backupFile.getAbsolutePath(), "Database_belongs_to_CryptoChat")) {
                    dbFiles.add(backupFile.getAbsolutePath());
                }
            }
            if (dbFiles.size() == 1) {
                databaseTask.prepare(false, getActivity().getApplicationContext().getDatabasePath("cryptochat_database.db").getAbsolutePath(), dbFiles.get(0));
                databaseTask.open();
                databaseTask.startWorker();
            } else if (dbFiles.size() > 1) {
                Intent intent = new Intent(getActivity(), DialogActivity2.class);
                intent.putStringArrayListExtra("databases", dbFiles);
                startActivityForResult(intent, 8);
            } else {
                ErrorDialog errorDlg = ErrorDialog.create();
                errorDlg.setMessage(noBackupMsg);
                errorDlg.show(getActivity().getSupportFragmentManager(), "");
                errorPlayer = MediaPlayer.create(getActivity(), R.raw.error);
                errorPlayer.setOnCompletionListener(MediaPlayer::release);
                errorPlayer.start();
            }
            hostCallbacks.openSession().close();
        } else if (v.getId() == R.id.imageView18) {
            // A backup needs a readable database with at least one table. Otherwise an error is
            // shown and nothing is written.
            if (hostCallbacks.openSession().getReadableDatabase() == null || hostCallbacks.openSession().countTables() <= 0) {
                ErrorDialog errorDlg = ErrorDialog.create();
                errorDlg.setMessage(dbNotReadyMsg);
                errorDlg.show(getActivity().getSupportFragmentManager(), "");
                errorPlayer = MediaPlayer.create(getActivity(), R.raw.error);
                errorPlayer.setOnCompletionListener(MediaPlayer::release);
                errorPlayer.start();
                return;
            }
            // If a backup already exists in the storage folder, a ConfirmDialog that holds this
            // fragment is shown. backupDatabase() runs directly only when there is none.
            File oldBackup = new File(hostCallbacks.getStorageDir().getAbsolutePath() + "/cryptochat_database.db");
            if (oldBackup.exists()) {
                ConfirmDialog backupDialog = ConfirmDialog.newInstance();
                backupDialog.setFileManager(this);
                backupDialog.show(getActivity().getSupportFragmentManager(), "");
            } else {
                backupDatabase();
            }
        }
    }

    /**
     * An existing folder of that name is left as it is. The list is reloaded in both cases.
     */
    @Override
    public void createFolder(String name) {
        File newFolder = new File(currentDir + "/" + name);
        if (!newFolder.exists()) {
            newFolder.mkdir();
        }
        reloadFileList();
    }

    /**
     * Backup: encrypts the app's database file into the storage folder. The output is written as
     * ".part" first and renamed in complete().
     */
    @Override
    public void backupDatabase() {
        databaseTask.prepare(true,  hostCallbacks.getStorageDir().getAbsolutePath() + "/cryptochat_database.db", getActivity().getApplicationContext().getDatabasePath("cryptochat_database.db").getAbsolutePath() );
        databaseTask.open();
        databaseTask.startWorker();
    }

    @Override
    public String getStorageRootPath()
    {
        // The root set in onAttach() or onActivityCreated(). It does not change while the user
        // moves into subfolders.
        return storageRoot.getAbsolutePath();
    }

    @Override
    public void renameItem(File selFile, String newName) {
        String info;
        // The message is chosen before the rename, while selFile's path still exists.
        if (!selFile.isDirectory()) {
            info = getActivity().getString(R.string.string103);
        } else {
            info = getActivity().getString(R.string.string112);
        }
        // The first listed entry with the same name is renamed within its own folder. Example:
        // "/a/b/x.txt" keeps "/a/b/" and adds newName. If no entry matches, nothing is renamed.
        for (int i = 0; i < currentFiles.length; i++) {
            if (currentFiles[i].getName().contentEquals(selFile.getName())) {
                String filePath = currentFiles[i].getPath();
                String parentPath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
                File updatedFile = new File(parentPath + newName);
                currentFiles[i].renameTo(updatedFile);
                break;
            }
        }
        reloadFileList();
        if (!selFile.isDirectory()) {
            Snackbar.make(rootView, info, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Ends the outbox animation. It stops the redraw loop, shows the list again, asks the host to
     * update the outbox count and confirms with a snackbar.
     */
    @Override
    public void onAnimationFinished() {
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
        setProgressVisible(false);
        hostCallbacks.showOutboxCount();
        Snackbar.make(rootView, outboxAddedMsg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Pending runnables and running tasks are stopped when the view goes away, because they write
     * to views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseTasks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tasks' worker threads end with the page.
        fileTask.executor.shutdown();
        // shutdown() lets a loop already running finish, and accepts no new jobs.
        databaseTask.executor.shutdown();
    }

    @Override
    public void deleteAll() {
        // Every entry of the current folder is deleted. Errors are ignored for each entry, so one
        // failure does not stop the rest.
        for (File file : currentDir.listFiles()) {
            // The folder is read from disk here, not from currentFiles, so entries missing from
            // the listing are deleted too.
            try {
                fileManager.deleteRecursive(file);
            } catch(Exception e){}
        }
        reloadFileList();
        Snackbar.make(rootView, getActivity().getString(R.string.string116), Snackbar.LENGTH_SHORT).show();
    }

    /**
     * The message is chosen before deleting, while selFile still exists. If the path is still
     * there afterwards, a failure message replaces it. Example: "File a.txt deleted." or "a.txt
     * could not be deleted.".
     */
    @Override
    public void deleteItem(File selFile) {
        String name = selFile.getName();
        String info;
        if (!selFile.isDirectory()) {
            info = "File " + name + " deleted.";
        } else {
            info = getActivity().getString(R.string.string113);
        }
        try {
            fileManager.deleteRecursive(selFile);
        } catch(Exception e){}
        if (selFile.exists())
            info = name + " could not be deleted.";
        reloadFileList();
        Snackbar.make(rootView, info, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Matches by name only against the current listing, not by full path. Example: "/other/a.txt"
     * counts as present when "a.txt" is listed.
     */
    @Override
    public boolean containsFile(File targetFile) {
        String name = targetFile.getName();
        boolean exists = false;
        for (int i = 0; i < currentFiles.length; i++) {
            if (currentFiles[i].getName().contentEquals(name)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Checks the disk in currentDir directly, so it also sees entries not yet in the listing.
     */
    @Override
    public boolean fileExists(String targetName) {
        File existing = new File(currentDir + "/" + targetName);
        return existing.exists();
    }

    /**
     * If a file row still shows a temporary label, such as the size text, its real name is put
     * back when the page becomes visible again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (selectedItem != null && !selectedItem.isDirectory()) {
            fileAdapter.setItemLabel(selectedPosition, selectedItem.getName());
        }
    }

    /**
     * Redraws the progress view every 40 ms, about 25 frames per second. It runs until
     * progressHandler is cleared in onAnimationFinished() or releaseTasks().
     */
    private Runnable progressRefresher = new Runnable() {
        @Override
        public void run() {
            progressView.postInvalidate();
            progressHandler.postDelayed(this, 40);
        }
    };

    /**
     * Writes the time since startTime once a second. Example: 65000 ms shows "01:05". It stops
     * when setControlsVisible() or releaseTasks() clears uiHandler.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            currentTime = System.currentTimeMillis();
            long elapsed = currentTime - startTime;
            String timeStr = formatElapsed(elapsed);
            elapsedText.setText(timeStr);
            uiHandler.postDelayed(this, 1000);
        }
    };
}
