/*
 * Drives the Text page: setting the password through the InputDialog, encrypt and decrypt taps
 * that the test waits on, paste and clear from the button6 popup, and saving the text into a chat
 * through the DialogActivity1 picker. Error sounds are counted by a media info provider that
 * records each data source a MediaPlayer is given. The picker is found in the activity's
 * started-for-result queue, built by hand, and its result is passed back to the main activity;
 * saved rows are read straight from ChatStorage.
 */
package com.vallevio.athanasios.CryptoChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.vallevio.athanasios.CryptoChat.dialog.ConfirmDeleteDialog;
import com.vallevio.athanasios.CryptoChat.dialog.ErrorDialog;
import com.vallevio.athanasios.CryptoChat.dialog.ErrorMessageDialog;
import com.vallevio.athanasios.CryptoChat.dialog.InputDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Jobs 1-4: set the password, encrypt / decrypt text, paste / clear, save the text into a chat. */
public class TextJobsTest extends AppTest {

    /**
     * JUnit makes a new test instance for each test, so the list starts empty in each one.
     */
    private final List<DataSource> sounds = new ArrayList<>();

    private void countSounds() {
        // The provider is asked for each data source a MediaPlayer is given; answering with a 200
        // ms length and no preparation delay lets playback go ahead while the source is recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
    }


