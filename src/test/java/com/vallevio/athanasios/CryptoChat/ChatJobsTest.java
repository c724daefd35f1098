/*
 * Robolectric tests of the chats on page 2: adding and listing chats with message counts, reading
 * a chat in ChatActivity where a tap decrypts a bubble, asking for a second password, moving and
 * deleting messages, surviving a recreate, and deleting chats in DeleteActivity. chats() builds
 * one known state that every test starts from: Alice with three messages, two under "alpha" and
 * one under "beta", and an empty Bob. The helpers act on views like a user would, while storage is
 * checked through fresh ChatStorage objects. Started activities are built from the intents that
 * MainActivity fires, and their results are handed back by hand.
 */
package com.vallevio.athanasios.CryptoChat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.vallevio.athanasios.CryptoChat.dialog.ChoiceDialog;
import com.vallevio.athanasios.CryptoChat.dialog.CreateFolderDialog;
import com.vallevio.athanasios.CryptoChat.dialog.InfoDialog;
import com.vallevio.athanasios.CryptoChat.dialog.RenameDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Jobs 5-8: the chats of page 2 "Database". */
public class ChatJobsTest extends AppTest {

    /** Starts under "alpha" on page 2, adds Alice and Bob there, and writes three messages to Alice. */
    private static MainActivity chats() throws Exception {
        // "alpha" becomes the session password, so Alice's two "alpha" messages open on a tap
        // while the "beta" one asks for another password.
        MainActivity activity = startWithPassword("alpha");
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        // addChat gives null once its dialog has closed, i.e. the name was taken.
        assertNull(addChat(activity, "Alice"));
        assertNull(addChat(activity, "Bob"));
        // Written straight into storage after both chats exist; the list on page 2 is not reloaded
        // by this, which is why job5 first reads Alice=0.
        seed(activity, "alpha", "hello", true);
        seed(activity, "alpha", "world", false);
        seed(activity, "beta", "secret", true);
        return activity;
    }

    private static void seed(Activity activity, String password, String text, boolean me) throws Exception {
        // Stores text already encrypted, with the date "day " plus the plain text, so the "world"
        // row shows the date "day world".
        new ChatStorage(activity).saveMessage("Alice",
                new EncryptionRecord(me, new CryptoEngine(password).encrypt(text), "day " + text));
    }

    /** Types a name into the add_conversation dialog and taps Add; gives the dialog if it stays open. */
    private static Dialog addChat(MainActivity activity, String name) {
        activity.findViewById(R.id.add_conversation).performClick();
        idle();
        Dialog dialog = shownDialog(activity, CreateFolderDialog.class);
        ((EditText) dialog.findViewById(R.id.alert_ed_add)).setText(name);
        dialog.findViewById(R.id.textView).performClick();
        idle();
        // A dialog still open after Add means the name was refused.
        return dialog.isShowing() ? dialog : null;
    }

