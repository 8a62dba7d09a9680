/*
 * Manages voice profiles stored under filesDir/voices. Each profile is a WAV reference clip plus
 * an entry in index.json holding its id, name, clip path, transcript, creation time and length.
 * create decodes a source WAV, keeps its opening REF_SECONDS seconds and transcribes them with
 * SherpaTranscriber. It then writes the clip and rewrites the whole index from list() plus the new
 * item. delete follows the same read, filter and rewrite pattern. preview loads ZipVoiceTts and
 * synthesizes a sentence from a profile's clip and transcript, then plays it.
 */
package app.fentelix.meeting;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 声音档案：支持在「声音克隆」里创建 / 试听 / 选用多份声音。
 *
 * 参考音频 + 其对应文字交给 ZipVoice 合成使用。
 * 档案保存：本地文件 {id.wav (~8s 参考段)} + index.json 索引（含离线 ASR 转写的参考文字）。
 */
public final class VoiceProfile {

    private static final String TAG = "FentelixVoiceProfile";
    /**
     * At a 16000 Hz rate, for example, this keeps at most 128000 samples.
     */
    public static final int REF_SECONDS = 8;     // 取前 8 秒作参考

    /**
     * A mutable record whose fields default to empty strings and zero, so optional JSON keys may
     * be missing.
     */
    public static final class Item {
        public String id = "", name = "", wav = "", refText = "";
        public long created = 0;
        public double seconds = 0;
    }

    public static File dir(Context c) { return new File(c.getFilesDir(), "voices"); }
    private static File indexFile(Context c) { return new File(dir(c), "index.json"); }

