/*
 * Checks settings, help, export, the storage notice, the start's permission request and the ad
 * banner cap by driving MainActivity and the activities it starts. Robolectric does not run
 * started activities on its own: mainMenu captures the intent a menu item started, the test builds
 * the target activity from it, and settings() plays the result back into the stopped main activity
 * before resuming it. roundTrip and flag read page 0 of the pager, so the encoding chosen in
 * Settings can be checked both by a cipher round trip and by the flag drawable.
 */
package com.vallevio.athanasios.CryptoChat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.vallevio.athanasios.CryptoChat.dialog.InputDialog;
import com.vallevio.athanasios.CryptoChat.dialog.StoragePathDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

/** Jobs 16-21: settings, help, export, storage notice, permissions, capped banner. */
public class SettingsAndStartTest extends AppTest {

    /**
     * Clears earlier starts first, so the intent returned is the one this menu item started, or
     * null when the item starts nothing, as export does.
     */
    static Intent mainMenu(MainActivity activity, int item) {
        shadowOf(activity).clearNextStartedActivities(); // the start's permission request
        activity.findViewById(R.id.imageButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens Settings from the main menu, edits them, goes back: the result reaches the main screen. */
    static void settings(ActivityController<MainActivity> app, Consumer<SettingsActivity> edit) {
        Intent intent = mainMenu(app.get(), R.id.action_settings2);
        // The main activity is paused and stopped before Settings is built, in the order a device
        // uses when another activity covers it.
        app.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        edit.accept(settings);
        idle();
        // Back finishes Settings with its result; isFinishing confirms that before the result is
        // read.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // The result is delivered between restart and resume, so the main activity handles it
        // before onResume, as on a device.
        app.restart();
        shadowOf(app.get()).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        app.resume();
        idle();
    }

    /**
     * position indexes spinner_encoding; in the tests, 0 gives the English flag and 4 the Greek
     * one.
     */
    static void language(ActivityController<MainActivity> app, int position) {
        settings(app, s -> ((Spinner) s.findViewById(R.id.spinner_encoding)).setSelection(position));
    }

    /** Types a text on page 0, encrypts it, decrypts the result; gives {ciphertext, plain text}. */
    static String[] roundTrip(MainActivity activity, String text) throws InterruptedException {
        View page = page(activity, 0).getView();
        EditText input = page.findViewById(R.id.editText);
        input.setText(text);
        page.findViewById(R.id.button).performClick();
        // The box changes when the encryption result arrives, so the wait ends at the first text
        // that differs from the input; decryption then waits for a text that differs from the
        // ciphertext.
        waitUntil(() -> !input.getText().toString().equals(text));
        String cipher = input.getText().toString();
        page.findViewById(R.id.button2).performClick();
        waitUntil(() -> !input.getText().toString().equals(cipher));
        return new String[]{cipher, input.getText().toString()};
    }

    static int flag(MainActivity activity) {
        ImageView flag = page(activity, 0).getView().findViewById(R.id.img_flag);
        // getCreatedFromResId gives the resource the flag's drawable was loaded from, so flags are
        // compared by resource id.
        return shadowOf(flag.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void greekEncodingEncryptsGreekTextAndTheFlagFollows() throws Exception {
        ActivityController<MainActivity> app = launchWithPassword("secret");
        assertEquals(R.drawable.english, flag(app.get()));
        language(app, 4);
        assertEquals(R.drawable.greek, flag(app.get()));
        // With the Greek encoding the round trip gives the Greek text back unchanged.
        assertEquals("Καλημέρα σας", roundTrip(app.get(), "Καλημέρα σας")[1]);
        language(app, 0);
        assertEquals(R.drawable.english, flag(app.get()));
        // the Greek letters have no place in the English (Latin-1) encoding
        assertEquals("???????? ???", roundTrip(app.get(), "Καλημέρα σας")[1]);
    }

    @Test
    public void everyLanguageKeepsItsOwnText() throws Exception {
        // One sample per spinner position, 0 to 7; each must survive encryption and decryption in
        // its own encoding.
        String[] samples = {"Hello", "你好，世界", "Привет", "¡Hola, niño!", "Καλημέρα", "Città", "Œuvre à 5 €", "Grüße"};
        ActivityController<MainActivity> app = launchWithPassword("secret");
        for (int i = 0; i < samples.length; i++) {
            language(app, i);
            assertEquals(samples[i], roundTrip(app.get(), samples[i])[1]);
        }
    }

    @Test
    public void theByteCountFollowsTheEncodingChosenInSettings() {
        ActivityController<MainActivity> app = launchWithPassword("secret");
        language(app, 1);
        View page = page(app.get(), 0).getView();
        ((EditText) page.findViewById(R.id.editText)).setText("你好，世界");
        // The five characters "你好，世界" are counted as 10 bytes in the encoding at position 1, shown
        // as 10 / 1000 = 0.010 KBytes to three decimals.
        assertEquals("KBytes:  0.010", ((TextView) page.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void thePasswordIsKeptAcrossARestartOnlyWhenStorePasswordIsOn() throws Exception {
        ActivityController<MainActivity> app = launchWithPassword("secret");
        // Ticks the store-password box, so the password is saved for the next launch.
        settings(app, s -> s.findViewById(R.id.check_store_password).performClick());
        // Only the ciphertext is kept, to be decrypted after a fresh launch.
        String cipher = roundTrip(app.get(), "kept")[0];
        app.pause().stop().destroy();

        app = launch();
        // With the password stored, the new launch asks for no password and decrypts the earlier
        // ciphertext.
        assertNull(shownDialog(app.get(), InputDialog.class));
        EditText input = page(app.get(), 0).getView().findViewById(R.id.editText);
        input.setText(cipher);
        page(app.get(), 0).getView().findViewById(R.id.button2).performClick();
        waitUntil(() -> input.getText().toString().equals("kept"));

        // Ticking the box again turns storing off, and the following launch asks for the password
        // again.
        settings(app, s -> s.findViewById(R.id.check_store_password).performClick());
        app.pause().stop().destroy();
        assertNotNull(shownDialog(launch().get(), InputDialog.class));
    }

    @Test
    public void withoutStorePasswordTheScreenTurnsTwiceAndThePasswordStays() throws Exception {
        ActivityController<MainActivity> app = launchWithPassword("secret");
        app.recreate();
        app.recreate();
        idle();
        // A fresh CryptoEngine with the same password must give the same ciphertext, which shows
        // the password survived both recreations and that encryption of equal text under an equal
        // password is repeatable.
        assertEquals(new CryptoEngine("secret").encrypt("kept"), roundTrip(app.get(), "kept")[0]);
    }

    @Test
    public void bluetoothIsOfferedOnlyWhereTheDeviceHasIt() {
        MainActivity activity = startWithPassword("secret");
        Intent intent = mainMenu(activity, R.id.action_settings2);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.check_bluetooth).getVisibility());
        // Bluetooth support is switched off before a second start and a fresh Settings, since the
        // box's visibility is read when Settings is built.
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity = startWithPassword("secret");
        intent = mainMenu(activity, R.id.action_settings2);
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.check_bluetooth).getVisibility());
    }

    @Test
    public void helpShowsTwoTabsAndAScreenshotThatBackCloses() {
        MainActivity activity = startWithPassword("secret");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, mainMenu(activity, R.id.action_settings3)).setup().get();
        ListView list = help.findViewById(R.id.list), list2 = help.findViewById(R.id.list2);
        // Each of the two lists starts with five entries; textView2 switches the tab, after which
        // list holds three entries beginning with help5.
        assertEquals(5, list.getCount());
        assertEquals(5, list2.getCount());
        help.findViewById(R.id.textView2).performClick();
        idle();
        assertEquals(3, list.getCount());
        assertEquals(help.getString(R.string.help5), list.getItemAtPosition(0));
        // Tapping a row's image adds a second child to the fl frame showing that row's screenshot
        // and hides linear0.
        list.getChildAt(1).findViewById(R.id.imageView).performClick();
        FrameLayout frame = help.findViewById(R.id.fl);
        ImageView screenshot = frame.getChildAt(1).findViewById(R.id.imageView);
        assertEquals(R.drawable.helpr2, shadowOf(screenshot.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, help.findViewById(R.id.linear0).getVisibility());
        // Back first removes the screenshot instead of finishing, leaving one child and linear0
        // visible again.
        help.onBackPressed();
        assertFalse(help.isFinishing());
        assertEquals(1, frame.getChildCount());
        assertEquals(View.VISIBLE, help.findViewById(R.id.linear0).getVisibility());
        list.getChildAt(0).findViewById(R.id.imageView).performClick();
        // Tapping the screenshot itself also closes it; only the next back finishes the activity.
        frame.getChildAt(1).performClick();
        assertEquals(1, frame.getChildCount());
        assertEquals(View.VISIBLE, help.findViewById(R.id.linear0).getVisibility());
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    @Test
    public void exportWritesTheDatabaseIntoTheAppFolderAndTheFilesPageListsIt() throws Exception {
        MainActivity activity = startWithPassword("secret");
        // Export starts no activity, so mainMenu returns null.
        assertNull(mainMenu(activity, R.id.action_settings5));
        File exported = new File(activity.getStorageDir(), "cryptochat_export.db");
        // The exported file must equal the database file byte for byte.
        assertArrayEquals(Files.readAllBytes(activity.getDatabasePath("cryptochat_database.db").toPath()), Files.readAllBytes(exported.toPath()));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        ListView files = page(activity, 1).getView().findViewById(R.id.filesPath);
        boolean listed = false;
        // Only laid-out rows are children of the list, so the name is searched among those.
        for (int i = 0; i < files.getChildCount(); i++)
            listed |= ((TextView) files.getChildAt(i).findViewById(R.id.textView3)).getText().toString().equals("cryptochat_export.db");
        assertTrue(listed);
        assertEquals(activity.getString(R.string.export_done) + " cryptochat_export.db", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedExportIsShownWithTheWarning() {
        MainActivity activity = startWithPassword("secret");
        // A folder with the export's name makes writing the file fail, which must show the
        // export_failed warning.
        assertTrue(new File(activity.getStorageDir(), "cryptochat_export.db").mkdir()); // a folder has the name
        mainMenu(activity, R.id.action_settings5);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(activity.getString(R.string.export_failed), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theStorageNoticeShowsUntilItsBoxIsTicked() {
        File dcimApp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CryptoChat");
        // The DCIM/CryptoChat folder is made before the start, and the notice names that path.
        assertTrue(dcimApp.mkdirs());
        Dialog notice = shownDialog(start(), StoragePathDialog.class);
        assertEquals("DCIM/CryptoChat", ((TextView) notice.findViewById(R.id.alert14_msg1)).getText().toString());
        // Closing without OK leaves the notice to be shown again on the next start.
        notice.cancel(); // closed without OK: shown again
        idle();
        notice = shownDialog(start(), StoragePathDialog.class);
        ((CheckBox) notice.findViewById(R.id.checkBox)).performClick();
        // With the box ticked, OK stops the notice from showing on later starts.
        notice.findViewById(R.id.textView).performClick();
        idle();
        assertNull(shownDialog(start(), StoragePathDialog.class));
    }

    @Test
    public void theStartAsksForThePermissionsNotGranted() {
        // Permissions granted in advance are left out of the request, so the expected array holds
        // only those not granted.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        MainActivity activity = start();
        // this host is Android 15: the storage permissions can no longer be granted, so they are not asked
        assertArrayEquals(new String[]{"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
                        "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_WIFI_STATE", "android.permission.CHANGE_WIFI_STATE"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The request is made with request code 100.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /** Starts the app and resumes it (bounded) until a banner shows: the app loads on a resume
     *  whose millisecond clock is a multiple of 3. Gives the number of banners shown. */
    static int bannerAfterResumes(ActivityController<MainActivity> app, int resumes) throws InterruptedException {
        LinearLayout ads = app.get().findViewById(R.id.linear_ads);
        for (int i = 0; i < resumes && ads.getChildCount() == 0; i++) {
            Thread.sleep(1);
            app.pause().resume();
        }
        return ads.getChildCount();
    }

    @Test
    public void theBannerIsCappedAfterThreeLoadsForFiveMinutes() throws Exception {
        ActivityController<MainActivity> app = launch();
        // The first three launches each load one banner.
        assertEquals(1, bannerAfterResumes(app, 300));
        for (int load = 2; load <= 3; load++) {
            app.pause().stop().destroy();
            app = launch();
            assertEquals(1, bannerAfterResumes(app, 300));
        }
        // A further resume after the third load clears that banner and loads none.
        app.pause().resume();
        assertEquals(0, ((LinearLayout) app.get().findViewById(R.id.linear_ads)).getChildCount());
        app.pause().stop().destroy();
        // A new launch gets no banner within 30 resumes while the cap holds.
        assertEquals(0, bannerAfterResumes(launch(), 30));
        // five minutes after the count started, the cap is lifted
        SQLiteDatabase ads = SQLiteDatabase.openDatabase(app.get().getDatabasePath("Advertise").getPath(), null, 0);
        // Moving the stored time back 301000 ms, one second past five minutes, lifts the cap, so
        // the next launch shows a banner again.
        ads.execSQL("UPDATE Ads1 SET time = ?", new Object[]{System.currentTimeMillis() - 301000});
        ads.close();
        assertEquals(1, bannerAfterResumes(launch(), 300));
    }
}
