package app.fentelix.meeting;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * A TextView that draws its text shifted left by [scroll] px, with a clip window
 * so the shifted text doesn't paint outside the view's content rect.
 */
public class MarqueeTextView extends androidx.appcompat.widget.AppCompatTextView {
    private float scroll = 0f;

    public MarqueeTextView(Context c) { super(c); }
    public MarqueeTextView(Context c, AttributeSet a) { super(c, a); }
    public MarqueeTextView(Context c, AttributeSet a, int s) { super(c, a, s); }

    public void setScroll(int px) {
        // Stored as a float; getScroll() truncates it back to int.
        scroll = px;
        invalidate();
    }

    public int getScroll() { return (int) scroll; }

    /** Live text width (px) under current Paint. */
    public float getTextWidth() {
        String s = getText() == null ? "" : getText().toString();
        // Measures the whole text as one unwrapped line.
        return getPaint().measureText(s);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clip to view's content area (excluding padding) — text outside
        // skipped, so bounds stay constant as scroll changes.
        String s = getText() == null ? "" : getText().toString();
        // Empty text falls back to normal TextView drawing.
        if (s.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        canvas.save();
        canvas.clipRect(getPaddingLeft(), 0, getWidth() - getPaddingRight(), getHeight());
        // Draws a single line at the baseline, shifted left by scroll. super.onDraw is skipped, so
        // there is no wrapping.
        canvas.drawText(s, getPaddingLeft() - scroll, getBaseline(), getPaint());
        canvas.restore();
    }
}
