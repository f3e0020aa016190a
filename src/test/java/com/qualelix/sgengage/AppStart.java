/*
 * Launches the app from its launcher intent, draws the first window's view tree into a PNG under
 * target, then prints the visible texts of that tree.
 */
package com.qualelix.sgengage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, from the launcher activity, against the backend stand-in; saves
 * the first screen as target/first-screen.png and prints its texts. Run by name (README).
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the qualifiers fix at 360x640 dp;
        // at xhdpi's 2x scale that is 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Only native graphics mode puts real pixels into the bitmap here.
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        File png = new File("target", "first-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " -> " + png.getAbsolutePath());
        printTexts(decor);
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets instead, so blank inputs still show; a
            // missing hint prints as [null].
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            // Recursion is depth-first in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
