/*
 * Keeps one in-memory ZipVoice voice-cloning speech engine from sherpa-onnx for the whole process
 * and manages its lifetime. load checks that the model files are present, builds the encoder,
 * decoder, tokens, lexicon, espeak data and vocoder config, and creates the native engine. synth
 * then turns text plus a reference clip and its transcript into float PCM. release and
 * releaseIfIdle free the engine. All instance methods lock the singleton and share the engine, the
 * loaded directory and a last-use timestamp, so load must succeed before synth returns audio.
 */
package app.fentelix.meeting;

import android.content.Context;
import android.util.Log;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.GenerationConfig;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsZipVoiceModelConfig;

import java.io.File;

/**
 * ZipVoice 克隆 TTS 单例封装。
 *
 * <p>ZipVoice 是零样本声音克隆模型：合成需要「一段参考音频 + 对应参考文字」。
 * 做成内存常驻单例，所有方法均同步。
 */
public class ZipVoiceTts {

    private static final String TAG = "FentelixZipVoice";
    /** 扩散采样步数 */
    private static final int NUM_STEPS = 4;

    /**
     * Created lazily by get under the class lock, so every caller shares one engine.
     */
    private static ZipVoiceTts instance;

    public static synchronized ZipVoiceTts get() {
        if (instance == null) instance = new ZipVoiceTts();
        return instance;
    }

    /**
     * Directory of the currently loaded model, compared by load to skip reloading; release sets it
     * back to null.
     */
    private File modelDir;
    private OfflineTts tts;
    /**
     * Milliseconds timestamp refreshed by load and synth and read only by releaseIfIdle.
     */
    private long lastUse = 0L;

    public static boolean modelReady(File dir) {
        // The other checks need five entries inside dir plus the vocoder in its parent, so a null
        // dir counts as not ready.
        if (dir == null) return false;
        return new File(dir, "encoder.int8.onnx").isFile()
                && new File(dir, "decoder.int8.onnx").isFile()
                && new File(dir, "tokens.txt").isFile()
                && new File(dir, "lexicon.txt").isFile()
                && new File(dir, "espeak-ng-data").isDirectory()
                && vocoderFile(dir).isFile();
    }

    /** vocoder 放在模型目录的父目录：vocos_24khz.onnx */
    public static File vocoderFile(File modelDir) {
        // When modelDir has no parent, the null parent makes this a bare relative name resolved
        // against the working directory.
        return new File(modelDir.getParentFile(), "vocos_24khz.onnx");
    }

    public synchronized boolean isLoaded() { return tts != null; }

    /**
     * Reports 24000 while nothing is loaded.
     */
    public synchronized int sampleRate() { return tts == null ? 24000 : tts.sampleRate(); }

