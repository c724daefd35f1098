package com.vallevio.athanasios.CryptoChat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app from its launcher activity, as the host does, and helps a test act as a user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void knowTheErrorSound() {
        // Robolectric plays no media: it needs to be told the sound exists, or create() gives null
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @Before
    public void forgetTheLastTestsFolders() throws Exception {
        // FileProvider keeps its roots for the process; each test here has other temp folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    protected static MainActivity start() {
        return launch().get();
    }

    /** Starts the app and answers the first start's password dialog. */
    protected static MainActivity startWithPassword(String password) {
        return launchWithPassword(password).get();
    }

    /** Starts the app, keeping its controller for a test that pauses, resumes or restarts it. */
    protected static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.vallevio.athanasios.CryptoChat", MainActivity.class.getName());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return app;
    }

    protected static ActivityController<MainActivity> launchWithPassword(String password) {
        ActivityController<MainActivity> app = launch();
        Dialog dialog = shownDialog(app.get(), com.vallevio.athanasios.CryptoChat.dialog.InputDialog.class);
        ((EditText) dialog.findViewById(R.id.alert_ed)).setText(password);
        dialog.findViewById(R.id.textView).performClick();
        idle();
        return app;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work on the app's own threads. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /** The fragment the pager shows at a position. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T page(MainActivity activity, int position) {
        return (T) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** The text of the snackbar showing in an activity, or null. */
    protected static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The dialog of the last shown dialog fragment of a class, or null. */
    protected static Dialog shownDialog(FragmentActivity activity, Class<? extends DialogFragment> type) {
        Dialog found = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing())
                found = ((DialogFragment) fragment).getDialog();
        }
        return found;
    }
}
