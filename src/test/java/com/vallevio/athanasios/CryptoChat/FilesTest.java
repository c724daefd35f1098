package com.vallevio.athanasios.CryptoChat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.vallevio.athanasios.CryptoChat.dialog.ErrorDialog;
import com.vallevio.athanasios.CryptoChat.dialog.FileChooserDialog;
import com.vallevio.athanasios.CryptoChat.dialog.InputDialog;
import com.vallevio.athanasios.CryptoChat.dialog.MessageDialog;
import com.vallevio.athanasios.CryptoChat.files.FileBrowser.FileEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FilesTest extends AppTest {

    private static File appFolder() {
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "CryptoChat");
        folder.mkdirs();
        return folder;
    }

    private static File write(File dir, String name, byte[] content) throws Exception {
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), content).toFile();
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** Starts the app and swipes to page 1, "Files". */
    private static FileBrowserFragment filesPage(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        return page(activity, 1);
    }

    private static ListView list(FileBrowserFragment files) {
        return files.getView().findViewById(R.id.filesPath);
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((FileEntry) list.getAdapter().getItem(i)).getName2());
        return names;
    }

    private static FileEntry entry(ListView list, String name) {
        return (FileEntry) list.getAdapter().getItem(rows(list).indexOf(name));
    }

    private static void tap(ListView list, String name) {
        int position = rows(list).indexOf(name);
        assertTrue(name, position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        idle();
    }

    private static String status(FileBrowserFragment files) {
        return ((TextView) files.getView().findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void browsingTheAppFolderShowsIconsCountsSizesAndPath() throws Exception {
        File app = appFolder();
        write(app, "notes.txt", "twelve bytes".getBytes());
        write(app, "photo.png", randomBytes(1500));
        write(new File(app, "docs"), "a.txt", "abc".getBytes());
        write(new File(app, "docs"), "b.bin", randomBytes(40000));
        new File(app, "empty").mkdir();
        MainActivity activity = startWithPassword("pw");
        FileBrowserFragment files = filesPage(activity);
        ListView list = list(files);

        assertEquals(List.of("docs", "empty", "notes.txt", "photo.png"), rows(list));
        assertEquals("4 files, 0.04 MB", status(files));
        assertEquals("2 items", entry(list, "docs").getSizeText());
        assertEquals(R.drawable.directory_full_icon, entry(list, "docs").getIconRes());
        assertEquals(R.drawable.directory_empty_icon, entry(list, "empty").getIconRes());
        assertEquals(R.drawable.text_file, entry(list, "notes.txt").getIconRes());
        assertEquals(R.drawable.image_file, entry(list, "photo.png").getIconRes());

        tap(list, "docs");
        assertEquals(List.of("..", "a.txt", "b.bin"), rows(list));
        assertEquals(R.drawable.directory_up, entry(list, "..").getIconRes());
        assertEquals("2 files, 0.04 MB", status(files));
        files.getView().findViewById(R.id.imageView).performClick();
        idle();
        TextView path = shownDialog(activity, MessageDialog.class).findViewById(R.id.textView);
        assertEquals("Android/data/com.vallevio.athanasios.CryptoChat/CryptoChat/docs", path.getText().toString());
        tap(list, "..");
        assertEquals("4 files, 0.04 MB", status(files));

        tap(list, "photo.png");
        assertEquals("Size: 0.0015 MB", rows(list).get(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("photo.png", rows(list).get(3));
    }

    @Test
    public void pickingAFileFromStorageReturnsItsPathAndSetsTheLockIcon() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File picked = write(new File(root, "Download"), "letter.txt", "dear friend".getBytes());
        MainActivity activity = startWithPassword("pw");
        FileBrowserFragment files = filesPage(activity);
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request of the start
        click(files.getView(), R.id.img_flag_a2);
        // storage not mounted: the app says so and starts nothing
        assertEquals("The device storage is not available.", ((TextView) shownDialog(activity, ErrorDialog.class).findViewById(R.id.dialog_text2)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(files.getView(), R.id.img_flag_a2);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileActivity.class.getName(), request.getComponent().getClassName());
        FileActivity chooser = Robolectric.buildActivity(FileActivity.class, request).setup().get();
        ListView list = chooser.findViewById(R.id.filechooser_listView);
        tap(list, "Download");
        assertEquals("..", rows(list).get(0));
        chooser.onBackPressed();
        assertTrue(rows(list).contains("Download"));
        tap(list, "Download");
        tap(list, "letter.txt");
        click(shownDialog(chooser, FileChooserDialog.class).getWindow().getDecorView(), R.id.textView);
        assertTrue(chooser.isFinishing());
        assertEquals(picked.getAbsolutePath(), shadowOf(chooser).getResultIntent().getStringExtra("FilePath"));

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        idle();
        ImageView lock = files.getView().findViewById(R.id.button_a2);
        assertEquals(R.drawable.lock2_128, shadowOf(lock.getDrawable()).getCreatedFromResId());
    }

    private static final byte[] MARKER = "Proudly_encrypted_with_cryptochat!".getBytes();

    /** Taps the file, then the lock or unlock button, and waits for the output file. */
    private static File run(FileBrowserFragment files, String name, int button, String output) throws Exception {
        tap(list(files), name);
        click(files.getView(), button);
        File out = new File(appFolder(), output);
        waitUntil(() -> out.exists() && list(files).getVisibility() == View.VISIBLE);
        return out;
    }

    @Test
    public void encryptingAFileWritesTheMarkedCopyThatDecryptsBackByteForByte() throws Exception {
        byte[] data = randomBytes(70001);
        write(appFolder(), "data.bin", data);
        FileBrowserFragment files = filesPage(startWithPassword("pw"));
        tap(list(files), "data.bin");
        files.getView().findViewById(R.id.button_a2).performClick();
        // while it runs: the dial, the cancel button, the output name, the size and what is done
        assertEquals(View.VISIBLE, files.getView().findViewById(R.id.customView2).getVisibility());
        assertEquals(View.VISIBLE, files.getView().findViewById(R.id.button3_a2).getVisibility());
        assertEquals("E_data.bin", status(files));
        assertEquals("0.0700 MB", ((TextView) files.getView().findViewById(R.id.textView_info)).getText().toString());
        assertEquals("Encrypting...", ((TextView) files.getView().findViewById(R.id.textView_info3)).getText().toString());
        File encrypted = new File(appFolder(), "E_data.bin");
        waitUntil(() -> encrypted.exists() && list(files).getVisibility() == View.VISIBLE);

        byte[] content = Files.readAllBytes(encrypted.toPath());
        assertArrayEquals(MARKER, java.util.Arrays.copyOf(content, MARKER.length));
        assertEquals(MARKER.length + 70016, content.length);
        assertEquals(R.drawable.encrypted_file, entry(list(files), "E_data.bin").getIconRes());
        File decrypted = run(files, "E_data.bin", R.id.button2_a2, "D_E_data.bin");
        assertArrayEquals(data, Files.readAllBytes(decrypted.toPath()));
        assertEquals(3, appFolder().list().length);
    }

    @Test
    public void cancellingRemovesTheTemporaryFileAndLeavesNoOutput() throws Exception {
        write(appFolder(), "big.bin", randomBytes(100000));
        FileBrowserFragment files = filesPage(startWithPassword("pw"));
        tap(list(files), "big.bin");
        // the worker posts its first progress to the main queue after one chunk: holding the queue
        // keeps it there until the cancel tap is in
        synchronized (Looper.getMainLooper().getQueue()) {
            files.getView().findViewById(R.id.button_a2).performClick();
            assertEquals(2, appFolder().list().length); // the temporary file is written
            View cancel = files.getView().findViewById(R.id.button3_a2);
            assertEquals(View.VISIBLE, cancel.getVisibility());
            cancel.performClick();
        }
        waitUntil(() -> list(files).getVisibility() == View.VISIBLE);
        assertArrayEquals(new String[]{"big.bin"}, appFolder().list());
        assertEquals(View.GONE, files.getView().findViewById(R.id.button3_a2).getVisibility());
    }

    /** Picks a menu item of the popup menu last shown. */
    private static void menu(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    @Test
    public void lockAndUnlockGoByTheMarkerAndChunkEdgesAndAWrongPasswordFail() throws Exception {
        write(appFolder(), "notes.txt", "Meet me at noon.".getBytes());
        write(appFolder(), "empty.txt", new byte[0]);
        write(appFolder(), "edge.bin", randomBytes(31999)); // its encryption ends on a chunk edge
        MainActivity activity = startWithPassword("pw");
        FileBrowserFragment files = filesPage(activity);
        for (String name : new String[]{"notes.txt", "empty.txt", "edge.bin"}) {
            run(files, name, R.id.button_a2, "E_" + name);
            File decrypted = run(files, "E_" + name, R.id.button2_a2, "D_E_" + name);
            assertArrayEquals(name, Files.readAllBytes(new File(appFolder(), name).toPath()), Files.readAllBytes(decrypted.toPath()));
        }
        // lock takes only unmarked files, unlock only marked ones
        tap(list(files), "E_notes.txt");
        click(files.getView(), R.id.button_a2);
        tap(list(files), "notes.txt");
        click(files.getView(), R.id.button2_a2);
        assertEquals(9, appFolder().list().length);

        // another password: the marked file does not decrypt, and nothing is left behind
        click(activity.getSupportActionBar().getCustomView(), R.id.imageButton);
        menu(R.id.action_settings);
        Dialog passwordDialog = shownDialog(activity, InputDialog.class);
        ((EditText) passwordDialog.findViewById(R.id.alert_ed)).setText("other");
        click(passwordDialog.getWindow().getDecorView(), R.id.textView);
        new File(appFolder(), "D_E_notes.txt").delete();
        tap(list(files), "E_notes.txt");
        click(files.getView(), R.id.button2_a2);
        waitUntil(() -> shownDialog(activity, ErrorDialog.class) != null && list(files).getVisibility() == View.VISIBLE);
        assertEquals("Encryption or decryption failed. Check the password and the input.",
                ((TextView) shownDialog(activity, ErrorDialog.class).findViewById(R.id.dialog_text2)).getText().toString());
        assertEquals(8, appFolder().list().length);
    }
}