    /** 加载模型（幂等，已加载同一目录直接返回 true）。 */
    public synchronized boolean load(Context ctx, File dir) {
        // A different directory, or no engine yet, falls through to a full reload.
        if (tts != null && dir != null && dir.equals(modelDir)) {
            lastUse = System.currentTimeMillis();
            return true;
        }
        // Frees any previous engine first, so a failed or incomplete new load leaves nothing
        // loaded.
        release();
        if (!modelReady(dir)) {
            Log.w(TAG, "模型文件不齐: " + dir);
            return false;
        }
        try {
            OfflineTtsZipVoiceModelConfig zv = new OfflineTtsZipVoiceModelConfig();
            zv.setEncoder(new File(dir, "encoder.int8.onnx").getAbsolutePath());
            zv.setDecoder(new File(dir, "decoder.int8.onnx").getAbsolutePath());
            zv.setTokens(new File(dir, "tokens.txt").getAbsolutePath());
            zv.setLexicon(new File(dir, "lexicon.txt").getAbsolutePath());
            zv.setDataDir(new File(dir, "espeak-ng-data").getAbsolutePath());
            zv.setVocoder(vocoderFile(dir).getAbsolutePath());

            OfflineTtsModelConfig model = new OfflineTtsModelConfig();
            model.setZipvoice(zv);
            model.setNumThreads(2);
            model.setDebug(false);
            model.setProvider("cpu");

            OfflineTtsConfig cfg = new OfflineTtsConfig();
            cfg.setModel(model);
            // AssetManager 传 null → sherpa-onnx 走文件系统路径（getAbsolutePath 已处理）
            tts = new OfflineTts(null, cfg);
            modelDir = dir;
            lastUse = System.currentTimeMillis();
            Log.i(TAG, "模型已加载 sampleRate=" + tts.sampleRate() + " speakers=" + tts.numSpeakers());
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "加载失败: " + e, e);
            // modelDir is already null from the release call above, so the singleton stays in the
            // unloaded state.
            tts = null;
            return false;
        }
    }

    /**
     * 合成声音克隆音频。
     *
     * @param text              要合成的文本
     * @param referenceSamples  参考音频 PCM float（-1..1）
     * @param referenceRate     参考音频采样率（如 16000 / 24000 / 48000）
     * @param referenceText     参考音频对应的转写文字（必填，音频至少 0.5s）
     * @param speed             语速 1.0=正常
     * @return 合成 PCM float（采样率 = sampleRate()）；失败返回 null
     */
    public synchronized float[] synth(String text, float[] referenceSamples, int referenceRate,
                                      String referenceText, float speed) {
        if (tts == null) { Log.w(TAG, "未加载模型"); return null; }
        if (text == null) text = "";
        text = text.trim();
        if (text.isEmpty()) return null;
        // Requires at least half a second of reference audio by integer division; at 16000 Hz that
        // means at least 8000 samples, while a rate of 0 or 1 gives a threshold of 0, leaving only
        // the null check.
        if (referenceSamples == null || referenceSamples.length < referenceRate / 2) {
            Log.w(TAG, "参考音频太短");
            return null;
        }
        if (referenceText == null || referenceText.trim().isEmpty()) {
            Log.w(TAG, "缺少参考文字（ZipVoice 必需）");
            return null;
        }
        try {
            lastUse = System.currentTimeMillis();
            long t0 = System.currentTimeMillis();
            GenerationConfig gc = new GenerationConfig();
            gc.setReferenceAudio(referenceSamples);
            gc.setReferenceSampleRate(referenceRate);
            gc.setReferenceText(referenceText.trim());
            gc.setNumSteps(NUM_STEPS);
            // Zero or negative speed falls back to normal speed 1.0.
            gc.setSpeed(speed <= 0 ? 1.0f : speed);
            GeneratedAudio audio = tts.generateWithConfig(text, gc);
            // A null result from the engine becomes a null return, matching the other failure
            // paths.
            float[] out = audio == null ? null : audio.getSamples();
            Log.i(TAG, "合成完成 len=" + text.length() + " samples=" + (out == null ? 0 : out.length)
                    + " 用时=" + (System.currentTimeMillis() - t0) + "ms");
            return out;
        } catch (Throwable e) {
            Log.e(TAG, "合成失败: " + e, e);
            return null;
        }
    }

    /** 立刻释放模型。 */
    public synchronized void release() {
        if (tts != null) {
            // Errors from the native release are ignored so the reference is always cleared.
            try { tts.release(); } catch (Throwable ignored) {}
            tts = null;
        }
        modelDir = null;
    }

    /** 空闲超过 idleMs 自动释放。 */
    public synchronized boolean releaseIfIdle(long idleMs) {
        if (tts == null) return false;
        // For example, with idleMs 60000 and the last load or synth 70 seconds ago, the engine is
        // released; at 50 seconds it is kept.
        if (System.currentTimeMillis() - lastUse < idleMs) return false;
        Log.i(TAG, "空闲释放模型");
        release();
        return true;
    }
}