    /** 列出全部档案（读本地索引）。 */
    public static List<Item> list(Context ctx) {
        List<Item> out = new ArrayList<>();
        try {
            File f = indexFile(ctx);
            // A missing index means no profiles, not an error.
            if (!f.isFile()) return out;
            String js = new String(Files.readAllBytes(f.toPath()), "UTF-8");
            JSONArray a = new JSONArray(js);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Item it = new Item();
                it.id = o.optString("id");
                it.name = o.optString("name");
                it.wav = o.optString("wav");
                it.refText = o.optString("refText");
                it.created = o.optLong("created");
                it.seconds = o.optDouble("seconds", 0);
                // Entries whose clip file is gone are skipped. Because create and delete rewrite
                // the index from this list, such entries also disappear from the file on the next
                // write.
                if (!new File(it.wav).isFile()) continue;
                out.add(it);
            }
        } catch (Throwable t) {
            Log.w(TAG, "读取档案失败: " + t.getMessage());
        }
        return out;
    }

    /**
     * Rewrites the whole index file from the given list. A failed write is logged and thrown on,
     * so create and delete report it.
     */
    private static void saveIndex(Context ctx, List<Item> items) throws Exception {
        try {
            if (!dir(ctx).exists()) dir(ctx).mkdirs();
            JSONArray a = new JSONArray();
            for (Item it : items) {
                JSONObject o = new JSONObject();
                o.put("id", it.id); o.put("name", it.name); o.put("wav", it.wav);
                o.put("refText", it.refText); o.put("created", it.created);
                o.put("seconds", it.seconds);
                a.put(o);
            }
            // Overwrites the index completely each time.
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(indexFile(ctx))) {
                fos.write(a.toString().getBytes("UTF-8"));
            }
        } catch (Throwable t) {
            Log.e(TAG, "写索引失败", t);
            throw t;
        }
    }

    /**
     * Exposes every field except the clip path. Any failure returns the entries gathered so far,
     * possibly an empty array.
     */
    public static String listJson(Context ctx) {
        JSONArray a = new JSONArray();
        try {
            for (Item it : list(ctx)) {
                JSONObject o = new JSONObject();
                o.put("id", it.id); o.put("name", it.name);
                o.put("refText", it.refText); o.put("seconds", it.seconds); o.put("created", it.created);
                a.put(o);
            }
        } catch (Throwable ignored) {}
        return a.toString();
    }

    /**
     * 用源音频（按 WAV 读取）创建一份档案：取前 REF_SECONDS 秒存 wav，
     * 离线转写参考文字，写入索引。name 为空时自动命名。返回新档案（失败返回 null）。
     * 调用方应在后台线程执行（含解码与转写）。
     */
    public static Item create(Context ctx, File sourceAudio, String name) {
        try {
            ZipVoiceSetup.Wav w = ZipVoiceSetup.readWav(sourceAudio);
            // A source with fewer samples than one second's worth (samples.length < rate) is
            // rejected.
            if (w == null || w.samples.length < w.rate) {
                Log.w(TAG, "源音频读取失败或太短");
                return null;
            }
            // Example: at 16000 Hz, a 20 s source gives min(320000, 128000) = 128000 samples,
            // while a 5 s source keeps all 80000.
            int maxN = Math.min(w.samples.length, w.rate * REF_SECONDS);
            float[] ref = new float[maxN];
            System.arraycopy(w.samples, 0, ref, 0, maxN);

            // 参考文字（离线 ASR 转写）
            String refText = SherpaTranscriber.transcribePcm(ref, "zh", ctx);
            if (refText == null) refText = "";
            refText = refText.trim();
            // An empty transcript aborts before any file is written or the index is touched.
            if (refText.isEmpty()) {
                Log.w(TAG, "转写为空，放弃创建");
                return null;
            }

            if (!dir(ctx).exists()) dir(ctx).mkdirs();
            // The id comes from the clock; the default name below uses its last five digits.
            String id = "v" + System.currentTimeMillis();
            File wavOut = new File(dir(ctx), id + ".wav");
            writeWav(wavOut, ref, w.rate);

            Item it = new Item();
            it.id = id;
            // A blank name becomes "声音 " plus the last five characters of the id.
            it.name = (name == null || name.trim().isEmpty()) ? ("声音 " + id.substring(id.length() - 5)) : name.trim();
            it.wav = wavOut.getAbsolutePath();
            it.refText = refText;
            it.created = System.currentTimeMillis();
            // Actual clip length in seconds. For example, 128000 / 16000 = 8.0, and 80000 / 16000
            // = 5.0.
            it.seconds = (double) maxN / w.rate;

            // The index is re-read right before appending, so the new item joins whatever profiles
            // currently have clip files.
            List<Item> items = list(ctx);
            items.add(it);
            saveIndex(ctx, items);
            Log.i(TAG, "创建档案 " + it.name + " 参考=" + String.format(java.util.Locale.US, "%.1f", it.seconds) + "s 文字=" + refText.length() + "字 文件=" + wavOut.length());
            return it;
        } catch (Throwable t) {
            Log.e(TAG, "创建档案失败", t);
            return null;
        }
    }

    public static boolean delete(Context ctx, String id) {
        try {
            List<Item> items = list(ctx);
            List<Item> kept = new ArrayList<>();
            boolean changed = false;
            for (Item it : items) {
                // Every item with this id is dropped and its clip file deleted. The delete result
                // is not checked.
                if (it.id.equals(id)) { new File(it.wav).delete(); changed = true; continue; }
                kept.add(it);
            }
            // Rewrites only when something was removed. It returns false for an unknown id or on
            // any exception.
            if (changed) saveIndex(ctx, kept);
            return changed;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 试听：用指定档案合成一句并播放，返回反馈文本。 */
    public static String preview(Context ctx, String id, String text) {
        try {
            Item it = null;
            for (Item x : list(ctx)) if (x.id.equals(id)) { it = x; break; }
            if (it == null) return "档案不存在";
            // The model must already be downloaded and load successfully. Each failure returns its
            // own message rather than throwing.
            if (!ZipVoiceTts.modelReady(ZipVoiceSetup.modelDir(ctx))) return "模型未就绪（先在声音克隆里下载）";
            ZipVoiceTts tts = ZipVoiceTts.get();
            if (!tts.load(ctx, ZipVoiceSetup.modelDir(ctx))) return "模型加载失败";
            ZipVoiceSetup.Wav ref = ZipVoiceSetup.readWav(new File(it.wav));
            if (ref == null) return "参考音频读取失败";
            // A blank text falls back to a fixed greeting.
            String t = (text == null || text.trim().isEmpty()) ? "你好，我是你的助理。" : text.trim();
            long t0 = System.currentTimeMillis();
            float[] pcm = tts.synth(t, ref.samples, ref.rate, it.refText, 1.0f);
            if (pcm == null || pcm.length == 0) return "合成失败";
            ZipVoiceSetup.playPcm(pcm, tts.sampleRate());
            long t1 = System.currentTimeMillis();
            // Reports the audio length and the wall-clock time for synthesis plus playback. For
            // example, 36000 samples at 24000 Hz give "ok 1.5s/…ms".
            return "ok " + String.format(java.util.Locale.US, "%.1f", (double) pcm.length / tts.sampleRate()) + "s/" + (t1 - t0) + "ms";
        } catch (Throwable t) {
            Log.e(TAG, "试听失败", t);
            return "异常：" + t.getMessage();
        }
    }

    /**
     * Writes a 44-byte RIFF header followed by mono 16-bit little-endian PCM. The byte rate is
     * rate*2 and the block align is 2.
     */
    private static void writeWav(File file, float[] samples, int rate) throws Exception {
        int dataLen = samples.length * 2;
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(44 + dataLen).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size field is the file length minus 8, which is 36 header bytes plus the data.
        buf.put("RIFF".getBytes("US-ASCII")); buf.putInt(36 + dataLen);
        buf.put("WAVE".getBytes("US-ASCII")); buf.put("fmt ".getBytes("US-ASCII")); buf.putInt(16);
        buf.putShort((short) 1); buf.putShort((short) 1);
        buf.putInt(rate); buf.putInt(rate * 2); buf.putShort((short) 2); buf.putShort((short) 16);
        buf.put("data".getBytes("US-ASCII")); buf.putInt(dataLen);
        for (float s : samples) {
            // Samples are clamped to -1..1 and scaled by 32767. For example, 0.5 becomes 16383 and
            // 1.7 becomes 32767.
            float v = s < -1f ? -1f : (s > 1f ? 1f : s);
            buf.putShort((short) (v * 32767f));
        }
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
            fos.write(buf.array());
        }
    }
}
