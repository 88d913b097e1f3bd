/*
 * The single test resolves the activity class from the launch intent instead of naming it, drives
 * it through setup, and then polls the main looper until the Discover list has an adapter or 20
 * seconds pass. It goes on either way, and print reports an unloaded list as "(nothing loaded)".
 * The fixed screen qualifiers set the window size that the drawn bitmap takes.
 */
package com.selvotia.wheredoyouwanttogo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of README's start command (scripts/start.sh), Robolectric standing in for the
 * device: starts the launcher activity from the launcher intent, lets the Discover screen load
 * from the Parse Server, prints what the screen shows and draws the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWhereDoYouWantToGoApplication.class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selvotia.wheredoyouwanttogo");
        // setup() takes the activity through create, start and resume, so the fragment in the
        // container has a view to read below.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        RecyclerView discover = (RecyclerView) ((MainActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.container).getView();
        // Idling the looper lets posted results reach the UI, and the 50 ms sleep gives background
        // work time between checks.
        for (long end = System.currentTimeMillis() + 20000; discover.getAdapter() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle runs whatever was posted when the adapter was set, even if the loop
        // stopped at the deadline.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_awesome_toolbar);
        String title = ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
        // An empty title text while the toolbar has a logo is printed as "[logo]".
        System.out.println("Toolbar: " + (title.isEmpty() && toolbar.getLogo() != null ? "[logo]" : title));
        System.out.println("Drawer:");
        // 0 as the second id means each row prints a single text.
        print((RecyclerView) activity.findViewById(R.id.list_view), R.id.text1, 0);
        System.out.println("Discover:");
        print(discover, R.id.title_text, R.id.subtitle_text);

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out width and height.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // FileOutputStream does not create directories, so the target directory must already
        // exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }

    private static void print(RecyclerView list, int textId, int secondTextId) {
        if (list.getAdapter() == null) {
            System.out.println("  (nothing loaded)");
            return;
        }
        // Only the children currently laid out are printed, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(textId)).getText().toString();
            if (secondTextId != 0) {
                text += " - " + ((TextView) row.findViewById(secondTextId)).getText();
            }
            System.out.println("  " + text);
        }
    }
}
