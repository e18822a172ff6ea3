/*
 * Starts MainActivity under Robolectric the way the launcher does, with Wi-Fi already connected,
 * and waits for the toolbar's cast-connected item to become visible. It then prints the address
 * bar text, the status line and the titles of the visible menu items, and renders the whole window
 * to a PNG. Phone.connectWifi has to run before the activity is built, because the activity reads
 * the network state while it starts.
 */
package de.zallarex.video.tv.cast.browser.dlna;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: launches MainActivity as a phone does (Wi-Fi up, the stand-in TV on the network) and
 * prints what the screen shows; saves a screenshot as target/start-screen.png.
 * Run it with: mvn -q test -Dtest=ExampleStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleStart {

    @Test
    public void start() throws Exception {
        Phone.connectWifi();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // waitFor runs at most 200 rounds of 50 ms. If the item never shows up, the loop just ends
        // and nothing fails, so the output shows whatever the menu holds at that moment.
        Phone.waitFor(() -> toolbar.getMenu().findItem(R.id.cast_connected_menu_item) != null
                && toolbar.getMenu().findItem(R.id.cast_connected_menu_item).isVisible());
        // Advances the main looper by 3 s so that callbacks posted with a delay after the item
        // appeared have run before the screen is read.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        Menu menu = toolbar.getMenu();
        List<String> items = new ArrayList<>();
        // Hidden items are skipped, and the titles keep their toolbar order.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i).getTitle().toString());
            }
        }
        System.out.println("Address bar: " + MainActivity.urlEditText.getText());
        System.out.println("Status line: " + ((TextView) activity.findViewById(R.id.movielink)).getText());
        System.out.println("Menu items:  " + String.join(", ", items));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw produce
        // real pixels instead of an empty image.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot:  " + png.getAbsolutePath());
    }
}
