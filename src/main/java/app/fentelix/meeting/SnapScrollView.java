/*
 * ScrollView for a vertical list of rows held in a single child ViewGroup. Scroll positions are
 * chosen so that the center of a row lands on the view's vertical center. After each changed
 * layout it gives the container equal top and bottom padding so the first row can sit centered,
 * and sizes the fade views registered by setFades to a third of the height. centerMiddle and
 * snapToIndex repost themselves until the target row has a measured height, then scroll to a value
 * clamped to [0, maxScroll].
 */
package app.fentelix.meeting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class SnapScrollView extends ScrollView {
    /**
     * Either fade view may be null; each one is resized only if it is set and has layout params.
     */
    private View fadeTop, fadeBottom;
    public SnapScrollView(Context c) { super(c); }
    public SnapScrollView(Context c, AttributeSet a) { super(c, a); }
    public SnapScrollView(Context c, AttributeSet a, int s) { super(c, a, s); }

    public void setFades(View top, View bottom) { fadeTop = top; fadeBottom = bottom; }

    /** 计算使第 row 个 item 落在窗口正中间的 scrollY */
    private int centerScrollForRow(int row) {
        ViewGroup container = (ViewGroup) getChildAt(0);
        // A missing container or an out-of-range row returns the current scroll, so the view does
        // not move.
        if (container == null || row < 0 || row >= container.getChildCount()) return getScrollY();
        View child = container.getChildAt(row);
        // For example, container top 0, child top 300 and child height 100 give a center of 350.
        // With a view height of 500, scrollY is 100.
        int itemCenter = container.getTop() + child.getTop() + child.getHeight() / 2;
        return itemCenter - getHeight() / 2;
    }
    private int maxScroll() {
        if (getChildCount() == 0) return 0;
        View root = getChildAt(0);
        // For example, a child 1200 tall at top 0 in a 500-tall view gives 700. Content shorter
        // than the view gives 0.
        return Math.max(0, root.getHeight() + root.getTop() - getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Posting runs the update after layout finishes, when getHeight and the row heights are
        // final. The equality checks below prevent setPadding and setLayoutParams from
        // re-triggering layout endlessly.
        if (!changed) return;
        // 异步更新 padding 居中 + fade 高度
        post(() -> {
            int h = getHeight();
            if (h <= 0) return;
            // padding 居中第一个 item
            ViewGroup container = getChildCount() > 0 ? (ViewGroup) getChildAt(0) : null;
            if (container != null && container.getChildCount() > 0) {
                View first = container.getChildAt(0);
                // With h=500 and a first row 100 tall, pad is 200, which places that row's center
                // at 250 when scrollY is 0.
                int pad = Math.max(0, (h - first.getHeight()) / 2);
                if (container.getPaddingTop() != pad) {
                    container.setPadding(container.getPaddingLeft(), pad,
                        container.getPaddingRight(), pad);
                }
            }
            // fade 高度取窗口高度的 1/3
            int fadeH = h / 3;
            if (fadeTop != null) { ViewGroup.LayoutParams lp = fadeTop.getLayoutParams();
                if (lp != null && lp.height != fadeH) { lp.height = fadeH; fadeTop.setLayoutParams(lp); } }
            if (fadeBottom != null) { ViewGroup.LayoutParams lp = fadeBottom.getLayoutParams();
                if (lp != null && lp.height != fadeH) { lp.height = fadeH; fadeBottom.setLayoutParams(lp); } }
        });
    }

    public void centerMiddle() {
        post(() -> {
            ViewGroup container = (ViewGroup) getChildAt(0);
            if (container == null || container.getChildCount() == 0) return;
            // Five rows give index 2; four rows give index 1, the upper of the two middle rows.
            int middle = (container.getChildCount() - 1) / 2;
            View target = container.getChildAt(middle);
            // An unmeasured row has height 0, so the work is posted again until layout gives it a
            // size.
            if (target.getHeight() <= 0) { post(this::centerMiddle); return; }
            scrollTo(0, Math.max(0, Math.min(centerScrollForRow(middle), maxScroll())));
        });
    }

    public void snapToIndex(int index) {
        post(() -> {
            ViewGroup container = (ViewGroup) getChildAt(0);
            if (container == null || index < 0 || index >= container.getChildCount()) return;
            View target = container.getChildAt(index);
            if (target.getHeight() <= 0) { post(() -> snapToIndex(index)); return; }
            scrollTo(0, Math.max(0, Math.min(centerScrollForRow(index), maxScroll())));
        });
    }
}