    /**
     * Unlike QueueAndSendTest.menu, this does not click any button; the caller must have opened
     * the popup.
     */
    private static void menu(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    /** Main menu "Set password" through the action bar's menu button, then the dialog's OK. */
    private static void setPassword(MainActivity activity, String password) {
        // imageButton in the action bar's custom view opens the main menu, where action_settings
        // is the password item.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.imageButton).performClick();
        menu(R.id.action_settings);
        Dialog dialog = shownDialog(activity, InputDialog.class);
        ((EditText) dialog.findViewById(R.id.alert_ed)).setText(password);
        // textView is the dialog's OK.
        dialog.findViewById(R.id.textView).performClick();
        idle();
    }

    private static EditText input(MainActivity activity) {
        return page(activity, 0).getView().findViewById(R.id.editText);
    }

    private static String label(MainActivity activity, int id) {
        return ((TextView) page(activity, 0).getView().findViewById(id)).getText().toString();
    }

    /** Taps encrypt or decrypt and waits until the task has put the buttons back. */
    private static void tap(MainActivity activity, int button) throws InterruptedException {
        // The view is looked up before the click so the wait watches the same button. The task
        // hides the buttons and box while it runs, so waiting for both to be visible means the
        // text is final.
        View view = page(activity, 0).getView().findViewById(button);
        view.performClick();
        idle();
        waitUntil(() -> view.getVisibility() == View.VISIBLE && input(activity).getVisibility() == View.VISIBLE);
    }

    /** The chat picker the activity started for a result, or null; other starts (permissions) are passed over. */
    private static Intent startedPicker(MainActivity activity) {
        // Drains the queue one entry at a time; entries for other activities are dropped, and a
        // later call only sees starts made after this one.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(DialogActivity1.class.getName()))
                return next.intent;
        return null;
    }

    @Test
    public void setThePasswordAtFirstStartAndFromTheMainMenu() {
        MainActivity activity = startWithPassword("alpha");
        assertEquals("alpha", activity.getCryptoEngine().getPassword());
        assertEquals("Password set: alpha", snackbar(activity));
        setPassword(activity, "beta");
        assertEquals("beta", activity.getCryptoEngine().getPassword());
        // The new password is also saved in the "CryptoChat" preferences under "stored_password".
        assertEquals("beta", activity.getSharedPreferences("CryptoChat", Context.MODE_PRIVATE).getString("stored_password", null));
    }

    private static int background(MainActivity activity) {
        // The box's background marks the layer count: editext3 at 0, editext4 at 1 and editext5 at
        // 2.
        return shadowOf(input(activity).getBackground()).getCreatedFromResId();
    }

    @Test
    public void encryptAndDecryptTextInLayers() throws Exception {
        MainActivity activity = startWithPassword("secret");
        input(activity).setText("Hello world");
        // "Hello world" is 11 characters, counted as 11 bytes and shown as 0.011 KBytes.
        assertEquals("KBytes:  0.011", label(activity, R.id.textView2));
        tap(activity, R.id.button);
        String cipher = input(activity).getText().toString();
        assertEquals(new CryptoEngine("secret").encrypt("Hello world"), cipher);
        assertEquals("Encrypted:  1", label(activity, R.id.textView3));
        assertEquals(R.drawable.editext5, background(activity));
        assertEquals("Text encrypted", snackbar(activity));
        // Encrypting the ciphertext adds a second layer; each decrypt then removes one, giving
        // back first the earlier ciphertext and then the plain text.
        tap(activity, R.id.button);
        assertEquals("Encrypted:  2", label(activity, R.id.textView3));
        tap(activity, R.id.button2);
        assertEquals(cipher, input(activity).getText().toString());
        assertEquals("Encrypted:  1", label(activity, R.id.textView3));
        assertEquals(R.drawable.editext4, background(activity));
        tap(activity, R.id.button2);
        assertEquals("Hello world", input(activity).getText().toString());
        assertEquals("Encrypted:  0", label(activity, R.id.textView3));
        assertEquals(R.drawable.editext3, background(activity));
        assertEquals("KBytes:  0.011", label(activity, R.id.textView2));
    }

    @Test
    public void decryptingWithAnotherPasswordOrPlainTextShowsTheErrorAndKeepsTheScreen() throws Exception {
        countSounds();
        MainActivity activity = startWithPassword("secret");
        input(activity).setText("Hello world");
        tap(activity, R.id.button);
        String cipher = input(activity).getText().toString();
        setPassword(activity, "other");
        // Decrypting under another password shows an ErrorDialog with main_act_msg7 and one sound,
        // and leaves both the text and the layer count as they were.
        tap(activity, R.id.button2);
        Dialog error = shownDialog(activity, ErrorDialog.class);
        assertNotNull(error);
        assertEquals(activity.getString(R.string.main_act_msg7), ((TextView) error.findViewById(R.id.dialog_text2)).getText().toString());
        assertEquals(1, sounds.size());
        assertEquals(cipher, input(activity).getText().toString());
        assertEquals("Encrypted:  1", label(activity, R.id.textView3));
        error.dismiss();
        // text that is no ciphertext at all, then the right password still works
        input(activity).setText("not encrypted");
        // Text that was never encrypted gives the same dialog and a second sound.
        tap(activity, R.id.button2);
        assertNotNull(shownDialog(activity, ErrorDialog.class));
        assertEquals(2, sounds.size());
        setPassword(activity, "secret");
        input(activity).setText(cipher);
        tap(activity, R.id.button2);
        assertEquals("Hello world", input(activity).getText().toString());
    }

    @Test
    public void pasteAndClearTheText() throws Exception {
        MainActivity activity = startWithPassword("secret");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "pasted text"));
        // button6 opens the popup; action1_settings pastes the clip into the box.
        page(activity, 0).getView().findViewById(R.id.button6).performClick();
        menu(R.id.action1_settings);
        assertEquals("pasted text", input(activity).getText().toString());
        tap(activity, R.id.button);
        assertEquals("Encrypted:  1", label(activity, R.id.textView3));
        page(activity, 0).getView().findViewById(R.id.button6).performClick();
        // action1_settings2 empties the box and resets both the layer count and the byte count.
        menu(R.id.action1_settings2);
        assertEquals("", input(activity).getText().toString());
        assertEquals("Encrypted:  0", label(activity, R.id.textView3));
        assertEquals("KBytes:  0.000", label(activity, R.id.textView2));
        // a clip that is not plain text pastes nothing and empties the box
        input(activity).setText("typed");
        // A URI clip is not plain text, so pasting leaves the box empty instead of keeping
        // "typed".
        clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("content://somewhere/1")));
        page(activity, 0).getView().findViewById(R.id.button6).performClick();
        menu(R.id.action1_settings);
        assertEquals("", input(activity).getText().toString());
    }

    @Test
    public void saveTheTextIntoAChat() throws Exception {
        ChatStorage storage = new ChatStorage(RuntimeEnvironment.getApplication());
        // The chat must exist before the start so the picker lists it as its only entry.
        storage.createTable("alice");
        MainActivity activity = startWithPassword("secret");
        input(activity).setText("meet at noon");
        tap(activity, R.id.button);
        String cipher = input(activity).getText().toString();
        // button4 saves the text as sent by the user; button5, later, saves it as received.
        page(activity, 0).getView().findViewById(R.id.button4).performClick();
        Intent started = startedPicker(activity);
        DialogActivity1 picker = Robolectric.buildActivity(DialogActivity1.class, started).setup().get();
        ListView list = picker.findViewById(R.id.dialog_listView);
        assertEquals(1, list.getCount());
        // A fresh row view from the adapter is clicked, so the click does not depend on the list
        // having been laid out.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        // textView2 on the confirm dialog declines, so nothing is saved and the picker stays open.
        shownDialog(picker, ConfirmDeleteDialog.class).findViewById(R.id.textView2).performClick();
        idle();
        assertEquals(0, storage.countMessages("alice"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        Dialog confirm = shownDialog(picker, ConfirmDeleteDialog.class);
        assertEquals("Save the message in chat alice?", ((TextView) confirm.findViewById(R.id.dialog_text)).getText().toString());
        // textView confirms: the ciphertext is saved as row 1 marked from me, and the picker
        // finishes.
        confirm.findViewById(R.id.textView).performClick();
        idle();
        assertTrue(picker.isFinishing());
        assertEquals(1, storage.countMessages("alice"));
        EncryptionRecord row = storage.getMessage("alice", 1);
        assertEquals(cipher, row.getText());
        assertTrue(row.isFromMe());
        // The picker's result reaches the main activity only here, after which the snackbar names
        // the chat.
        shadowOf(activity).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("Message saved in chat alice", snackbar(activity));
        // the other button saves it as a received message
        page(activity, 0).getView().findViewById(R.id.button5).performClick();
        picker = Robolectric.buildActivity(DialogActivity1.class, startedPicker(activity)).setup().get();
        // The picker opened from button5 carries the title_activity_dialog11 title.
        assertEquals(activity.getString(R.string.title_activity_dialog11), picker.getTitle().toString());
        list = picker.findViewById(R.id.dialog_listView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        shownDialog(picker, ConfirmDeleteDialog.class).findViewById(R.id.textView).performClick();
        // No idle is run first, so the second row must already be written when the click returns;
        // it is marked as not from the user.
        assertEquals(2, storage.countMessages("alice"));
        assertFalse(storage.getMessage("alice", 2).isFromMe());
    }

    @Test
    public void savingEmptyTextShowsTheErrorAndStartsNothing() {
        countSounds();
        MainActivity activity = startWithPassword("secret");
        // button5 with an empty box shows an ErrorMessageDialog with main_act_msg9 and one sound,
        // and starts no picker.
        page(activity, 0).getView().findViewById(R.id.button5).performClick();
        idle();
        Dialog error = shownDialog(activity, ErrorMessageDialog.class);
        assertEquals(activity.getString(R.string.main_act_msg9), ((TextView) error.findViewById(R.id.dialog_text2)).getText().toString());
        assertEquals(1, sounds.size());
        assertNull(startedPicker(activity));
    }
}
