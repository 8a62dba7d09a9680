/*
 * Draws a scrolling bar meter. Amplitudes pushed in the range 0..1 fill a 40-slot ring buffer, and
 * onDraw paints them from oldest to newest, left to right, as rounded bars centred vertically.
 * Each bar's height is interpolated between a minimum and a maximum scaled by screen density. An
 * optional gradient shader replaces the solid colour and is rebuilt whenever the view's size
 * changes.
 */
package app.fentelix.meeting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

/**
 * 全屏声波：40 根圆角红竖条，水平居中铺满视图宽度的 80%。
 * pushSample(0..1) 滚入右端，自动向左流动；reset() 清空。
 */
public class FullscreenWaveView extends View {

    private static final int BAR_COUNT = 40;
    private static final float BAR_W = 4f;
    private static final float MAX_H = 96f;
    private static final float MIN_H = 16f;
    private static final float SPAN = 0.80f;

    private final float[] buf = new float[BAR_COUNT];
    /**
     * cursor is the next slot to overwrite, which is also the oldest sample, so onDraw starts
     * reading there.
     */
    private int cursor = 0;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float density;
    // 可选的玻璃质感：粉→紫渐变柱；默认纯红。
    private boolean glass = false;
    private LinearGradient glassShader;

    public FullscreenWaveView(Context c) { super(c); init(); }
    public FullscreenWaveView(Context c, AttributeSet a) { super(c, a); init(); }
    public FullscreenWaveView(Context c, AttributeSet a, int s) { super(c, a, s); init(); }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.parseColor("#FF3B30"));
        barPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** 切玻璃质感（true=粉→紫渐变柱，false=纯红）。 */
    public void setGlass(boolean enabled) {
        // Passing the current state only redraws and leaves the shader as it is, which is why
        // onSizeChanged switches glass off before switching it back on.
        if (glass == enabled) { invalidate(); return; }
        glass = enabled;
        if (enabled) {
            // 柱子整体纵向渐变：顶 #FF4A5A → 中 #EF5585 → 底 #A855F7（粉→紫）。
            float h = Math.max(MIN_H * density, getHeight() > 0 ? getHeight() : MAX_H * density);
            glassShader = new LinearGradient(0, 0, 0, h,
                    new int[]{ Color.parseColor("#FF4A5A"), Color.parseColor("#EF5585"), Color.parseColor("#A855F7") },
                    new float[]{ 0f, 0.46f, 1f }, Shader.TileMode.CLAMP);
            barPaint.setShader(glassShader);
        } else {
            barPaint.setShader(null);
            barPaint.setColor(Color.parseColor("#FF3B30"));
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (glass) { glass = false; setGlass(true); }   // 重建渐变以匹配新高度
    }

    public void pushSample(float amp) {
        // Out-of-range values are clamped, so every bar stays between MIN_H and MAX_H.
        if (amp < 0) amp = 0;
        if (amp > 1) amp = 1;
        buf[cursor] = amp;
        cursor = (cursor + 1) % BAR_COUNT;
        invalidate();
    }

    public void reset() {
        Arrays.fill(buf, 0f);
        cursor = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float totalW = getWidth();
        if (totalW <= 0) return;
        float span = totalW * SPAN;
        float gap = span / BAR_COUNT;
        float radius = (BAR_W * density) / 2f;
        // Bars spread over the centred 80% of the width. For example, width 1000 px gives span
        // 800, gap 20, and the first bar centre at 100 + radius.
        float startX = (totalW - span) / 2f + radius;
        float midY = getHeight() / 2f;
        float maxH = MAX_H * density;
        float minH = MIN_H * density;
        for (int i = 0; i < BAR_COUNT; i++) {
            // i = 0 reads the slot at cursor (the oldest) and i = 39 the most recent push, so each
            // new sample appears at the right edge and earlier ones shift left.
            float amp = buf[(cursor + i) % BAR_COUNT];
            // Height example: at density 2 the range is 32 to 192 px, so amp 0.5 draws a 112 px
            // bar and amp 0 still shows the 32 px minimum.
            float h = minH + (maxH - minH) * amp;
            float cx = startX + i * gap;
            rect.set(cx - radius, midY - h / 2f, cx + radius, midY + h / 2f);
            canvas.drawRoundRect(rect, radius, radius, barPaint);
        }
    }
}
