/*
 * Renders a root view into an ARGB bitmap and writes it as a full-quality PNG under
 * target/screens, relative to the working directory. The Activity and Dialog overloads both draw
 * their window's decor view, and a second shot with the same name overwrites the first.
 */
package com.evdavan.aio;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes what a screen shows to target/screens/NAME.png. Needs @GraphicsMode(NATIVE) on the test
 * and a size qualifier (e.g. @Config(qualifiers = "w360dp-h640dp-xhdpi")).
 */
public final class Screens {

    private Screens() {
    }

    public static File shot(Activity activity, String name) {
        return shot(activity.getWindow().getDecorView(), name);
    }

    public static File shot(Dialog dialog, String name) {
        return shot(dialog.getWindow().getDecorView(), name);
    }

    public static File shot(View root, String name) {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            // A view never laid out reports size 0, so it is measured here: 720 px wide is 360 dp
            // at xhdpi's density of 2, and its height may grow to 1280 px (640 dp).
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        // Math.max keeps a view that still measures 0 from reaching createBitmap, which rejects a
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }
}
