/*
 * Checks the static ScreenAccessibilityService.capture callback before the service connects and
 * after a connected service's screenshot fails, along with isRunning across connect and destroy.
 */
package app.fentelix.meeting;

import static app.fentelix.meeting.Audio.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScreenAccessibilityServiceTest {

    private volatile String uri, error;

    private void capture() throws Exception {
        // Both fields are cleared first so the wait below only ends on this call's answer.
        uri = error = null;
        ScreenAccessibilityService.capture((u, e) -> { uri = u; error = e; });
        await(() -> uri != null || error != null);
    }

    @Test
    public void captureGivesAnErrorWhileOffAndTheFailureWhileConnected() throws Exception {
        capture();
        // With no service connected, the callback gets the fixed not-enabled error.
        assertEquals("无障碍服务未开启（请在系统设置＞无障碍中开启 Fentelix）", error);

        ServiceController<ScreenAccessibilityService> c = Robolectric.buildService(ScreenAccessibilityService.class).create();
        c.get().onServiceConnected();
        assertTrue(ScreenAccessibilityService.isRunning());
        // The host's screenshot buffer cannot be wrapped as a Bitmap, so only the failure path runs here.
        shadowOf(c.get()).setTakeScreenshotErrorCode(3);
        capture();
        // The failure text carries the error code 3 set on the shadow.
        assertEquals("截图失败 errorCode=3（可能为防截屏应用，返回黑屏或拒绝）", error);
        c.destroy();
        // Destroying the service clears the running state.
        assertFalse(ScreenAccessibilityService.isRunning());
    }
}
