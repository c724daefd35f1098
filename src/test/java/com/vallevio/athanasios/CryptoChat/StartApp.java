/*
 * Builds MainActivity from a launcher intent, then for each of the three pager pages switches
 * without scrolling, idles, draws the decor view into a bitmap and writes it as
 * target/screens/pageN.png. NATIVE graphics mode gives real pixels, and the qualifiers fix a 360
 * by 640 dp screen at xhdpi, which is 2 px per dp, so 720 by 1280 px.
 */
package com.vallevio.athanasios.CryptoChat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric (the host) from its launcher activity and writes a screenshot of
 * each page to target/screens/. Run it with -Dtest=StartApp; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.vallevio.athanasios.CryptoChat", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        File screens = new File("target/screens");
        screens.mkdirs();
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int page = 0; page < 3; page++) {
            // false skips the smooth scroll, so the page is current as soon as the looper has
            // idled.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(screens, "page" + page + ".png"))) {
                // PNG is lossless, so the quality of 100 is not used.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        System.out.println("Screenshots written to " + screens.getAbsolutePath());
    }
}
