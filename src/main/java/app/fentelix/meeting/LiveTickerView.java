package app.fentelix.meeting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * 全屏直播字幕 ticker：当 scrolling = true 时整段字幕单行水平左滚
 * （Programmatic 像素平移，不依赖 marqueeRepeatLimit）；scrolling = false 时
 * 走 TextView 正常折行渲染。
 *
 * <p>LiveTickerView 维护一个 base timestamp，scrollOffset 按固定 px/sec 线性累加，
 * 到达 textWidth 后停住。
 */
public class LiveTickerView extends androidx.appcompat.widget.AppCompatTextView {

    private long base = 0L;
    private boolean scroll = true;
    private String lastText = "";
    private float cachedW = 0f;

    public LiveTickerView(Context c) { super(c); }
    public LiveTickerView(Context c, AttributeSet a) { super(c, a); }
    public LiveTickerView(Context c, AttributeSet a, int s) { super(c, a, s); }

    /** Set scrolling true to animate left; false to render statically multi-line. */
    public void setScrolling(boolean on) {
        scroll = on;
        // Turning scrolling on resets the clock, so the text starts again at the left padding.
        if (on) base = System.currentTimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String s = getText() == null ? "" : getText().toString();
        if (!scroll || s.isEmpty()) {
            // Static mode: defer to TextView default rendering (multi-line wrap).
            super.onDraw(canvas);
            // Keep the frame loop running.
            postInvalidateOnAnimation();
            return;
        }
        int viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        if (viewW <= 0) {
            super.onDraw(canvas);
            postInvalidateOnAnimation();
            return;
        }
        Paint tp = getPaint();
        // Text is measured only when it changes, not on every frame.
        if (!s.equals(lastText)) {
            cachedW = tp.measureText(s);
            lastText = s;
        }
        // Single pass: text starts at the left padding and moves left until
        // it has shifted by its full width, then stays there.
        final float PX_PER_SEC = 48f;
        // A ticker never set scrolling starts its clock at its first scrolling draw.
        if (base == 0L) base = System.currentTimeMillis();
        // 48 px per second; for example, after 2.5 s the offset is 120 px.
        float elapsed = (System.currentTimeMillis() - base) / 1000f * PX_PER_SEC;
        // Capped at the text width, where the whole string has moved past the left edge.
        float offset = elapsed > cachedW ? cachedW : elapsed;
        canvas.save();
        canvas.clipRect(getPaddingLeft(), 0, getWidth() - getPaddingRight(), getHeight());
        canvas.drawText(s, getPaddingLeft() - offset, getBaseline(), tp);
        canvas.restore();
        postInvalidateOnAnimation();
    }
}
