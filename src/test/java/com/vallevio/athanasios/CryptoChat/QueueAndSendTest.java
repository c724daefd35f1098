/*
 * Exercises the outbox end to end under Robolectric: texts and a file are queued from the Text and
 * Files pages through the button6 popup, the action bar badge is read back by drawing it onto a
 * recording canvas, and MessageActivity is built by hand from the intent the badge click started.
 * Sending is checked through the chooser intent the outbox starts, and emptying through its
 * ExitConfirmDialog. The main screen only sees the emptied queue once the outbox's result is
 * passed to it with receiveResult. The share app registered before each test gives the package
 * manager an activity that accepts both send actions for text/plain.
 */
package com.vallevio.athanasios.CryptoChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.viewpager.widget.ViewPager;

import com.vallevio.athanasios.CryptoChat.dialog.AlertMessageDialog;
import com.vallevio.athanasios.CryptoChat.dialog.ExitConfirmDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;

/** Job 15: texts and files queued for sending, the outbox badge, MessageActivity. */
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the legacy canvas records the badge's drawn count
public class QueueAndSendTest extends AppTest {

    /**
     * Runs before every test, so each test's package manager already has the share activity when
     * the outbox builds its send intent.
     */
    @Before
    public void installAShareApp() {
        // a device has apps that take shared text and files; Robolectric has none
        ComponentName share = new ComponentName("com.example.share", "com.example.share.Share");
        // The shadow package manager lets the test register activities and intent filters that the
        // real resolver then matches.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(share);
        // Both actions are registered because one queued item goes out as ACTION_SEND and several
        // as ACTION_SEND_MULTIPLE, as the first two tests assert.
        for (String action : new String[]{Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
            IntentFilter filter = new IntentFilter(action);
            // Implicit intents passed to startActivity only resolve to activities whose filters
            // carry CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // addDataType declares a checked exception for a malformed type; "text/plain" is well
            // formed, so the catch only turns that declaration into a test failure instead of a
            // throws clause.
            try { filter.addDataType("text/plain"); } catch (IntentFilter.MalformedMimeTypeException e) { throw new AssertionError(e); }
            pm.addIntentFilterForActivity(share, filter);
        }
    }

    /**
     * Needs a button whose click opens a PopupMenu, since getLatestPopupMenu returns whichever
     * popup was shown last. The item's listener is called directly, as a tap would, and idle then
     * runs whatever the handler posted.
     */
    static void menu(View button, int item) {
        button.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    /** Robolectric draws no frames: draw the screen as the display does, so animations run. */
    static void frames(Activity activity) {
        // Each of the 60 passes draws the whole decor into a fresh bitmap of its size and then
        // idles, so work that advances on draw gets up to 60 frames. The decor must already have a
        // nonzero size, because createBitmap rejects a zero width or height.
        View decor = activity.getWindow().getDecorView();
        for (int i = 0; i < 60; i++) {
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            idle();
        }
    }

    /** The count the action bar badge draws ("" when it draws none). */
    static String badge(MainActivity activity) {
        // customView3 in the action bar's custom view is both the badge and, in openOutbox, the
        // button that opens the outbox.
        View badge = activity.getSupportActionBar().getCustomView().findViewById(R.id.customView3);
        Canvas canvas = new Canvas(Bitmap.createBitmap(badge.getWidth(), badge.getHeight(), Bitmap.Config.ARGB_8888));
        badge.draw(canvas);
        // Only the first recorded text is taken, so a badge drawing "2" gives "2"; with no text
        // drawn at all the result is "".
        return shadowOf(canvas).getTextHistoryCount() == 0 ? "" : shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    /**
     * Types the text into page 0's box, picks action1_settings3 from its button6 popup, then draws
     * frames so any animation started by the queuing runs before the badge is read.
     */
    static void queueText(MainActivity activity, String text) {
        View page = page(activity, 0).getView();
        ((EditText) page.findViewById(R.id.editText)).setText(text);
        menu(page.findViewById(R.id.button6), R.id.action1_settings3);
        frames(activity);
    }

    /** Puts a file into the app folder, selects it on the Files page and queues it. */
    static FileBrowserFragment queueFile(MainActivity activity) throws Exception {
        // Writes a known file into the app folder first, so the Files page has a row to select.
        try (FileWriter w = new FileWriter(new File(activity.getStorageDir(), "note.txt"))) { w.write("file body"); }
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        FileBrowserFragment files = page(activity, 1);
        // The file was written after the fragment may already have listed the folder, so the list
        // is re-read before a row is clicked.
        files.reloadFileList();
        idle();
        ListView list = files.getView().findViewById(R.id.filesPath);
        // Clicks the first laid-out row, which is note.txt only when it is the only entry or sorts
        // first.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // action2_settings6 on the Files page's button6 popup queues the selected file.
        menu(files.getView().findViewById(R.id.button6), R.id.action2_settings6);
        frames(activity);
        return files;
    }

    /**
     * Clicking the badge starts MessageActivity; the test checks the target class, then builds the
     * activity from that same intent so it sees the extras the main screen put there.
     */
    static ActivityController<MessageActivity> openOutbox(MainActivity activity) {
        activity.getSupportActionBar().getCustomView().findViewById(R.id.customView3).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(activity).clearNextStartedActivities(); // the start's permission request
        // setup runs create, start and resume, so the list and action bar are ready on return.
        return Robolectric.buildActivity(MessageActivity.class, started).setup();
    }

    /**
     * The outbox wraps its real send intent in a chooser, so this checks the outer action and
     * unwraps EXTRA_INTENT.
     */
    static Intent sharedIntent(MessageActivity outbox) {
        Intent chooser = shadowOf(outbox).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void queuedTextsAndFileAreListedSentAndTrashed() throws Exception {
        MainActivity activity = startWithPassword("secret");
        queueText(activity, "hello");
        queueText(activity, "world");
        assertEquals("2", badge(activity));
        // Queuing the same text again is refused with an AlertMessageDialog; the count of 3 after
        // the file shows the duplicate was not added.
        queueText(activity, "hello");
        assertNotNull(shownDialog(activity, AlertMessageDialog.class));
        queueFile(activity);
        assertEquals("3", badge(activity));

        MessageActivity outbox = openOutbox(activity).get();
        ListView items = outbox.findViewById(R.id.messages_list);
        // Items are listed in the order they were queued: texts first, then the file by its name.
        assertEquals(3, items.getCount());
        assertEquals("hello", items.getItemAtPosition(0));
        assertEquals("world", items.getItemAtPosition(1));
        assertEquals("note.txt", items.getItemAtPosition(2));

        outbox.findViewById(R.id.send_button).performClick();
        Intent shared = sharedIntent(outbox);
        // Two texts and one file give ACTION_SEND_MULTIPLE; the texts are joined with each
        // followed by a newline, "hello\nworld\n", and the file goes as one content URI under the
        // app's provider authority.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals("hello\nworld\n", shared.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> streams = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        assertEquals("content", streams.get(0).getScheme());
        assertEquals("com.vallevio.athanasios.CryptoChat.provider", streams.get(0).getAuthority());

        ImageView trash = outbox.getSupportActionBar().getCustomView().findViewById(R.id.imageView);
        // The trash icon shows the full drawable while the queue holds items and the empty one
        // once it is emptied.
        assertEquals(R.drawable.trash_full_128, shadowOf(trash.getDrawable()).getCreatedFromResId());
        trash.performClick();
        idle();
        // On ExitConfirmDialog, textView is the choice that empties the queue; textView2, used in
        // a later test, keeps it.
        shownDialog(outbox, ExitConfirmDialog.class).findViewById(R.id.textView).performClick();
        idle();
        assertEquals(0, items.getCount());
        assertEquals(R.drawable.trash_empty_128, shadowOf(trash.getDrawable()).getCreatedFromResId());
        // The outbox was built by hand rather than started for a result, so its result code and
        // intent are delivered to the main activity here; the badge reads "" only after this.
        shadowOf(activity).receiveResult(new Intent(activity, MessageActivity.class), shadowOf(outbox).getResultCode(), shadowOf(outbox).getResultIntent());
        idle();
        assertEquals("", badge(activity));
    }

    @Test
    public void theSendChoiceShowsTheSpinnerBeforeTheChooser() {
        MainActivity activity = startWithPassword("secret");
        // The main menu is opened from imageButton; action_settings2 starts SettingsActivity.
        activity.findViewById(R.id.imageButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_settings2));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        CheckBox wifi = settingsActivity.findViewById(R.id.check_wifi);
        // Only the tick is made: no result is handed back to the main activity, yet the outbox
        // send below behaves differently.
        wifi.performClick();
        queueText(activity, "hello");

        MessageActivity outbox = openOutbox(activity).get();
        outbox.findViewById(R.id.send_button).performClick();
        // With the wifi box ticked, Send first shows a ProgressDialog with string107 and starts
        // nothing yet.
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        assertEquals(outbox.getString(R.string.string107), shadowOf(spinner).getMessage().toString());
        assertNull(shadowOf(outbox).getNextStartedActivity());
        // idleFor runs main-looper work posted with delays up to 3 seconds, after which the
        // chooser has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent shared = sharedIntent(outbox);
        // A single queued text goes out as ACTION_SEND, still with its trailing newline.
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("hello\n", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emptyTextIsNotQueuedAQueuedFileIsRefusedAndNoKeepsTheQueue() throws Exception {
        MainActivity activity = startWithPassword("secret");
        // Empty text is ignored without a dialog and the badge stays "".
        queueText(activity, "");
        assertNull(shownDialog(activity, AlertMessageDialog.class));
        assertEquals("", badge(activity));
        FileBrowserFragment files = queueFile(activity);
        // Queuing the same selected file a second time is refused with an AlertMessageDialog, so
        // the badge stays at 1.
        menu(files.getView().findViewById(R.id.button6), R.id.action2_settings6);
        assertNotNull(shownDialog(activity, AlertMessageDialog.class));
        assertEquals("1", badge(activity));

        MessageActivity outbox = openOutbox(activity).get();
        outbox.getSupportActionBar().getCustomView().findViewById(R.id.imageView).performClick();
        idle();
        // textView2 on the ExitConfirmDialog keeps the queue, so the list still holds its one
        // item.
        shownDialog(outbox, ExitConfirmDialog.class).findViewById(R.id.textView2).performClick();
        idle();
        assertEquals(1, ((ListView) outbox.findViewById(R.id.messages_list)).getCount());
    }

    @Test
    public void yesStillEmptiesTheQueueAfterTheScreenTurnsUnderTheQuestion() {
        MainActivity activity = startWithPassword("secret");
        queueText(activity, "hello");
        ActivityController<MessageActivity> outbox = openOutbox(activity);
        outbox.get().getSupportActionBar().getCustomView().findViewById(R.id.imageView).performClick();
        idle();
        // Recreates the outbox while the question is showing; get() then returns the new activity,
        // and the dialog is looked up on it.
        outbox.recreate();
        idle();
        // The answer is given to the dialog restored after recreation, and it must still empty the
        // new activity's list.
        shownDialog(outbox.get(), ExitConfirmDialog.class).findViewById(R.id.textView).performClick();
        idle();
        assertEquals(0, ((ListView) outbox.get().findViewById(R.id.messages_list)).getCount());
    }
}
