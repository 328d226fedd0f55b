package com.lanlano.liquifyzm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start (README): runs the app from the manifest's launcher activity against the backend
 * replacement, follows each screen it starts, and writes a PNG of each to target/screens.
 * Run only on request; the test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws IOException {
        File folder = new File("target/screens");
        folder.mkdirs();
        Activity activity = launch(ActivitySplashScreen.class, new Intent(Intent.ACTION_MAIN));
        for (int screen = 1; activity != null; screen++) {
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(folder, screen + "-" + activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
            activity = Shadows.shadowOf(activity).peekNextStartedActivity() == null ? null : follow(activity);
        }
    }
}
