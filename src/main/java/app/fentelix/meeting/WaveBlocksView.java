/*
 * Draws 26 bottom-aligned blue bars. When a level of 0 or above is set, the heights follow that
 * level. Otherwise they run a sine animation driven by the wall clock. setActive(false) flattens
 * every bar to a quarter of the height. The view asks for the next frame on every draw while it is
 * active or a level is attached, so it animates without an external timer.
 */
package app.fentelix.meeting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** 彩色小方块波形。
 *  有 setLevel(0..1) 时按电平驱动，否则用正弦假动画；setActive(false) 落到低基线。 */
public class WaveBlocksView extends View {
    private static final int BAR_COUNT = 26;
    private boolean active = true;
    // 外部电平（0..1，-1 表示未接入，走正弦假动画）
    private float level = -1f;

    public WaveBlocksView(Context context) { super(context); }
    public WaveBlocksView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setActive(boolean a) { active = a; invalidate(); }

    /** 接入外部音量电平（0..1）。 */
    public void setLevel(float l) {
        level = l;
        invalidate();
        // A non-negative level starts the per-frame redraw loop that onDraw then keeps going.
        if (l >= 0f) postInvalidateOnAnimation(); // 电平跟随时持续重绘
    }

    public void resetLevel() { level = -1f; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // Each bar gets a slot of width w/26 and fills the left 60% of it, leaving a gap.
        float gap = w / BAR_COUNT;
        Paint p = new Paint();
        p.setColor(0xFF3B82F6);
        p.setAntiAlias(true);
        long t = System.currentTimeMillis();
        for (int i = 0; i < BAR_COUNT; i++) {
            float ratio;
            if (level >= 0f) {
                // 按电平驱动：电平顶起高度，叠加少量横向错落，避免一字排开
                float mod = 0.65f + 0.35f * Math.abs((float) Math.sin(i * 0.6));
                ratio = Math.max(0f, Math.min(1f, level)) * mod;
            } else {
                // 正弦假动画（未接入电平时）
                ratio = 0.18f + 0.82f * Math.abs((float) Math.sin(t / 220.0 + i * 0.65));
            }
            // Inactive overrides both modes.
            if (!active) ratio = 0.25f;
            float hh = h * ratio;
            float l = i * gap, right = l + gap * 0.6f, top = h - hh, bottom = h;
            canvas.drawRect(l, top, right, bottom, p);
        }
        // The loop stops only when the view is inactive and no level is attached.
        if (active || level >= 0f) postInvalidateOnAnimation();
    }
}
