/*
 * Starts the app without a stored password, expects the password InputDialog, and checks the
 * action bar title follows the pager: "Text" at start, then "Database", "Files" and "Text" as it
 * moves from page 2 down to 0, each read after the looper idles.
 */
package com.vallevio.athanasios.CryptoChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.vallevio.athanasios.CryptoChat.dialog.InputDialog;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void firstStartAsksForThePasswordAndSwipingSetsTheTitles() {
        MainActivity activity = start();
        assertNotNull(shownDialog(activity, InputDialog.class));
        TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.title);
        assertEquals("Text", title.getText().toString());
        ViewPager pager = activity.findViewById(R.id.pager);
        String[] titles = {"Text", "Files", "Database"};
        // Counting down from 2 makes the first step a real page change, since the pager already
        // shows page 0.
        for (int position = 2; position >= 0; position--) {
            pager.setCurrentItem(position);
            idle();
            assertEquals(titles[position], title.getText().toString());
        }
    }
}
