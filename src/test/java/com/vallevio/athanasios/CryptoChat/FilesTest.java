/*
 * Robolectric tests of the Files page on page 1 and the pickers it starts: browsing the app's
 * "CryptoChat" folder with its icons, counts, sizes and path, choosing a file from device storage,
 * encrypting and decrypting with the marker, cancelling, the open, delete, rename and move
 * options, the folder menu, and backing up and restoring the chats database. Jobs that run on the
 * app's own threads are awaited with waitUntil, usually until the output exists and the file list
 * is visible again. Where a test must act before a worker's first progress reaches the main
 * thread, it holds the main looper's queue. Several tests recreate the activity to check that
 * dialogs and choices survive.
 */
package com.vallevio.athanasios.CryptoChat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.vallevio.athanasios.CryptoChat.dialog.ClearHistoryDialog;
import com.vallevio.athanasios.CryptoChat.dialog.ConfirmDialog;
import com.vallevio.athanasios.CryptoChat.dialog.ErrorDialog;
import com.vallevio.athanasios.CryptoChat.dialog.FileChooserDialog;
import com.vallevio.athanasios.CryptoChat.dialog.FileChooserDialog2;
import com.vallevio.athanasios.CryptoChat.dialog.FileOptionsDialog;
import com.vallevio.athanasios.CryptoChat.dialog.FileSendDialog;
import com.vallevio.athanasios.CryptoChat.dialog.InputDialog;
import com.vallevio.athanasios.CryptoChat.dialog.MessageDialog;
import com.vallevio.athanasios.CryptoChat.dialog.NameInputDialog;
import com.vallevio.athanasios.CryptoChat.dialog.ProgressDialog;
import com.vallevio.athanasios.CryptoChat.dialog.RenameFileDialog;
import com.vallevio.athanasios.CryptoChat.files.FileBrowser.FileEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class FilesTest extends AppTest {

    private static File appFolder() {
        // The app folder sits under the external files directory, and it is made here so tests can
        // fill it before the app starts.
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "CryptoChat");
        folder.mkdirs();
        return folder;
    }

    private static File write(File dir, String name, byte[] content) throws Exception {
        dir.mkdirs();
        // Makes the parent folders first, so a nested path like "trip/day1" needs no other setup.
        return Files.write(new File(dir, name).toPath(), content).toFile();
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes repeatable, so two files of the same size get the
        // same content.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** Swipes to page 1, "Files". */
    private static FileBrowserFragment filesPage(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        // page finds the fragment by the pager's tag for position 1.
        return page(activity, 1);
    }

    private static ListView list(FileBrowserFragment files) {
        return files.getView().findViewById(R.id.filesPath);
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads the adapter rather than child views, so rows not laid out yet are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((FileEntry) list.getAdapter().getItem(i)).getName());
        return names;
    }

    private static FileEntry entry(ListView list, String name) {
        return (FileEntry) list.getAdapter().getItem(rows(list).indexOf(name));
    }

    private static void tap(ListView list, String name) {
        int position = rows(list).indexOf(name);
        assertTrue(name, position >= 0);
        // Builds the row view through the adapter, so the click works for rows the list has not
        // drawn.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        idle();
    }

    private static String errorShown(MainActivity activity) {
        // The message line of the ErrorDialog on screen; a test calls it only after an error is
        // expected.
        return ((TextView) shownDialog(activity, ErrorDialog.class).findViewById(R.id.dialog_text2)).getText().toString();
    }

    private static String status(FileBrowserFragment files) {
        return ((TextView) files.getView().findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void browsingTheAppFolderShowsIconsCountsSizesAndPath() throws Exception {
        File app = appFolder();
        // Twelve ASCII characters, so the file holds 12 bytes.
        write(app, "notes.txt", "twelve bytes".getBytes());
        write(app, "photo.png", randomBytes(1500));
        write(new File(app, "docs"), "a.txt", "abc".getBytes());
        write(new File(app, "docs"), "b.bin", randomBytes(40000));
        new File(app, "empty").mkdir();
        MainActivity activity = startWithPassword("pw");
        FileBrowserFragment files = filesPage(activity);
        ListView list = list(files);

        // Folders come before files here, each group by name.
        assertEquals(List.of("docs", "empty", "notes.txt", "photo.png"), rows(list));
        // The count takes all four entries, folders included; 0.04 MB takes in the 40,003 bytes
        // inside docs, since the 1,512 top-level bytes alone would round to 0.00.
        assertEquals("4 files, 0.04 MB", status(files));
        // A folder's size text is its entry count, a.txt and b.bin here.
        assertEquals("2 items", entry(list, "docs").getSizeText());
        assertEquals(R.drawable.directory_full_icon, entry(list, "docs").getIconRes());
        assertEquals(R.drawable.directory_empty_icon, entry(list, "empty").getIconRes());
        assertEquals(R.drawable.text_file, entry(list, "notes.txt").getIconRes());
        assertEquals(R.drawable.image_file, entry(list, "photo.png").getIconRes());

        tap(list, "docs");
        // Inside a subfolder ".." is listed first, to go back up.
        assertEquals(List.of("..", "a.txt", "b.bin"), rows(list));
        assertEquals(R.drawable.directory_up, entry(list, "..").getIconRes());
        // Only a.txt and b.bin count; the ".." row is not a file. 3 + 40,000 bytes round to 0.04
        // MB.
        assertEquals("2 files, 0.04 MB", status(files));
        click(files.getView(), R.id.imageView);
        TextView path = shownDialog(activity, MessageDialog.class).findViewById(R.id.textView);
        // The path dialog shows the folder from "Android/data/..." down.
        assertEquals("Android/data/com.vallevio.athanasios.CryptoChat/CryptoChat/docs", path.getText().toString());
        tap(list, "..");
        assertEquals("4 files, 0.04 MB", status(files));

        tap(list, "photo.png");
        // A tap swaps the file's name for its size for a while: 1,500 bytes over 1,000,000 gives
        // 0.0015 MB at four decimals. photo.png is row 3.
        assertEquals("Size: 0.0015 MB", rows(list).get(3));
        // After 1.3 s of main-looper time the name is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("photo.png", rows(list).get(3));
    }

    @Test
    public void iconsFollowTheTypeAndALongFolderHasGoBackAtBothEnds() throws Exception {
        File mix = new File(appFolder(), "mix");
        String[] names = {"app.apk", "chats.db", "clip.mp4", "letter.docx", "pack.zip", "README",
                "report.pdf", "sheet.xlsx", "slides.pptx", "song.mp3", "tune.m4p"};
        for (String name : names)
            write(mix, name, name.getBytes());
        new File(mix, "Music").mkdir();
        FileBrowserFragment files = filesPage(startWithPassword("pw"));
        tap(list(files), "mix");
        List<String> rows = rows(list(files));
        assertEquals("..", rows.get(0));
        assertEquals("..", rows.get(rows.size() - 1));
        // Music is a folder, so it sorts right after the first "..", ahead of the files.
        assertEquals("Music", rows.get(1));
        int[] icons = {R.drawable.executable_file, R.drawable.database_file, R.drawable.video_file, R.drawable.word_file,
                R.drawable.compressed_file, R.drawable.unknown_file, R.drawable.pdf_file, R.drawable.excel_file,
                R.drawable.powerpoint_file, R.drawable.audio_file, R.drawable.audio_file};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], icons[i], entry(list(files), names[i]).getIconRes());
        assertEquals(R.drawable.directory_music_icon, entry(list(files), "Music").getIconRes());
        // An empty folder reads "0 items".
        assertEquals("0 items", entry(list(files), "Music").getSizeText());
    }

    @Test
    public void pickingAnEncryptedFileFromStorageSetsTheUnlockIconAndItDecrypts() throws Exception {
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        File plain = write(download, "letter.txt", "dear friend".getBytes());
        CryptoEngine engine = new CryptoEngine("pw"); // a friend's file locked with the same password
        // Writes E_letter.txt into Download under "pw", the password the app starts with below, so
        // the app can decrypt it later.
        engine.open(download + "/", plain.getPath(), "E_letter.txt", true);
        engine.finishChunk(true);
        engine.close();
        MainActivity activity = startWithPassword("pw");
        FileBrowserFragment files = filesPage(activity);
        // Discards the start's permission request so the next lookup sees only what the button
        // starts.
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request of the start
        click(files.getView(), R.id.img_flag_a2);
        // storage not mounted: the app says so and starts nothing
        assertEquals("The device storage is not available.", errorShown(activity));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(files.getView(), R.id.img_flag_a2);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileActivity.class.getName(), request.getComponent().getClassName());
        FileActivity chooser = Robolectric.buildActivity(FileActivity.class, request).setup().get();
        ListView list = chooser.findViewById(R.id.filechooser_listView);
        tap(list, "Download");
        // In a folder the chooser lists ".." and then the files by name.
        assertEquals(List.of("..", "E_letter.txt", "letter.txt"), rows(list));
        // Back moves the chooser up one folder, where Download is listed again.
        chooser.onBackPressed();
        assertTrue(rows(list).contains("Download"));
        tap(list, "Download");
        tap(list, "E_letter.txt");
        // Confirming the pick ends the chooser with the full path under "FilePath".
        click(shownDialog(chooser, FileChooserDialog.class).getWindow().getDecorView(), R.id.textView);
        assertTrue(chooser.isFinishing());
        assertEquals(download + "/E_letter.txt", shadowOf(chooser).getResultIntent().getStringExtra("FilePath"));

        // The chooser was built apart, so its result is passed to MainActivity by hand.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        idle();
        ImageView unlock = files.getView().findViewById(R.id.button2_a2);
        // Picking a marked file puts the unlock drawable on button2_a2.
        assertEquals(R.drawable.unlock2_128, shadowOf(unlock.getDrawable()).getCreatedFromResId());
        click(files.getView(), R.id.button2_a2); // the output goes to the app folder
        // Decrypted output is named with "D_" before the input's name.
        File decrypted = new File(appFolder(), "D_E_letter.txt");
        // The list is hidden while a job runs; its coming back means the job is done.
        waitUntil(() -> decrypted.exists() && list(files).getVisibility() == View.VISIBLE);
        assertEquals("dear friend", new String(Files.readAllBytes(decrypted.toPath())));
    }

    @Test
    public void theStorageChooserStillReturnsThePickAfterTheScreenTurns() throws Exception {
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        write(download, "letter.txt", "dear friend".getBytes());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = startWithPassword("pw");
        FileBrowserFragment files = filesPage(activity);
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request of the start
        click(files.getView(), R.id.img_flag_a2);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<FileActivity> chooser = Robolectric.buildActivity(FileActivity.class, request).setup();
        tap(chooser.get().findViewById(R.id.filechooser_listView), "Download");
        tap(chooser.get().findViewById(R.id.filechooser_listView), "letter.txt");
        chooser.recreate();
        idle();
        click(shownDialog(chooser.get(), FileChooserDialog.class).getWindow().getDecorView(), R.id.textView);
        assertTrue(chooser.get().isFinishing());
        assertEquals(download + "/letter.txt", shadowOf(chooser.get()).getResultIntent().getStringExtra("FilePath"));
    }

    /**
     * Every encrypted file starts with these bytes, as the next test checks.
     */
    private static final byte[] MARKER = "Proudly_encrypted_with_cryptochat!".getBytes();

    /** Taps the file, then the lock or unlock button, and waits for the output file. */
    private static File run(FileBrowserFragment files, String name, int button, String output) throws Exception {
        tap(list(files), name);
        click(files.getView(), button);
        File out = new File(appFolder(), output);
        // Both conditions are needed: the output can appear while the job still writes and the
        // list is still hidden.
        waitUntil(() -> out.exists() && list(files).getVisibility() == View.VISIBLE);
        return out;
    }

    @Test
    public void encryptingAFileWritesTheMarkedCopyThatDecryptsBackByteForByte() throws Exception {
        // 70,001 bytes, one more than a multiple of 16, to show the padding below.
        byte[] data = randomBytes(70001);
        write(appFolder(), "data.bin", data);
        FileBrowserFragment files = filesPage(startWithPassword("pw"));
        tap(list(files), "data.bin");
        // Clicked without idling, so the running state can be read before the worker's end
        // arrives.
        files.getView().findViewById(R.id.button_a2).performClick();
        // while it runs: the dial, the cancel button, the output name, the size and what is done
        assertEquals(View.VISIBLE, files.getView().findViewById(R.id.customView2).getVisibility());
        assertEquals(View.VISIBLE, files.getView().findViewById(R.id.button3_a2).getVisibility());
        assertEquals("E_data.bin", status(files));
        // 70,001 bytes over 1,000,000 gives 0.0700 MB at four decimals.
        assertEquals("0.0700 MB", ((TextView) files.getView().findViewById(R.id.textView_info)).getText().toString());
        assertEquals("Encrypting...", ((TextView) files.getView().findViewById(R.id.textView_info3)).getText().toString());
        File encrypted = new File(appFolder(), "E_data.bin");
        waitUntil(() -> encrypted.exists() && list(files).getVisibility() == View.VISIBLE);
        assertEquals("File encrypted", snackbar(files.getActivity()));

        byte[] content = Files.readAllBytes(encrypted.toPath());
        assertArrayEquals(MARKER, Arrays.copyOf(content, MARKER.length));
        // After the marker, 70,001 bytes grow to 70,016, the next whole number of 16-byte blocks
        // (4,376 × 16).
        assertEquals(MARKER.length + 70016, content.length);
        assertEquals(R.drawable.encrypted_file, entry(list(files), "E_data.bin").getIconRes());
        File decrypted = run(files, "E_data.bin", R.id.button2_a2, "D_E_data.bin");
        assertEquals("File decrypted", snackbar(files.getActivity()));
        assertArrayEquals(data, Files.readAllBytes(decrypted.toPath()));
        // Only data.bin, E_data.bin and D_E_data.bin remain; no temporary file is left.
        assertEquals(3, appFolder().list().length);
    }

    @Test
    public void aTapAfterTheListIsRebuiltLeavesTheOtherRowsNames() throws Exception {
        write(appFolder(), "notes.txt", "dear".getBytes());
        write(appFolder(), "photo.jpg", randomBytes(100));
        FileBrowserFragment files = filesPage(startWithPassword("pw"));
        run(files, "notes.txt", R.id.button_a2, "E_notes.txt");
        tap(list(files), "photo.jpg");
        // Only the tapped row changes: photo.jpg's 100 bytes show as 0.0001 MB while the rebuilt
        // rows keep their names.
        assertEquals(List.of("E_notes.txt", "notes.txt", "Size: 0.0001 MB"), rows(list(files)));
    }

    @Test
    public void cancellingRemovesTheTemporaryFileAndLeavesNoOutput() throws Exception {
        // 100,000 bytes, so the job takes several chunks and is still running when cancel is
        // tapped.
        write(appFolder(), "big.bin", randomBytes(100000));
        FileBrowserFragment files = filesPage(startWithPassword("pw"));
        tap(list(files), "big.bin");
        // the worker posts its first progress to the main queue after one chunk: holding the queue
        // keeps it there until the cancel tap is in
        synchronized (Looper.getMainLooper().getQueue()) {
            files.getView().findViewById(R.id.button_a2).performClick();
            // big.bin plus the temporary output.
            assertEquals(2, appFolder().list().length); // the temporary file is written
            View cancel = files.getView().findViewById(R.id.button3_a2);
            assertEquals(View.VISIBLE, cancel.getVisibility());
            cancel.performClick();
        }
        waitUntil(() -> list(files).getVisibility() == View.VISIBLE);
        assertArrayEquals(new String[]{"big.bin"}, appFolder().list());
        // The cancel button hides again once the job has stopped.
        assertEquals(View.GONE, files.getView().findViewById(R.id.button3_a2).getVisibility());
    }

    /** Picks a menu item of the popup menu last shown. */
    private static void menu(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the chosen item, as Robolectric shows no
        // real menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    @Test
    public void lockAndUnlockGoByTheMarkerAndChunkEdgesAndAWrongPasswordFail() throws Exception {
        write(appFolder(), "notes.txt", "Meet me at noon.".getBytes());
        write(appFolder(), "empty.txt", new byte[0]);
        // 31,999 bytes pad up to 32,000, a multiple of 16.
        write(appFolder(), "edge.bin", randomBytes(31999)); // its encryption ends on a chunk edge
        MainActivity activity = startWithPassword("pw");
        FileBrowserFragment files = filesPage(activity);
        for (String name : new String[]{"notes.txt", "empty.txt", "edge.bin"}) {
            // Round-trips each file, the 0-byte one included, and compares the "D_E_" output with
            // the original.
            run(files, name, R.id.button_a2, "E_" + name);
            File decrypted = run(files, "E_" + name, R.id.button2_a2, "D_E_" + name);
            assertArrayEquals(name, Files.readAllBytes(new File(appFolder(), name).toPath()), Files.readAllBytes(decrypted.toPath()));
        }
        // lock takes only unmarked files, unlock only marked ones
        tap(list(files), "E_notes.txt");
        click(files.getView(), R.id.button_a2);
        tap(list(files), "notes.txt");
        click(files.getView(), R.id.button2_a2);
        // Neither tap produced output: 3 originals + 3 "E_" + 3 "D_E_" files make 9.
        assertEquals(9, appFolder().list().length);

        // another password: the marked file does not decrypt, and nothing is left behind
        click(activity.getSupportActionBar().getCustomView(), R.id.imageButton);
        menu(R.id.action_settings);
        Dialog passwordDialog = shownDialog(activity, InputDialog.class);
        ((EditText) passwordDialog.findViewById(R.id.alert_ed)).setText("other");
        click(passwordDialog.getWindow().getDecorView(), R.id.textView);
        // Removes the earlier decrypt so that any new output would show up as an extra file.
        new File(appFolder(), "D_E_notes.txt").delete();
        tap(list(files), "E_notes.txt");
        click(files.getView(), R.id.button2_a2);
        waitUntil(() -> shownDialog(activity, ErrorDialog.class) != null && list(files).getVisibility() == View.VISIBLE);
        assertEquals("Encryption or decryption failed. Check the password and the input.", errorShown(activity));
        // 8 files, one fewer than before the delete: the failed decrypt left nothing behind.
        assertEquals(8, appFolder().list().length);
    }

    private static Dialog longPress(FileBrowserFragment files, String name) {
        ListView list = list(files);
        int position = rows(list).indexOf(name);
        // Calls the long-click listener directly with no row view, as a real long press would
        // reach it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
        return shownDialog(files.getActivity(), FileOptionsDialog.class);
    }

    @Test
    public void fileOptionsOpenDeleteRenameAndMove() throws Exception {
        File app = appFolder();
        write(app, "notes.txt", "Meet me at noon.".getBytes());
        write(app, "photo.png", randomBytes(1500));
        write(new File(app, "docs"), "a.txt", "abc".getBytes());
        MainActivity activity = startWithPassword("pw");
        FileBrowserFragment files = filesPage(activity);

        // textView is the open option.
        click(longPress(files, "notes.txt").getWindow().getDecorView(), R.id.textView); // open
        Intent open = shadowOf(activity).getNextStartedActivity();
        // No app can view the file here, so the view intent comes wrapped in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, open.getAction()); // no viewer is installed
        open = open.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        // The file is shared as a content URI through the app's FileProvider under the "app_files"
        // path.
        assertEquals("content://com.vallevio.athanasios.CryptoChat.provider/app_files/CryptoChat/notes.txt", open.getData().toString());
        // Reading the URI back proves it resolves to notes.txt.
        assertEquals("Meet me at noon.", new String(activity.getContentResolver().openInputStream(open.getData()).readAllBytes()));

        // textView2 is delete; the FileSendDialog that follows confirms it with textView.
        click(longPress(files, "photo.png").getWindow().getDecorView(), R.id.textView2); // delete
        click(shownDialog(activity, FileSendDialog.class).getWindow().getDecorView(), R.id.textView);
        assertFalse(new File(app, "photo.png").exists());
        assertEquals(List.of("docs", "notes.txt"), rows(list(files)));
        assertEquals("File photo.png deleted.", snackbar(activity));

        click(longPress(files, "notes.txt").getWindow().getDecorView(), R.id.textView3); // rename
        Dialog rename = shownDialog(activity, RenameFileDialog.class);
        EditText name = rename.findViewById(R.id.alert_ed_add);
        name.setText("docs");
        // "docs" is taken, so the warning shows and the next confirm leaves the dialog open.
        assertEquals(View.VISIBLE, rename.findViewById(R.id.textView3).getVisibility());
        click(rename.getWindow().getDecorView(), R.id.textView);
        assertTrue(rename.isShowing());
        name.setText("memo.txt");
        assertEquals(View.INVISIBLE, rename.findViewById(R.id.textView3).getVisibility());
        click(rename.getWindow().getDecorView(), R.id.textView);
        assertEquals(List.of("docs", "memo.txt"), rows(list(files)));
        assertEquals("File renamed", snackbar(activity));

        // textView4 is move; it opens FileChooserDialog2 to pick the target folder.
        click(longPress(files, "memo.txt").getWindow().getDecorView(), R.id.textView4); // move
        Dialog move = shownDialog(activity, FileChooserDialog2.class);
        ListView folders = move.findViewById(R.id.filechooser_listView);
        tap(folders, "docs");
        // The chooser shows the target from the app folder down.
        assertEquals("CryptoChat/docs", ((TextView) move.findViewById(R.id.dir_textView)).getText().toString());
        // the copy posts its first progress to the main queue: holding the queue keeps it there
        synchronized (Looper.getMainLooper().getQueue()) {
            click(move.getWindow().getDecorView(), R.id.textView);
            TextView count = shownDialog(activity, ProgressDialog.class).findViewById(R.id.textView);
            // One item to move and none done yet.
            assertEquals("Completed 0/1", count.getText().toString());
        }
        // A move copies, then removes the source; waiting for memo.txt to go and the progress
        // dialog to close covers both.
        waitUntil(() -> !new File(app, "memo.txt").exists() && shownDialog(activity, ProgressDialog.class) == null);
        assertEquals("Meet me at noon.", new String(Files.readAllBytes(new File(app, "docs/memo.txt").toPath())));
        assertEquals(List.of("docs"), rows(list(files)));
        assertEquals("File moved", snackbar(activity));
    }

    @Test
    public void theFileOptionsStayForTheirFileAfterTheScreenTurns() throws Exception {
        write(appFolder(), "notes.txt", "Meet me at noon.".getBytes());
        write(appFolder(), "photo.png", randomBytes(1500));
        ActivityController<MainActivity> app = launchWithPassword("pw");
        longPress(filesPage(app.get()), "photo.png");
        // The options dialog is open for photo.png when the activity is recreated.
        app.recreate();
        idle();
        MainActivity activity = app.get();
        click(shownDialog(activity, FileOptionsDialog.class).getWindow().getDecorView(), R.id.textView2); // delete
        click(shownDialog(activity, FileSendDialog.class).getWindow().getDecorView(), R.id.textView);
        assertFalse(new File(appFolder(), "photo.png").exists());
        // After the recreate the page is looked up again, as the old fragment is gone.
        assertEquals(List.of("notes.txt"), rows(list(page(activity, 1))));
    }

    @Test
    public void theFolderChosenToMoveIntoStaysAfterTheScreenTurns() throws Exception {
        File app = appFolder();
        write(app, "memo.txt", "Meet me at noon.".getBytes());
        new File(app, "docs").mkdir();
        ActivityController<MainActivity> controller = launchWithPassword("pw");
        click(longPress(filesPage(controller.get()), "memo.txt").getWindow().getDecorView(), R.id.textView4); // move
        // docs is chosen before the recreate and must still be the target after it.
        tap((ListView) shownDialog(controller.get(), FileChooserDialog2.class).findViewById(R.id.filechooser_listView), "docs");
        controller.recreate();
        idle();
        MainActivity activity = controller.get();
        Dialog move = shownDialog(activity, FileChooserDialog2.class);
        assertEquals("CryptoChat/docs", ((TextView) move.findViewById(R.id.dir_textView)).getText().toString());
        click(move.getWindow().getDecorView(), R.id.textView);
        waitUntil(() -> !new File(app, "memo.txt").exists() && shownDialog(activity, ProgressDialog.class) == null);
        assertEquals("Meet me at noon.", new String(Files.readAllBytes(new File(app, "docs/memo.txt").toPath())));
        assertEquals("File moved", snackbar(activity));
    }

    @Test
    public void movingAFolderCopiesItsTreeAndRemovesTheOriginal() throws Exception {
        File app = appFolder();
        byte[] photo = randomBytes(250000);
        // 250,000 bytes, over several chunks, two levels deep.
        write(new File(app, "trip/day1"), "photo.jpg", photo);
        write(new File(app, "trip"), "plan.txt", "north".getBytes());
        new File(app, "archive").mkdir();
        MainActivity activity = startWithPassword("pw");
        FileBrowserFragment files = filesPage(activity);
        Dialog options = longPress(files, "trip");
        assertEquals(View.GONE, options.findViewById(R.id.textView).getVisibility()); // no "open" for a folder
        click(options.getWindow().getDecorView(), R.id.textView4);
        Dialog move = shownDialog(activity, FileChooserDialog2.class);
        tap((ListView) move.findViewById(R.id.filechooser_listView), "archive");
        click(move.getWindow().getDecorView(), R.id.textView);
        // The folder is gone only after the whole tree has been copied and the original removed.
        waitUntil(() -> !new File(app, "trip").exists() && shownDialog(activity, ProgressDialog.class) == null);
        assertArrayEquals(photo, Files.readAllBytes(new File(app, "archive/trip/day1/photo.jpg").toPath()));
        assertEquals("north", new String(Files.readAllBytes(new File(app, "archive/trip/plan.txt").toPath())));
        assertEquals("Folder moved", snackbar(activity));
        // Only archive is left at the top, with trip inside it.
        assertEquals(List.of("archive"), rows(list(files)));
    }

    @Test
    public void cancellingAFolderMoveKeepsTheFolderAndWhatTheTargetHeld() throws Exception {
        File app = appFolder();
        byte[] film = randomBytes(300000);
        write(new File(app, "trip"), "film.mp4", film);
        write(new File(app, "trip"), "plan.txt", "north".getBytes());
        // archive/trip already exists, so the cancelled move must not remove what it held.
        write(new File(app, "archive/trip"), "mine.txt", "keep".getBytes()); // the target already holds a file
        MainActivity activity = startWithPassword("pw");
        FileBrowserFragment files = filesPage(activity);
        click(longPress(files, "trip").getWindow().getDecorView(), R.id.textView4);
        Dialog move = shownDialog(activity, FileChooserDialog2.class);
        tap((ListView) move.findViewById(R.id.filechooser_listView), "archive");
        // the copy posts its first progress to the main queue: holding the queue keeps it there
        synchronized (Looper.getMainLooper().getQueue()) {
            click(move.getWindow().getDecorView(), R.id.textView);
            click(shownDialog(activity, ProgressDialog.class).getWindow().getDecorView(), R.id.textView3); // cancel
        }
        waitUntil(() -> "Move cancelled".equals(snackbar(activity)));
        assertArrayEquals(film, Files.readAllBytes(new File(app, "trip/film.mp4").toPath()));
        assertEquals("north", new String(Files.readAllBytes(new File(app, "trip/plan.txt").toPath())));
        // Only mine.txt is left in the target: the partly copied files were removed.
        assertArrayEquals(new String[]{"mine.txt"}, new File(app, "archive/trip").list());
        // trip stays listed at the top next to archive.
        assertEquals(List.of("archive", "trip"), rows(list(files)));
    }

    @Test
    public void folderMenuMakesAFolderRefusingAnExistingNameAndDeletesAll() throws Exception {
        File app = appFolder();
        write(app, "notes.txt", "Meet me at noon.".getBytes());
        write(new File(app, "docs"), "a.txt", "abc".getBytes());
        MainActivity activity = startWithPassword("pw");
        FileBrowserFragment files = filesPage(activity);

        // button6 opens the folder menu; action2_settings4 makes a new folder.
        click(files.getView(), R.id.button6);
        menu(R.id.action2_settings4);
        Dialog name = shownDialog(activity, NameInputDialog.class);
        ((EditText) name.findViewById(R.id.alert_ed_add)).setText("docs");
        assertEquals(View.VISIBLE, name.findViewById(R.id.textView3).getVisibility());
        click(name.getWindow().getDecorView(), R.id.textView);
        // "docs" exists, so the name is refused and the dialog stays.
        assertTrue(name.isShowing());
        ((EditText) name.findViewById(R.id.alert_ed_add)).setText("music");
        click(name.getWindow().getDecorView(), R.id.textView);
        assertTrue(new File(app, "music").isDirectory());
        assertEquals(List.of("docs", "music", "notes.txt"), rows(list(files)));
        // The new folder is empty and gets the empty-folder icon.
        assertEquals(R.drawable.directory_empty_icon, entry(list(files), "music").getIconRes());

        tap(list(files), "docs");
        click(files.getView(), R.id.button6);
        // action2_settings5 deletes everything in the folder shown, here docs.
        menu(R.id.action2_settings5);
        click(shownDialog(activity, ClearHistoryDialog.class).getWindow().getDecorView(), R.id.textView);
        assertEquals("All files in this folder deleted", snackbar(activity));
        // Only ".." is left to show in the emptied docs.
        assertEquals(List.of(".."), rows(list(files)));
        assertArrayEquals(new String[0], new File(app, "docs").list());
        tap(list(files), "..");
        assertEquals(List.of("docs", "music", "notes.txt"), rows(list(files)));
        click(files.getView(), R.id.button6);
        menu(R.id.action2_settings5);
        click(shownDialog(activity, ClearHistoryDialog.class).getWindow().getDecorView(), R.id.textView);
        // At the top the same option removes folders as well, leaving the app folder empty.
        assertArrayEquals(new String[0], app.list());
    }

    /** Taps back up or restore and waits until the task ends with its snackbar. */
    private static void database(FileBrowserFragment files, int button, String done) throws Exception {
        // 0 skips the click, for a task that a dialog or an activity result started.
        if (button != 0)
            click(files.getView(), button);
        // The snackbar alone is not enough: the list must be visible again, i.e. the task ended.
        waitUntil(() -> done.equals(snackbar(files.getActivity())) && list(files).getVisibility() == View.VISIBLE);
    }

    @Test
    public void backupThenRestoreGivesTheChatsBack() throws Exception {
        MainActivity activity = startWithPassword("pw");
        FileBrowserFragment files = filesPage(activity);
        ChatStorage chats = activity.openSession();
        for (int i = 0; i < 12; i++) { // more than one 32000-byte chunk of database
            chats.createTable("friend" + i);
            chats.saveMessage("friend" + i, new EncryptionRecord(true, "secret" + i, "today"));
        }
        byte[] live = Files.readAllBytes(activity.getDatabasePath("cryptochat_database.db").toPath());
        // Checks the database really spans more than one chunk before the backup.
        assertTrue(live.length > 32000);
        database(files, R.id.imageView18, "Chats backed up to the app folder");
        byte[] backup = Files.readAllBytes(new File(appFolder(), "cryptochat_database.db").toPath());
        // A backup starts with this 30-character header.
        assertEquals("Database_belongs_to_CryptoChat", new String(backup, 0, 30));
        // After the header the backup is the live database byte for byte.
        assertArrayEquals(live, Arrays.copyOfRange(backup, 30, backup.length));

        // Changes after the backup: two chats dropped and one added, so restore must bring the 12
        // back and drop "stranger".
        chats.dropTables(new ArrayList<>(List.of("friend0", "friend1")));
        chats.createTable("stranger");
        database(files, R.id.imageView17, "Chats restored");
        ChatStorage restored = new ChatStorage(activity);
        assertEquals(12, restored.listTables().size());
        assertFalse(restored.listTables().contains("stranger"));
        // MainActivity's chat names are reloaded to match the restored tables.
        assertEquals(restored.listTables(), activity.getChatNames());
        assertEquals(1, restored.countMessages("friend0"));
        // Row ids count from 1, so row 1 is the one message saved to friend0.
        assertEquals("secret0", restored.getMessage("friend0", 1).getText());
    }

    @Test
    public void aDatabaseThatFillsItsLastChunkExactlyIsRestored() throws Exception {
        MainActivity activity = startWithPassword("pw");
        FileBrowserFragment files = filesPage(activity);
        ChatStorage chats = activity.openSession();
        File live = activity.getDatabasePath("cryptochat_database.db");
        // Adds chats until the file reaches 16 × 32,000 = 512,000 bytes; the assertion checks it
        // lands exactly there.
        for (int i = 0; live.length() < 16 * 32000; i++)
            chats.createTable("friend" + i);
        assertEquals(16 * 32000, live.length()); // the data after the backup's marker ends on a chunk edge
        database(files, R.id.imageView18, "Chats backed up to the app folder");
        chats.createTable("stranger");
        database(files, R.id.imageView17, "Chats restored");
        assertFalse(new ChatStorage(activity).listTables().contains("stranger"));
    }

    @Test
    public void turningTheScreenDuringARestoreKeepsTheChatsAsTheyWere() throws Exception {
        ActivityController<MainActivity> app = launchWithPassword("pw");
        FileBrowserFragment files = filesPage(app.get());
        ChatStorage chats = app.get().openSession();
        for (int i = 0; i < 12; i++) { // more than one 32000-byte chunk of database
            chats.createTable("friend" + i);
            chats.saveMessage("friend" + i, new EncryptionRecord(true, "secret" + i, "today"));
        }
        database(files, R.id.imageView18, "Chats backed up to the app folder");
        // Added after the backup, so a finished restore would remove it.
        chats.createTable("stranger");
        // the restore posts its first progress to the main queue: holding the queue keeps it there
        synchronized (Looper.getMainLooper().getQueue()) {
            click(files.getView(), R.id.imageView17);
            app.recreate();
        }
        Thread.sleep(500); // the restore sees the turn and stops
        idle();
        ChatStorage kept = new ChatStorage(app.get());
        // 12 chats plus "stranger" make 13: the restore changed nothing.
        assertEquals(13, kept.listTables().size());
        assertTrue(kept.listTables().contains("stranger"));
        assertEquals("secret0", kept.getMessage("friend0", 1).getText());
    }

    @Test
    public void backupAsksBeforeOverwritingRestoreListsSeveralAndBothRefuseWithoutData() throws Exception {
        // A .db file without the backup header.
        write(appFolder(), "notes.db", "not a backup".getBytes());
        MainActivity activity = startWithPassword("pw");
        FileBrowserFragment files = filesPage(activity);
        click(files.getView(), R.id.imageView17);
        // notes.db is not a backup, so there is nothing to restore.
        assertEquals("No chat backup was found in the app folder.", errorShown(activity));
        click(files.getView(), R.id.imageView18);
        assertEquals("There are no chats to back up.", errorShown(activity));
        // Still only notes.db: the refused backup wrote nothing.
        assertEquals(1, appFolder().list().length);

        ChatStorage chats = activity.openSession();
        chats.createTable("alice");
        database(files, R.id.imageView18, "Chats backed up to the app folder");
        // A backup is written as cryptochat_database.db in the app folder.
        Dialog options = longPress(files, "cryptochat_database.db"); // a backup is not opened or moved away
        assertEquals(View.GONE, options.findViewById(R.id.textView).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.textView4).getVisibility());
        click(options.getWindow().getDecorView(), R.id.textView3); // rename it to keep it
        Dialog rename = shownDialog(activity, RenameFileDialog.class);
        ((EditText) rename.findViewById(R.id.alert_ed_add)).setText("monday.db");
        click(rename.getWindow().getDecorView(), R.id.textView);

        chats.createTable("bob");
        // monday.db was renamed away, so this backup writes without asking.
        database(files, R.id.imageView18, "Chats backed up to the app folder");
        chats.createTable("carol");
        click(files.getView(), R.id.imageView18);
        // A backup already exists now, so the app asks first; textView agrees to overwrite.
        click(shownDialog(activity, ConfirmDialog.class).getWindow().getDecorView(), R.id.textView);
        database(files, 0, "Chats backed up to the app folder");
        byte[] backup = Files.readAllBytes(new File(appFolder(), "cryptochat_database.db").toPath());
        // The overwritten backup holds the latest database, carol included.
        assertArrayEquals(Files.readAllBytes(activity.getDatabasePath("cryptochat_database.db").toPath()),
                Arrays.copyOfRange(backup, 30, backup.length));
        chats.dropTables(new ArrayList<>(List.of("alice", "bob", "carol")));

        click(files.getView(), R.id.imageView17);
        // With two backups the app starts a chooser; leaving it with no pick gives an error.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle(); // the chooser of backups left without a pick
        assertEquals("No chat database could be opened.", errorShown(activity));

        click(files.getView(), R.id.imageView17);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DialogActivity2.class.getName(), request.getComponent().getClassName());
        DialogActivity2 chooser = Robolectric.buildActivity(DialogActivity2.class, request).setup().get();
        ListView list = chooser.findViewById(R.id.dialog3_listView);
        assertEquals(2, list.getAdapter().getCount()); // notes.db has no marker
        // The order in the chooser is not fixed by the test, so monday.db's position is looked up.
        int monday = "monday.db".equals(list.getAdapter().getItem(0)) ? 0 : 1;
        list.performItemClick(null, monday, monday);
        shadowOf(activity).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        database(files, 0, "Chats restored");
        // monday.db was made when alice was the only chat.
        assertEquals(List.of("alice"), new ChatStorage(activity).listTables());
    }
}
