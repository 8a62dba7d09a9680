/*
 * Checks MainActivity's launch, its record button and its handling of a view intent, reading views
 * by position under the content frame: child 0 is the button and child 1 the status text. A click
 * asks for permissions, and the permission answer or an existing grant starts AssistantService.
 * The static running flag decides whether the next click sends start or stop.
 */
package app.fentelix.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static ViewGroup root(MainActivity a) {
        // The content frame holds the activity's own layout as its only child; the helpers below
        // depend on the order of that layout's children.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Button button(MainActivity a) { return (Button) root(a).getChildAt(0); }

    private static String text(MainActivity a) { return ((TextView) root(a).getChildAt(1)).getText().toString(); }

    @Test
    public void launcherStartsMainActivityWithTheStartButton() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(app.getString(R.string.rec_start), button(a).getText().toString());
    }

    @Test
    public void onlyTheMicrophoneAnswerDecidesAndTheButtonStartsThenStopsTheAssistant() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        button(a).performClick();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        // The answers are read by position: the first, for RECORD_AUDIO, is denied and the second
        // granted, so the refusal text shows and no service starts.
        a.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.permission_not_granted), text(a));
        assertNull(shadowOf(app).getNextStartedService());
        // The reversed answers start the service, so the second permission does not affect the
        // outcome.
        a.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(AssistantService.ACTION_START, shadowOf(app).getNextStartedService().getAction());

        // Once granted, a click starts the service without asking again and relabels the button as
        // stop.
        shadowOf(app).grantPermissions(asked);
        button(a).performClick();
        assertEquals(AssistantService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        assertEquals(app.getString(R.string.rec_stop), button(a).getText().toString());

        // sRunning is static and shared by every test, so it is set only around this click and
        // reset in finally.
        AssistantService.sRunning = true;
        try {
            button(a).performClick();
            assertEquals(AssistantService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        } finally {
            AssistantService.sRunning = false;
        }
    }

    @Test
    public void viewIntentWithoutItsFileShowsTheGivenText() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The extra names an asset file that does not exist, so the activity falls back to the
        // text extra.
        c.newIntent(new Intent(app, MainActivity.class).putExtra("view_asst", "missing.md").putExtra("view_asst_text", "tail"));
        assertEquals("tail", text(c.get()));
    }
}
