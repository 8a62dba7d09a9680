/*
 * Runs speaker-separated transcription in a started service, with one background thread per start
 * request, and returns the text through the caller's ResultReceiver. The static start helpers pack
 * either an audio file path or a raw 16 kHz mono PCM file path into an Intent. onStartCommand
 * reads them back, transcribes with SherpaTranscriber and sends the result. An atomic job count
 * lets several requests overlap, and the service stops itself when that count returns to zero.
 */
package app.fentelix.meeting;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 说话人分离（speaker diarization）Service：在后台线程对整段录音跑一次分离转写，
 * 结果文本经 ResultReceiver 回传（text），跑完 stopSelf。
 */
public class DiarizeService extends Service {

    private static final String EXTRA_PATH = "path";   // 已落盘的音频文件绝对路径
    private static final String EXTRA_PCM = "pcm";     // 或「raw PCM 16k mono」临时文件路径
    private static final String EXTRA_LANG = "lang";
    private static final String EXTRA_RECEIVER = "receiver";
    private static final String KEY_TEXT = "text";
    /** Jobs still running; the service stops when the last one ends. */
    private final AtomicInteger jobs = new AtomicInteger();

    /** 对已落盘的音频文件做说话人分离。 */
    public static void start(Context ctx, String audioPath, String lang, ResultReceiver rr) {
        start(ctx, audioPath, null, lang, rr);
    }

    /** 对「raw PCM 16k mono 临时文件」做说话人分离。 */
    public static void startPcm(Context ctx, String pcmPath, String lang, ResultReceiver rr) {
        start(ctx, null, pcmPath, lang, rr);
    }

    private static void start(Context ctx, String audioPath, String pcmPath, String lang, ResultReceiver rr) {
        try {
            Intent svc = new Intent(ctx, DiarizeService.class);
            // A missing path is stored as an empty string, which onStartCommand treats the same as
            // absent; whichever of the two paths is non-empty selects the input.
            svc.putExtra(EXTRA_PATH, audioPath == null ? "" : audioPath);
            svc.putExtra(EXTRA_PCM, pcmPath == null ? "" : pcmPath);
            svc.putExtra(EXTRA_LANG, lang);
            svc.putExtra(EXTRA_RECEIVER, rr);
            ctx.startService(svc);
        } catch (Throwable t) {
            Log.e("FentelixDiar", "start: " + t.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields empty paths and lang "zh", so its thread does no transcription and
        // ends by decrementing the job count.
        final String path = intent == null ? "" : intent.getStringExtra(EXTRA_PATH);
        final String pcmPath = intent == null ? "" : intent.getStringExtra(EXTRA_PCM);
        final String lang = intent == null ? "zh" : intent.getStringExtra(EXTRA_LANG);
        final ResultReceiver rr = intent == null ? null : intent.getParcelableExtra(EXTRA_RECEIVER);
        // The job is counted before its thread starts, so the worker's decrement at the end always
        // pairs with this increment.
        jobs.incrementAndGet();
        new Thread(() -> {
            String text = "";
            try {
                // 优先 PCM 入口；其次音频文件路径。
                if (pcmPath != null && !pcmPath.isEmpty()) {
                    File pf = new File(pcmPath);
                    if (pf.exists() && pf.length() > 0) {
                        byte[] pcm = readBytes(pf);
                        text = SherpaTranscriber.transcribeDiarizedPcm(this, pcm, lang);
                    }
                } else if (path != null && !path.isEmpty()) {
                    File f = new File(path);
                    if (f.exists() && f.length() > 0) text = SherpaTranscriber.transcribeDiarized(this, f, lang);
                }
            } catch (Throwable t) {
                // 打印异常类型/消息，便于定位失败原因。
                Log.e("FentelixDiar", "err: " + t.getClass().getSimpleName() + " " + t.getMessage());
                text = "";
            }
            if (rr != null) {
                Bundle b = new Bundle();
                b.putString(KEY_TEXT, text == null ? "" : text);
                // A blank or failed transcription is reported as RESULT_CANCELED with an empty
                // text string, and any non-blank text as RESULT_OK.
                int code = (text == null || text.trim().isEmpty()) ? android.app.Activity.RESULT_CANCELED : android.app.Activity.RESULT_OK;
                try { rr.send(code, b); } catch (Throwable ignored) {}
            }
            // stopSelf() runs only when the last of the overlapping jobs finishes.
            if (jobs.decrementAndGet() == 0) stopSelf();
        }).start();
        // With START_NOT_STICKY the system does not restart the service after killing it, so an
        // interrupted job sends no result.
        return START_NOT_STICKY;
    }

    private static byte[] readBytes(File f) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bos.write(b, 0, n);
            return bos.toByteArray();
        } catch (Throwable t) { return new byte[0]; }
        finally { try { if (in != null) in.close(); } catch (Throwable ignored) {} }
    }
}
