/*
 * Shows the most recent 22 amplitudes as rounded bars centred in the view. pushSample clamps each
 * value and writes it into a ring buffer at the cursor. onDraw walks from the cursor, which is the
 * oldest slot, round to the newest, so bars scroll from right to left. Sizes are given in dp and
 * scaled by the density that every constructor sets through init. The view redraws only when
 * pushSample or reset calls invalidate.
 */
package app.fentelix.meeting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

/**
 * 条状音频波形，用于录音页面。
 *
 * 设计要点：
 * - 保留最近 N 根条（默认 22 根），按环形缓冲从旧到新依次绘制。
 * - 主色 #7C9BFF；静音时显示最小高度的条。
 * - onDraw 不新建 Paint / 不拷贝数组；样本通过 {@link #pushSample(float)} 写入。
 */
public class WaveformView extends View {

    /** 画布上同时显示的条数。 */
    private static final int BAR_COUNT = 22;

    /** 单根条宽（dp）；间隙（dp）。 */
    private static final float BAR_WIDTH = 3f;
    private static final float BAR_GAP = 2f;

    /** 静音时的最小可见条高（dp）。 */
    private static final float MIN_H = 3f;

    /**
     * Slots that have never been written stay 0 and are drawn at the minimum height.
     */
    private final float[] buf = new float[BAR_COUNT];
    /** 写入游标（下一个写入槽）。 */
    private int cursor = 0;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveformView(Context context) {
        super(context);
        init();
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Must be set before the first draw. Every constructor calls init to do this.
     */
    private float density;

    private void init() {
        density = getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.parseColor("#7C9BFF"));
        barPaint.setStrokeWidth(BAR_WIDTH * density);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * 新增一根条的采样值，范围 0..1，为 O(1)。
     */
    public void pushSample(float amplitude) {
        // Clamped to 0..1, so 1.4 draws as 1 and -0.2 draws as 0.
        float a = amplitude < 0f ? 0f : (amplitude > 1f ? 1f : amplitude);
        buf[cursor] = a;
        // Wraps around: writing at slot 21 moves the cursor to 0, and that oldest slot is
        // overwritten next.
        cursor = (cursor + 1) % BAR_COUNT;
        invalidate();
    }

    /** 重置波形（清零）。 */
    public void reset() {
        Arrays.fill(buf, 0f);
        cursor = 0;
        invalidate();
    }

    private final RectF rect = new RectF();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = BAR_WIDTH * density;
        float gap = BAR_GAP * density;
        float step = barWidth + gap;

        // 居中绘制
        float totalW = BAR_COUNT * step;
        // Centres the 22 steps horizontally. On a view narrower than the row, x is negative and
        // the outer bars fall off the edges.
        float x = (getWidth() - totalW) / 2f + gap / 2f;
        float midY = getHeight() / 2f;
        // At density 2 and a height of 100 px, maxAmpH is 100 − 12 = 88. A full-amplitude bar is
        // then 6 + 88 = 94 px tall, centred on midY.
        float maxAmpH = getHeight() - 2 * BAR_WIDTH * density;

        for (int i = 0; i < BAR_COUNT; i++) {
            // buf 中最早写入的是 index = cursor（最旧），最新在 cursor-1
            int idx = (cursor + i) % BAR_COUNT;
            float amp = buf[idx];
            float barH = MIN_H * density + amp * maxAmpH;
            float left = x + i * step;
            float top = midY - barH / 2f;
            float bottom = midY + barH / 2f;
            rect.set(left, top, left + barWidth, bottom);
            canvas.drawRoundRect(rect, barWidth / 2f, barWidth / 2f, barPaint);
        }
    }
}
