/*
 * Speaks text through a remote text-to-speech service. The text is stripped of Markdown first,
 * then a background thread fetches the audio, writes it to a cache file and posts playback to the
 * main thread, where a MediaPlayer is created. A volatile generation counter is bumped by every
 * speak and stop. The worker and the posted playback each compare their captured id against it, so
 * only the newest request is played and anything older is dropped quietly. All network and
 * playback errors are logged and swallowed.
 */
package app.fentelix.meeting;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** 把文本发到 /tts 网关，拉取音频并播放。 */
public class TtsSpeaker {
    private static final String TAG = "FentelixTts";
    private static final String ENDPOINT = "https://api.voicegateway.example/tts";
    /** 默认中文女声；男声用 zh-CN-YunxiNeural。 */
    public static final String VOICE_FEMALE = "zh-CN-XiaoxiaoNeural";
    public static final String VOICE_MALE = "zh-CN-YunxiNeural";

    private final Context ctx;
    /**
     * Connect waits up to 10 s and reads up to 45 s. The worker thread blocks on these limits, not
     * the UI.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .build();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** 递增令牌：停止或新朗读时作废在途请求。 */
    private volatile int generation;
    private MediaPlayer player;

    public TtsSpeaker(Context context) {
        // Keeping the application context lets the speaker outlive the Activity that created it
        // without holding that Activity.
        this.ctx = context.getApplicationContext();
    }

    public void speak(String text) {
        speak(text, VOICE_FEMALE);
    }

    public void speak(String text, String voice) {
        final String cleaned = clean(text);
        // Blank input returns before the counter is bumped, so a request already in flight stays
        // current.
        if (cleaned.isEmpty()) return;
        // Each call claims a new id. A later stop or speak makes this id stale.
        final int id = ++generation;
        final String v = (voice == null || voice.isEmpty()) ? VOICE_FEMALE : voice;
        new Thread(() -> {
            try {
                // The endpoint can be overridden in the "meeting_settings" preferences, with
                // ENDPOINT as the fallback. Text and voice are both URL-encoded into the query
                // string.
                String url = ctx.getSharedPreferences("meeting_settings", Context.MODE_PRIVATE).getString("fs_tts_endpoint", ENDPOINT) + "?text=" + URLEncoder.encode(cleaned, "UTF-8")
                        + "&voice=" + URLEncoder.encode(v, "UTF-8");
                Request req = new Request.Builder().url(url).get().build();
                try (Response resp = http.newCall(req).execute()) {
                    if (!resp.isSuccessful() || resp.body() == null) {
                        Log.w(TAG, "http " + resp.code());
                        return;
                    }
                    byte[] data = resp.body().bytes();
                    // Checked after the download, so a superseded response is neither written to
                    // disk nor played.
                    if (id != generation) return; // 已被停止或新请求取代
                    // A body under 512 bytes is treated as not being audio and is dropped.
                    if (data.length < 512) {
                        Log.w(TAG, "audio too small " + data.length);
                        return;
                    }
                    // Naming the file by id keeps overlapping requests from overwriting each
                    // other's audio.
                    File out = new File(ctx.getCacheDir(), "tts-" + id + ".mp3");
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        fos.write(data);
                    }
                    Log.i(TAG, "fetched voice=" + v + " len=" + cleaned.length() + " bytes=" + data.length);
                    play(out, id);
                }
            } catch (Throwable t) {
                Log.w(TAG, "speak failed: " + t.getMessage());
            }
        }).start();
    }

    private void play(File file, int id) {
        ui.post(() -> {
            // Checked again on the main thread, because stop or a newer speak may have run after
            // the download finished.
            if (id != generation) return;
            try {
                // Releases any earlier player before creating a new one, so only one player exists
                // at a time.
                stopInternal();
                player = new MediaPlayer();
                player.setDataSource(file.getAbsolutePath());
                player.setOnCompletionListener(mp -> {
                    try { mp.release(); } catch (Throwable ignored) {}
                    // The identity check stops the completion of an older player from clearing a
                    // newer one.
                    if (player == mp) player = null;
                });
                player.prepare();
                player.start();
                Log.i(TAG, "playing " + file.getName());
            } catch (Throwable t) {
                Log.w(TAG, "play failed: " + t.getMessage());
            }
        });
    }

    /** 取消在途请求并停止当前播放。 */
    public void stop() {
        // Bumping the counter cancels in-flight fetches and queued playbacks. The player itself is
        // released on the main thread.
        generation++;
        ui.post(this::stopInternal);
    }

    private void stopInternal() {
        if (player != null) {
            try { player.stop(); } catch (Throwable ignored) {}
            try { player.release(); } catch (Throwable ignored) {}
            player = null;
        }
    }

    public void shutdown() {
        stop();
    }

    /** 去掉代码块、图片、链接语法与 Markdown 标记，空白折为空格并限制长度。 */
    static String clean(String s) {
        if (s == null) return "";
        String t = s;
        t = t.replaceAll("(?s)```.*?```", " ");
        t = t.replaceAll("`([^`]*)`", "$1");
        t = t.replaceAll("!\\[[^\\]]*\\]\\([^)]*\\)", " ");
        t = t.replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1");
        // Turns wiki-style [[name]] into name. Single-bracket links were already handled above
        // because they require "](".
        t = t.replaceAll("\\[\\[([^\\[\\]]*)\\]\\]", "$1");
        t = t.replaceAll("(?m)^\\s{0,3}#{1,6}\\s*", " ");
        t = t.replaceAll("(?m)^\\s*[-*+]\\s+", " ");
        t = t.replaceAll("(?m)^\\s*>\\s*", " ");
        // Any markup characters still left become spaces, which the next line collapses.
        t = t.replaceAll("[*_~`|#]", " ");
        t = t.replaceAll("\\s+", " ").trim();
        if (t.length() > 1000) t = t.substring(0, 1000);
        return t;
    }
}
