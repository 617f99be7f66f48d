/*
 * Builds MainActivity under Robolectric, prints each shown non-empty text in tree order, and draws
 * the whole window into a PNG.
 */
package app.timeclock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: `mvn -q test -Dtest=Start` starts MainActivity under Robolectric (the host),
 *  prints the texts that the screen shows and writes the screen to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and have a size.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        print(root);
        // The bitmap takes the window's laid-out size; NATIVE graphics mode is what lets draw()
        // put real pixels into it.
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View v) {
        // A view that is not visible is skipped with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
