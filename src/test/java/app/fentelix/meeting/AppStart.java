/*
 * Launches whatever activity the package's launch intent names under Robolectric with native
 * graphics. It then walks that activity's view tree to print every visible non-empty text and
 * renders the decor view into a PNG. It asserts nothing, so a failure shows only as an exception
 * from launching or drawing.
 */
package app.fentelix.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host, not a test (surefire leaves it out): `mvn -q test -Dtest=AppStart`
 * launches the activity that the manifest's MAIN/LAUNCHER entry names, prints the texts its screen
 * shows and saves a screenshot as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when no launcher activity is declared, and
        // getComponent would then throw.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so the views are laid out
        // and have a size before drawing.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + cls.getName() + "; its screen shows:");
        printTexts(root);
        // A zero width or height here would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/start-screen.png");
        try (FileOutputStream fo = new FileOutputStream(out)) { shot.compress(Bitmap.CompressFormat.PNG, 100, fo); }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void printTexts(View v) {
        // A view that is not VISIBLE is skipped together with all its children, even ones that are
        // visible themselves.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
