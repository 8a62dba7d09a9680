/*
 * Captures the screen through an accessibility service. onServiceConnected publishes the live
 * service in a static field, and onDestroy clears it. Callers use the static capture method: it
 * reports an error at once when no service is live, and otherwise captureScreenshot posts
 * takeScreenshot to the main thread. On success the hardware buffer is wrapped, copied into a
 * software bitmap, scaled down to at most 800 px wide and encoded as a JPEG data URI at quality
 * 50. The callback receives either that URI or an error message.
 */
package app.fentelix.meeting;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;

import java.io.ByteArrayOutputStream;

/**
 * 无障碍截屏服务：Android 11+ 通过 AccessibilityService.takeScreenshot() 截取当前屏幕，
 * 编码为 base64 JPEG data URI 回调给调用方。
 * 服务未开启时 capture() 直接回调错误信息。
 */
public class ScreenAccessibilityService extends AccessibilityService {

    private static final String TAG = "FentelixScreen";
    private static ScreenAccessibilityService instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * In every call made in this class, one argument is null and the other is set.
     */
    public interface Callback { void onResult(String dataUriOrNull, String errorMsgOrNull); }

    public static ScreenAccessibilityService getInstance() { return instance; }

    public static boolean isRunning() { return instance != null; }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        Log.i(TAG, "ScreenAccessibilityService connected");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is cleared only if it still points at this object, so a newer connected
        // instance is not erased.
        if (instance == this) instance = null;
        Log.i(TAG, "ScreenAccessibilityService destroyed");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) { /* 不处理事件 */ }

    @Override
    public void onInterrupt() { }

    /** 截当前屏幕，base64 JPEG data URI（质量 50）给 callback */
    public void captureScreenshot(Callback cb) {
        // takeScreenshot exists only from API 30 (Android 11, VERSION_CODES.R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (cb != null) cb.onResult(null, "需要 Android 11+ 才支持无障碍截屏");
            return;
        }
        // 在主线程发起截屏，结果经主线程 executor 回调 → HardwareBuffer → Bitmap 转换
        mainHandler.post(() -> {
            try {
                // Display.DEFAULT_DISPLAY captures the main screen. getMainExecutor delivers
                // onSuccess and onFailure on the main thread, so cb runs there as well.
                takeScreenshot(Display.DEFAULT_DISPLAY, getMainExecutor(),
                    new TakeScreenshotCallback() {
                        @Override
                        public void onSuccess(ScreenshotResult r) {
                            Bitmap hw = Bitmap.wrapHardwareBuffer(r.getHardwareBuffer(),
                                r.getColorSpace());
                            if (hw == null) {
                                // The hardware buffer must be closed on this early return too, or
                                // it stays held.
                                r.getHardwareBuffer().close();
                                if (cb != null) cb.onResult(null, "截图失败：无法解码屏幕");
                                return;
                            }
                            // HardwareBitmap 不可 getPixels → 转 ARGB_8888
                            Bitmap soft = hw.copy(Bitmap.Config.ARGB_8888, false);
                            // The buffer is closed only after the copy, because the hardware
                            // bitmap reads directly from it.
                            r.getHardwareBuffer().close();
                            // 宽度超过 800 时等比缩放
                            int maxW = 800;
                            Bitmap scaled = soft;
                            if (soft.getWidth() > maxW) {
                                // The height keeps the aspect ratio. For example, 1080x2400 gives
                                // a factor of 800/1080 ≈ 0.7407, so 2400 becomes 1777 after
                                // truncation. Math.max keeps at least one pixel for very wide
                                // images.
                                int h = Math.max(1, (int)(soft.getHeight() * (maxW / (float) soft.getWidth())));
                                scaled = Bitmap.createScaledBitmap(soft, maxW, h, true);
                            }
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            scaled.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                            // NO_WRAP keeps the base64 text on one line, so the data URI contains
                            // no line breaks.
                            String b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                            String dataUri = "data:image/jpeg;base64," + b64;
                            Log.i(TAG, "screenshot ok, bytes=" + baos.size());
                            if (cb != null) cb.onResult(dataUri, null);
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            Log.i(TAG, "screenshot failure " + errorCode);
                            if (cb != null) cb.onResult(null,
                                "截图失败 errorCode=" + errorCode +
                                "（可能为防截屏应用，返回黑屏或拒绝）");
                        }
                    });
            } catch (Throwable t) {
                Log.i(TAG, "screenshot exception " + t.getMessage());
                if (cb != null) cb.onResult(null,
                    "截图异常：" + (t.getMessage()==null ? t.getClass().getSimpleName() : t.getMessage()));
            }
        });
    }

    /** 静态快捷入口：未启用服务时立即回 cb 错误，启用时异步截屏 */
    public static void capture(Callback cb) {
        // Reading the field once into a local means a concurrent onDestroy cannot null it between
        // the check and the call.
        ScreenAccessibilityService s = instance;
        if (s == null) {
            if (cb != null) cb.onResult(null, "无障碍服务未开启（请在系统设置＞无障碍中开启 Fentelix）");
            return;
        }
        s.captureScreenshot(cb);
    }
}
