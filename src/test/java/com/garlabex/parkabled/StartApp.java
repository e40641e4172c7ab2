/*
 * The run ends at the first marker rather than at a fixed count, so it works whatever spots the
 * server holds. Native graphics mode lets the decor view draw real pixels into the ARGB bitmap
 * that is written out.
 */
package com.garlabex.parkabled;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: runs the app under Robolectric (the Android host here) against the
 * stand-in server, as a phone starts it from its launcher, lets the map load its spots, saves the
 * screen to target/start.png and prints the title. It asserts nothing.
 * Run with: mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        launch();
        waitUntil("the spots", new Callable<Boolean>() {
            public Boolean call() {
                return !mainMap().getMarkers().isEmpty();
            }
        });
        // The extra idle time lets posted work run before the screen is drawn.
        idle(1000);
        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // The quality of 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started: " + title() + ", screen saved to target/start.png");
    }
}
