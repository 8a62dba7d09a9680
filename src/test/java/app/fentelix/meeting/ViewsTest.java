/*
 * Renders the app's custom views into real bitmaps under Robolectric's native graphics mode and
 * measures painted pixels to check bar heights, colours and text positions. It then checks
 * SnapScrollView's padding, fades and scroll positions after the main looper runs. draw lays a
 * view out at an exact size and paints it once. height counts opaque pixels in one column, and
 * right finds the last column with any.
 */
package app.fentelix.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * The themed context lets the views resolve the app theme's attributes.
     */
    private final ContextThemeWrapper ctx =
        new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_FentelixMeeting);

    private static Bitmap draw(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        // ARGB_8888 keeps alpha, which height reads to tell painted pixels from the transparent
        // background.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Painted pixels in column x. */
    private static int height(Bitmap b, int x) {
        int n = 0;
        // Only alpha above 128 counts, so faint anti-aliased edges are ignored.
        for (int y = 0; y < b.getHeight(); y++) if (Color.alpha(b.getPixel(x, y)) > 128) n++;
        return n;
    }

    /** Rightmost painted column, or -1. */
    private static int right(Bitmap b) {
        // Scans from the right, so the first column with paint is the drawn text's right edge.
        for (int x = b.getWidth() - 1; x >= 0; x--) if (height(b, x) > 0) return x;
        return -1;
    }

    @Test
    public void waveformBarsFollowClampedSamplesNewestOnTheRight() {
        WaveformView v = new WaveformView(ctx);
        // 5 is clamped to 1, the top of the range, and it goes in before 0.5, so it sits one bar
        // left of the newest.
        v.pushSample(5f);
        v.pushSample(0.5f);
        // At density 1: bars 3 px wide every 5 px from x=1; a bar is 3 px plus its share of 94 px.
        Bitmap b = draw(v, 110, 100);
        // Bar k spans x = 1+5k to 3+5k, so x = 2+5k is its middle; 110 px holds bars 0 to 21, and
        // bar 0, with no sample, shows only the 3 px minimum.
        assertEquals(3, height(b, 2), 1);
        // The clamped 1 gives 3 + 94 = 97 px, and 0.5 gives 3 + 47 = 50 px.
        assertEquals(97, height(b, 2 + 5 * 20), 1);
        assertEquals(50, height(b, 2 + 5 * 21), 1);
        v.reset();
        // reset clears the samples, leaving bar 20 at the minimum.
        assertEquals(3, height(draw(v, 110, 100), 2 + 5 * 20), 1);
    }

    @Test
    public void fullscreenWaveDrawsRedBarsOrAGradientWhenGlass() {
        FullscreenWaveView v = new FullscreenWaveView(ctx);
        v.pushSample(1f);
        // 40 bars over the middle 160 px: the newest is centred at x=178 and 96 px tall, the rest 16.
        Bitmap b = draw(v, 200, 200);
        // Bars are 4 px each from x = 20, so bar 39 is centred at 20 + 39×4 + 2 = 178 and bar 0 at
        // 22.
        assertEquals(96, height(b, 178), 1);
        assertEquals(16, height(b, 22), 1);
        // Without glass, the bars are solid #FF3B30.
        assertEquals(Color.parseColor("#FF3B30"), b.getPixel(178, 100));
        v.setGlass(true);
        b = draw(v, 200, 200);
        // With glass, the same bar has different colours at its top and bottom, which shows a
        // gradient.
        assertNotEquals(b.getPixel(178, 60), b.getPixel(178, 140));
    }

    @Test
    public void waveBlocksFollowTheLevelAndSitLowWhenInactive() {
        WaveBlocksView v = new WaveBlocksView(ctx);
        v.setLevel(0.5f);
        // Bar 0 fills 60% of its 10 px slot, at 0.5 x 0.65 of the height.
        assertEquals(33, height(draw(v, 260, 100), 3), 1);
        v.setActive(false);
        // Inactive, bar 0 drops to 25 px at the same level.
        assertEquals(25, height(draw(v, 260, 100), 3), 1);
    }

    @Test
    public void textViewsShiftTheirTextLeft() throws Exception {
        MarqueeTextView m = new MarqueeTextView(ctx);
        m.setText("WWWW");
        m.setTextSize(20);
        int atRest = right(draw(m, 300, 60));
        m.setScroll(30);
        assertEquals(30, m.getScroll());
        // setScroll(30) moves the text's right edge 30 px left of where it rests.
        assertEquals(atRest - 30, right(draw(m, 300, 60)), 1);
        // getTextWidth equals what the paint measures for the whole string.
        assertEquals(m.getPaint().measureText("WWWW"), m.getTextWidth(), 0f);

        LiveTickerView t = new LiveTickerView(ctx);
        t.setText("WWWW");
        t.setTextSize(20);
        int first = right(draw(t, 300, 60));
        t.setScrolling(true);
        int start = right(draw(t, 300, 60));
        // Turning scrolling on does not make the text jump; it starts from where it was drawn.
        assertEquals("a new ticker's text starts in view", start, first, 2);
        Thread.sleep(500);
        int later = right(draw(t, 300, 60));
        // 48 px a second.
        assertTrue(start + " -> " + later, start - later >= 15 && start - later <= 60);
        t.setScrolling(false);
        // Stopping returns the text to its starting position.
        assertEquals(start, right(draw(t, 300, 60)), 1);
    }

    @Test
    public void snapScrollViewPadsFadesAndCentresTheChosenRow() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SnapScrollView s = new SnapScrollView(a);
        LinearLayout rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 5; i++) rows.addView(new TextView(a), new LinearLayout.LayoutParams(100, 100));
        s.addView(rows);
        View top = new View(a), bottom = new View(a);
        FrameLayout frame = new FrameLayout(a);
        frame.addView(s, new FrameLayout.LayoutParams(100, 300));
        frame.addView(top, new FrameLayout.LayoutParams(100, 1));
        frame.addView(bottom, new FrameLayout.LayoutParams(100, 1));
        s.setFades(top, bottom);
        a.setContentView(frame);
        // Runs the queued layout passes so the padding and fade sizes are applied.
        shadowOf(Looper.getMainLooper()).idle();
        // Padding (300 - 100) / 2 above and below; fades a third of the height.
        assertEquals(100, rows.getPaddingTop());
        assertEquals(100, top.getLayoutParams().height);
        assertEquals(100, bottom.getLayoutParams().height);

        s.snapToIndex(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 3's top is 100 + 3×100 = 400, so centring it in 300 px needs scrollY 400 − 100 =
        // 300.
        assertEquals(300, s.getScrollY());
        s.centerMiddle();
        shadowOf(Looper.getMainLooper()).idle();
        // centerMiddle centres row 2 of the 5, at scrollY 200.
        assertEquals(200, s.getScrollY());
        s.snapToIndex(9);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 9 is past the last row, so the scroll stays at 200 rather than moving to the 400
        // px end.
        assertEquals(200, s.getScrollY());
    }
}