    private static ActivityController<ChatActivity> openAlice(MainActivity activity) {
        ListView list = activity.findViewById(R.id.filesContainer);
        // Alice is row 0 in this fixture; the tap only fires an intent that the test then builds.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("Alice", chat.getStringExtra("name"));
        // The chat opens under the session password, here "alpha".
        assertEquals("alpha", chat.getStringExtra("password"));
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, chat).setup();
        idle();
        return controller;
    }

    private static View row(Activity activity, int listId, int position) {
        return ((ListView) activity.findViewById(listId)).getChildAt(position);
    }

    /**
     * Joins each row as name=count, e.g. "Alice=3 Bob=0"; an empty list gives "".
     */
    private static String rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            text.append(((TextView) list.getChildAt(i).findViewById(R.id.filename)).getText()).append('=')
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.filesize)).getText()).append(' ');
        // trim drops the space left after the last row.
        return text.toString().trim();
    }

    /** Taps a message bubble and gives its text and key after the tap. */
    private static String tap(Activity chat, int position) {
        ListView list = chat.findViewById(R.id.messagesContainer);
        list.performItemClick(list.getChildAt(position), position, 0);
        idle();
        return bubble(chat, position);
    }

    private static String bubble(Activity chat, int position) {
        View row = row(chat, R.id.messagesContainer, position);
        // The drawable's source resource tells the key's colour: green for a bubble shown
        // decrypted, red for one still in cipher text, "?" for any other.
        int key = shadowOf(((ImageView) row.findViewById(R.id.imagekey)).getDrawable()).getCreatedFromResId();
        return ((TextView) row.findViewById(R.id.txtMessage)).getText()
                + (key == R.drawable.green_key ? " green" : key == R.drawable.red_key ? " red" : " ?");
    }

    private static boolean onRight(Activity chat, int position) {
        View content = row(chat, R.id.messagesContainer, position).findViewById(R.id.content);
        // A nonzero ALIGN_PARENT_RIGHT rule puts the bubble on the right; in the fixture Alice's
        // own "world" (fromMe false) sits right and "hello" (fromMe true) sits left.
        return ((RelativeLayout.LayoutParams) content.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0;
    }

    private static void unlock(Activity chat, String password) {
        // Types the password into the open RenameDialog and confirms with textView.
        Dialog dialog = shownDialog((ChatActivity) chat, RenameDialog.class);
        ((EditText) dialog.findViewById(R.id.alert8_ed)).setText(password);
        dialog.findViewById(R.id.textView).performClick();
        idle();
    }

    private static void choose(ChatActivity chat, int position, int option) {
        // A long press opens ChoiceDialog; textView moves the message to the other side, textView2
        // deletes it.
        row(chat, R.id.messagesContainer, position).performLongClick();
        idle();
        shownDialog(chat, ChoiceDialog.class).findViewById(option).performClick();
        idle();
    }


    private static String cipherText(String password, String text) throws Exception {
        // Expected bubbles are built by a fresh encryption, so these checks hold only while
        // CryptoEngine gives the same cipher text for the same password and text.
        return new CryptoEngine(password).encrypt(text);
    }

    private static ActivityController<DeleteActivity> openDelete(MainActivity activity) {
        activity.findViewById(R.id.remove_conversation).performClick();
        // The remove button must start DeleteActivity for a result with request code 3.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        return Robolectric.buildActivity(DeleteActivity.class, started.intent).setup();
    }

    private static void trash(DeleteActivity delete) {
        // The trash icon is the imageView inside the action bar's custom view.
        delete.getSupportActionBar().getCustomView().findViewById(R.id.imageView).performClick();
        idle();
    }

    @Test
    public void job5ListsChatsWithTheirCountsAndAddsOne() throws Exception {
        MainActivity activity = chats();
        // Alice reads 0 although three messages were seeded: the list was drawn before seeding,
        // and adding Carol reloads it to Alice=3.
        assertEquals("Alice=0 Bob=0", rows(activity, R.id.filesContainer));
        assertNull(addChat(activity, "Carol"));
        assertEquals("Alice=3 Bob=0 Carol=0", rows(activity, R.id.filesContainer));
        assertEquals(Arrays.asList("Alice", "Bob", "Carol"), new ChatStorage(activity).listTables());
    }

    @Test
    public void duplicateOrBlankChatNamesAreRefusedAndOnlyDuplicatesWarn() throws Exception {
        MainActivity activity = chats();
        // A name that differs from Alice only in letter case counts as taken: the dialog stays and
        // the warning shows.
        Dialog dialog = addChat(activity, "aLICE");
        assertNotNull(dialog);
        View warning = dialog.findViewById(R.id.textView3);
        assertEquals(View.VISIBLE, warning.getVisibility());
        ((EditText) dialog.findViewById(R.id.alert_ed_add)).setText("  ");
        assertEquals(View.INVISIBLE, warning.getVisibility());
        dialog.findViewById(R.id.textView).performClick();
        assertTrue(dialog.isShowing());
        // textView2 cancels; nothing is added, as the tables and rows checked next show.
        dialog.findViewById(R.id.textView2).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Alice", "Bob"), new ChatStorage(activity).listTables());
        assertEquals("Alice=0 Bob=0", rows(activity, R.id.filesContainer));
    }

    @Test
    public void job6ReadsAChatDecryptingOnTapAndAsksForAnotherPassword() throws Exception {
        ChatActivity chat = openAlice(chats()).get();
        assertEquals("Alice", ((TextView) chat.findViewById(R.id.friendLabel)).getText().toString());
        assertEquals(cipherText("alpha", "hello") + " red", bubble(chat, 0));
        assertEquals(cipherText("alpha", "world") + " red", bubble(chat, 1));
        // The row's info line shows the stored date of "world".
        assertEquals("day world", ((TextView) row(chat, R.id.messagesContainer, 1).findViewById(R.id.txtInfo)).getText().toString());
        assertEquals("hello green", tap(chat, 0));
        // A second tap on an open bubble locks it again without asking anything.
        assertEquals(cipherText("alpha", "hello") + " red", tap(chat, 0));
        assertNull(shownDialog(chat, RenameDialog.class));
        // The "beta" message fails under "alpha", so the tap leaves it red and opens RenameDialog
        // for a password.
        assertEquals(cipherText("beta", "secret") + " red", tap(chat, 2));
        unlock(chat, "beta");
        assertEquals("secret green", bubble(chat, 2));
        assertNull(shownDialog(chat, RenameDialog.class));
    }

    @Test
    public void aWrongSecondPasswordAsksAgainAndCancelLeavesTheMessageLocked() throws Exception {
        ChatActivity chat = openAlice(chats()).get();
        tap(chat, 2);
        unlock(chat, "gamma");
        Dialog again = shownDialog(chat, RenameDialog.class);
        // After the wrong "gamma", the dialog opens again with the typed password as its hint.
        assertEquals("gamma", ((EditText) again.findViewById(R.id.alert8_ed)).getHint().toString());
        again.findViewById(R.id.textView2).performClick();
        idle();
        assertNull(shownDialog(chat, RenameDialog.class));
        assertEquals(cipherText("beta", "secret") + " red", bubble(chat, 2));
    }

    @Test
    public void job7FlipsAMessageToTheOtherSideAndDeletesOne() throws Exception {
        MainActivity activity = chats();
        ChatActivity chat = openAlice(activity).get();
        assertFalse(onRight(chat, 0));
        assertTrue(onRight(chat, 1));
        choose(chat, 1, R.id.textView);
        assertFalse(onRight(chat, 1));
        // Row ids count from 1 in insertion order: hello 1, world 2, secret 3; the flipped "world"
        // is stored as fromMe true.
        assertTrue(new ChatStorage(activity).getMessage("Alice", 2).isFromMe());
        assertEquals("Message moved to the other side", snackbar(chat));
        choose(chat, 0, R.id.textView2);
        assertEquals("Message deleted", snackbar(chat));
        // Deleting row 0 removes "hello", id 1, leaving 2 messages and the "beta" bubble at
        // position 1.
        assertEquals(2, new ChatStorage(activity).countMessages("Alice"));
        assertNull(new ChatStorage(activity).getMessage("Alice", 1));
        assertEquals(2, ((ListView) chat.findViewById(R.id.messagesContainer)).getChildCount());
        assertEquals(cipherText("beta", "secret") + " red", bubble(chat, 1));
    }

    @Test
    public void aTurnedScreenKeepsTheChatItsOpenMessageAndTheLongPressChoice() throws Exception {
        ActivityController<ChatActivity> controller = openAlice(chats());
        // Opens "hello" and leaves a ChoiceDialog open on row 1 before the activity is recreated.
        tap(controller.get(), 0);
        row(controller.get(), R.id.messagesContainer, 1).performLongClick();
        idle();
        controller.recreate();
        idle();
        ChatActivity chat = controller.get();
        assertEquals("hello green", bubble(chat, 0));
        shownDialog(chat, ChoiceDialog.class).findViewById(R.id.textView).performClick();
        idle();
        assertEquals("Message moved to the other side", snackbar(chat));
        assertFalse(onRight(chat, 1));
        // Tapping "hello" locks it, which proves it was still open after the recreate.
        assertEquals(cipherText("alpha", "hello") + " red", tap(chat, 0));
    }

    @Test
    public void job8DeletesTheCheckedChatsAndTheListShowsTheRest() throws Exception {
        MainActivity activity = chats();
        ActivityController<DeleteActivity> controller = openDelete(activity);
        DeleteActivity delete = controller.get();
        assertTrue(delete.getSupportActionBar().isShowing());
        assertEquals("Alice=3 Bob=0", rows(delete, R.id.dialog_listView2));
        // With no chat checked the trash shows no confirm dialog.
        trash(delete);
        assertNull(shownDialog(delete, InfoDialog.class));
        ListView list = delete.findViewById(R.id.dialog_listView2);
        // Tapping a row toggles its check box.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(((CheckBox) row(delete, R.id.dialog_listView2, 0).findViewById(R.id.ch_delete)).isChecked());
        trash(delete);
        // textView confirms the InfoDialog.
        shownDialog(delete, InfoDialog.class).findViewById(R.id.textView).performClick();
        idle();
        assertEquals(Arrays.asList("Bob"), new ChatStorage(activity).listTables());
        assertEquals("Chats deleted", snackbar(delete));
        assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
        // The two activities were built apart, so DeleteActivity's result is passed to
        // MainActivity by hand; it then reloads the list without Alice.
        shadowOf(activity).receiveResult(new Intent(activity, DeleteActivity.class), Activity.RESULT_OK, shadowOf(delete).getResultIntent());
        idle();
        assertEquals("Bob=0", rows(activity, R.id.filesContainer));
    }

    @Test
    public void selectAllChecksEveryChatAndNoKeepsThemAll() throws Exception {
        MainActivity activity = chats();
        DeleteActivity delete = openDelete(activity).get();
        CheckBox all = delete.findViewById(R.id.dialog2_checkbox);
        // The select-all box checks every row.
        all.performClick();
        idle();
        boolean[] checked = {((CheckBox) row(delete, R.id.dialog_listView2, 0).findViewById(R.id.ch_delete)).isChecked(),
                ((CheckBox) row(delete, R.id.dialog_listView2, 1).findViewById(R.id.ch_delete)).isChecked()};
        assertArrayEquals(new boolean[] {true, true}, checked);
        trash(delete);
        // textView2 answers no and keeps both chats.
        shownDialog(delete, InfoDialog.class).findViewById(R.id.textView2).performClick();
        idle();
        assertEquals(Arrays.asList("Alice", "Bob"), new ChatStorage(activity).listTables());
        // A second click unchecks every row, so the trash asks nothing.
        all.performClick();
        idle();
        trash(delete);
        assertNull(shownDialog(delete, InfoDialog.class));
        // A third click checks them all again, and this time the delete is confirmed.
        all.performClick();
        trash(delete);
        shownDialog(delete, InfoDialog.class).findViewById(R.id.textView).performClick();
        idle();
        assertTrue(new ChatStorage(activity).listTables().isEmpty());
        shadowOf(activity).receiveResult(new Intent(activity, DeleteActivity.class), Activity.RESULT_OK, shadowOf(delete).getResultIntent());
        idle();
        // With every chat dropped the reloaded list is empty, so rows gives "".
        assertEquals("", rows(activity, R.id.filesContainer));
    }
}
