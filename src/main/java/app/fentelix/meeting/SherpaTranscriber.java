/*
 * Turns recorded speech into text on the device with sherpa-onnx. Audio files are decoded to 16
 * kHz mono float PCM, usually run through a GTCRN denoiser, and sent to a Chinese or an English
 * offline recognizer, chosen by the language code. Diarized output segments the same PCM by
 * speaker and assigns each recognized token to the segment that contains its timestamp. Timed
 * output groups tokens into lines by pauses and length. Models are held in static fields, built on
 * first use and shared across calls, and most public entry points synchronize on the class; public
 * methods catch errors and return empty text, null, an error string or the unchanged input.
 */
package app.fentelix.meeting;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.k2fsa.sherpa.onnx.DenoisedAudio;
import com.k2fsa.sherpa.onnx.FastClusteringConfig;
import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineMoonshineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizerResult;
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarization;
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarizationConfig;
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarizationSegment;
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationModelConfig;
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationPyannoteModelConfig;
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiser;
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserConfig;
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserGtcrnModelConfig;
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserModelConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig;
import com.k2fsa.sherpa.onnx.OnlineModelConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizerResult;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig;
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor;
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * 离线语音识别：sherpa-onnx
 *  - zh: Paraformer（中文）
 *  - en: Moonshine（英文）
 * 模型放 assets/sherpa/ 下
 */
public class SherpaTranscriber {

    /**
     * Sample rate that every model, the resampler and each logged duration assume; 48000 samples
     * at this rate log as 3.0 s.
     */
    private static final int SR = 16000;
    /**
     * Built lazily and reused across calls: zhOff serves lang exactly "zh", and en serves every
     * other value, including null.
     */
    private static OfflineRecognizer zhOff, en;
    /**
     * Created by the first denoisePcm call that gets past its empty check, then reused for later
     * calls.
     */
    private static OfflineSpeechDenoiser denoiser;

    private SherpaTranscriber() {}

    /** GTCRN 语音增强(降噪)并复用；失败原样返回 */
    public static float[] denoisePcm(Context ctx, float[] pcm) {
        // Null comes back as null and an empty array as itself, so no model is loaded for them.
        if (pcm == null || pcm.length == 0) return pcm;
        try {
            // The model path is an asset path, resolved through the AssetManager passed to the
            // constructor below.
            if (denoiser == null) {
                OfflineSpeechDenoiserGtcrnModelConfig gc = new OfflineSpeechDenoiserGtcrnModelConfig();
                gc.setModel("sherpa/denoise/gtcrn_simple.onnx");
                OfflineSpeechDenoiserModelConfig mc = new OfflineSpeechDenoiserModelConfig();
                mc.setGtcrn(gc); mc.setNumThreads(1); mc.setDebug(false); mc.setProvider("cpu");
                OfflineSpeechDenoiserConfig dc = new OfflineSpeechDenoiserConfig();
                dc.setModel(mc);
                denoiser = new OfflineSpeechDenoiser(ctx.getAssets(), dc);
            }
            // Samples are declared as SR, so the input must already be 16 kHz; a null or empty
            // result falls through to return the original PCM.
            DenoisedAudio d = denoiser.run(pcm, SR);
            if (d != null && d.getSamples() != null && d.getSamples().length > 0)
                return d.getSamples();
        } catch (Throwable t) { Log.e("Sherpa", "denoise err: " + t.getMessage()); }
        return pcm;
    }

    /**
     * Decodes the file, denoises it and recognizes it in one pass; any failure, including a file
     * with no audio track, yields an empty string.
     */
    public static synchronized String transcribe(Context ctx, File f, String lang) {
        try {
            float[] pcm = decodeMono16k(f);
            // Duration is samples divided by SR, so 80000 samples log as 5.0 s.
            Log.i("Sherpa", "local transcribe lang=" + lang + " pcmLen=" + pcm.length + " durSec=" + (pcm.length / (float) SR));
            if (pcm.length == 0) return "";
            pcm = denoisePcm(ctx, pcm); // GTCRN 降噪后再识别
            return transcribePcm(pcm, lang, ctx);
        } catch (Throwable t) { Log.e("Sherpa", "transcribe err: " + t.getMessage()); return ""; }
    }

    /** 时间戳 + 说话人区分：diarization 切段 + token 时间戳对齐到各段 */
    public static synchronized String transcribeDiarized(Context ctx, File f, String lang) {
        // Decodes the file the same way transcribe does, then hands the PCM to diarizePcm, which
        // runs the denoiser itself.
        try {
            float[] pcm = decodeMono16k(f);
            Log.i("Sherpa", "diarized(align) lang=" + lang + " pcmLen=" + pcm.length + " durSec=" + (pcm.length / (float) SR));
            if (pcm.length == 0) return "";
            return diarizePcm(ctx, pcm, lang);
        } catch (Throwable t) { Log.e("Sherpa", "diarize err: " + t.getClass().getSimpleName() + " " + t.getMessage()); return ""; }
    }

    /** 同 transcribeDiarized 但直接吃原始 16k 单声道16bit小端PCM（跳过MediaExtractor/MediaCodec解码） */
    public static synchronized String transcribeDiarizedPcm(Context ctx, byte[] pcm16leBytes, String lang) {
        try {
            // Fewer than 4 bytes holds at most one sample, which is treated as no audio.
            if (pcm16leBytes == null || pcm16leBytes.length < 4) return "";
            // Integer division drops a trailing odd byte, so a 5-byte input yields 2 samples.
            int n = pcm16leBytes.length / 2;
            float[] pcm = new float[n];
            for (int i = 0; i < n; i++) {
                // The low byte is masked to unsigned while the high byte keeps its sign, so bytes
                // 0x00,0x80 give -32768 and -1.0f, and 0xFF,0x7F give 32767 and about 0.99997f.
                int lo = pcm16leBytes[i * 2] & 0xff, hi = pcm16leBytes[i * 2 + 1];
                short s = (short) ((hi << 8) | lo);
                pcm[i] = s / 32768f;
            }
            Log.i("Sherpa", "diarized(pcm) lang=" + lang + " pcmLen=" + n + " durSec=" + (n / (float) SR));
            if (n == 0) return "";
            return diarizePcm(ctx, pcm, lang);
        } catch (Throwable t) { Log.e("Sherpa", "diarizePcm err: " + t.getClass().getSimpleName() + " " + t.getMessage()); return ""; }
    }

    /** 核心：pcm(已解码16k) -> diarization 切段 + token/时间戳对齐归到各段（供 transcribeDiarized 和 transcribeDiarizedPcm 共用） */
    private static String diarizePcm(Context ctx, float[] pcm, String lang) {
        try {
            // Denoising happens once, before both steps, so the speaker segments and the token
            // timestamps come from the same signal.
            pcm = denoisePcm(ctx, pcm); // GTCRN 降噪后分段+识别
            // 1) diarization -> 说话人切段
            OfflineSpeakerDiarization sd = buildDiarization(ctx);
            // Stays null when buildDiarization failed, which leads to the plain-text fallback
            // below.
            OfflineSpeakerDiarizationSegment[] segs = null;
            if (sd != null) segs = sd.process(pcm);
            // The diarizer is released after each run and the cached field is cleared, so every
            // call to this method builds a fresh one.
            if (sd != null) { try { sd.release(); } catch (Throwable ig) {} diar = null; }
            // 2) 整段识别（带 token 时间戳）
            WholeRec rw = recognizeWhole(pcm, lang, ctx);
            Log.i("Sherpa", "diarize segs=" + (segs == null ? "null" : segs.length)
                    + " tokens=" + (rw.tokens == null ? 0 : rw.tokens.length)
                    + " ts=" + (rw.ts == null ? 0 : rw.ts.length)
                    + " textLen=" + (rw.text == null ? 0 : rw.text.length()));
            // Per-segment boundaries are logged only for short results of at most 8 segments.
            if (segs != null && segs.length > 0 && segs.length <= 8) {
                for (OfflineSpeakerDiarizationSegment s : segs)
                    Log.i("Sherpa", "  seg " + s.getStart() + "-" + s.getEnd() + " spk=" + s.getSpeaker());
            }
            if (rw.tokens != null && rw.tokens.length > 0 && rw.ts != null && rw.ts.length == rw.tokens.length) {
                Log.i("Sherpa", "  ts0=" + rw.ts[0] + " tsLast=" + rw.ts[rw.ts.length-1] + " tok0=" + rw.tokens[0] + " tokLast=" + rw.tokens[rw.tokens.length-1]);
            }
            // 3) 按 diarization 切段：时间戳落在段内的 token 归到该段说话人
            if (segs == null || segs.length == 0) {
                // Without speaker segments, the output is the plain recognized text with no
                // speaker labels.
                Log.i("Sherpa", "diarize fallback: no segs -> plain");
                return rw.text != null ? rw.text : "";
            }
            // This check only logs; the alignment condition below then fails, and the plain-text
            // fallback at the end supplies the result.
            if (rw.tokens == null || rw.tokens.length == 0 || rw.ts == null || rw.ts.length != rw.tokens.length) {
                Log.i("Sherpa", "diarize fallback: token/ts mismatch -> plain (tokens=" + (rw.tokens==null?0:rw.tokens.length) + " ts=" + (rw.ts==null?0:rw.ts.length) + ")");
            }
            if (segs != null && segs.length > 0 && rw.tokens != null && rw.tokens.length > 0 && rw.ts != null && rw.ts.length == rw.tokens.length) {
                StringBuilder aligned = new StringBuilder();
                for (OfflineSpeakerDiarizationSegment seg : segs) {
                    float st = seg.getStart(), end = seg.getEnd();
                    StringBuilder sb = new StringBuilder();
                    // Every segment scans all tokens. A token belongs to a segment when start <= t
                    // < end, so for a segment from 1.0 to 3.5 a token at 3.5 goes to the next
                    // segment; tokens in gaps between segments appear nowhere, and tokens in
                    // overlapping segments appear in each.
                    for (int i = 0; i < rw.tokens.length; i++) {
                        float t = rw.ts[i];
                        if (t < st || t >= end) continue;
                        if (sb.length() > 0) sb.append(' ');
                        sb.append(rw.tokens[i]);
                    }
                    // Segments without tokens produce no line. Times are truncated to whole
                    // seconds and the zero-based speaker index is shown plus one, so a segment
                    // from 65.8 to 72.3 for speaker 0 starts with [0:01:05-0:01:12][说话人1].
                    if (sb.length() > 0)
                        aligned.append('[').append(hms((int) st)).append('-').append(hms((int) end))
                                .append("][说话人").append(seg.getSpeaker() + 1).append("] ")
                                .append(sb.toString().trim()).append('\n');
                }
                String alignedText = aligned.toString().trim();
                // Empty when no token fell inside any segment; control then reaches the plain-text
                // fallback.
                if (!alignedText.isEmpty()) {
                    Log.i("Sherpa", "diarized(align) result len=" + alignedText.length());
                    return alignedText;
                } else { Log.i("Sherpa", "diarize fallback: alignment empty -> plain (segs=" + segs.length + " tokens=" + rw.tokens.length + ")"); }
            }
            // 兜底：diarization/时间戳 对不齐 -> 退回纯识别文本
            if (rw.text != null && !rw.text.trim().isEmpty()) {
                // Covers both a missing diarizer result and a failed alignment, and returns the
                // whole text trimmed.
                Log.i("Sherpa", "diarized fallback plain len=" + rw.text.length());
                return rw.text.trim();
            }
        } catch (Throwable t) { Log.e("Sherpa", "diarizePcm err: " + t.getClass().getSimpleName() + " " + t.getMessage()); }
        // Reached when recognition gave no text or when an error was caught.
        return "";
    }

    /** 整段识别 + token + 字级时间戳 */
    private static final class WholeRec { String text; String[] tokens; float[] ts; }
    /**
     * Fields stay null when the recognizer returns no result or throws, so callers must check that
     * tokens and timestamps are present and of equal length before aligning them.
     */
    private static WholeRec recognizeWhole(float[] pcm, String lang, Context ctx) {
        WholeRec r = new WholeRec();
        try {
            // Same language rule as transcribePcm: only the exact code "zh" selects the Chinese
            // model.
            if ("zh".equals(lang)) {
                if (zhOff == null) zhOff = buildZh(ctx);
                OfflineStream s = zhOff.createStream();
                s.acceptWaveform(pcm, SR); zhOff.decode(s);
                // Only the per-call stream is released; the recognizer stays cached for the next
                // call.
                OfflineRecognizerResult res = zhOff.getResult(s); s.release();
                if (res != null) { r.text = res.getText(); r.tokens = res.getTokens(); r.ts = res.getTimestamps(); }
            } else {
                if (en == null) en = buildEn(ctx);
                OfflineStream s = en.createStream();
                s.acceptWaveform(pcm, SR); en.decode(s);
                OfflineRecognizerResult res = en.getResult(s); s.release();
                if (res != null) { r.text = res.getText(); r.tokens = res.getTokens(); r.ts = res.getTimestamps(); }
            }
        } catch (Throwable t) { Log.e("Sherpa", "recognizeWhole: " + t.getMessage()); }
        return r;
    }

    /** 带每句时间戳的转写：[h:mm:ss - h:mm:ss] 文本（相对录音起点） */
    public static synchronized String transcribeTimed(Context ctx, File f, String lang) {
        // Unlike transcribe, keeps token timing and prints one bracketed time range per line.
        try {
            float[] pcm = decodeMono16k(f);
            Log.i("Sherpa", "timed lang=" + lang + " pcmLen=" + pcm.length + " durSec=" + (pcm.length / (float) SR));
            if (pcm.length == 0) return "";
            // Denoises before recognition, as transcribe does.
            WholeRec rw = recognizeWhole(denoisePcm(ctx, pcm), lang, ctx);
            // Without a timestamp for every token, lines cannot be timed, so the plain text is
            // returned instead.
            if (rw.tokens == null || rw.tokens.length == 0 || rw.ts == null || rw.ts.length != rw.tokens.length)
                return rw.text == null ? "" : rw.text;
            // 按静音/长度断句：同一句token连续紧凑拼接（中文不留空格，英文保留空格）
            return tokensToTimedText(rw.tokens, rw.ts, !"zh".equals(lang));
        } catch (Throwable t) { Log.e("Sherpa", "timed err: " + t.getMessage()); return ""; }
    }

    /** 把 token+字级时间戳 按静音(>0.7s)/长度(40token)断句，同句token 语言敏感拼接（中文紧贴、英文保空格），产出 "[起 - 止] 文本" 逐行，供 transcribeTimed 和 transcribePcmTimed 共用 */
    private static String tokensToTimedText(String[] toks, float[] ts, boolean english) {
        // The caller must pass at least one token and an equal number of timestamps, because ts[0]
        // is read before the loop.
        StringBuilder sb = new StringBuilder();
        StringBuilder cur = new StringBuilder(); float segStart = ts[0], last = ts[0]; int segTok = 0;
        for (int i = 0; i < toks.length; i++) {
            // An empty or null token still moves the last time forward, so a pause is measured
            // from it, but it does not count toward the 40-token limit.
            String tk = toks[i]; if (tk == null || tk.isEmpty()) { last = ts[i]; continue; }
            float t = ts[i];
            // segTok counts the line's tokens so far, so every line closes after 40 tokens. A gap
            // above 0.7 s between token start times also breaks the line.
            boolean breakBefore = (cur.length() > 0) && (t - last > 0.7f || segTok >= 40);
            // A line ends at the start time of its last token. For tokens a, b, c at 1.2, 1.5 and
            // 2.6 s, the 1.1 s gap breaks before c, giving "[0:00:01 - 0:00:01] a b", and the next
            // line starts at 2.6.
            if (breakBefore) {
                if (cur.length() > 0) { sb.append('[').append(hms((int) segStart)).append(" - ").append(hms((int) last)).append("] ").append(cur.toString().trim()).append('\n');
                cur = new StringBuilder(); segTok = 0; segStart = t; }
            }
            // English tokens are joined with a space; Chinese tokens are joined directly.
            if (cur.length() > 0) cur.append(english ? " " : "").append(tk); else cur.append(tk);
            last = t; segTok++;
        }
        // Flushes the final open line, which the loop never closes itself.
        if (cur.length() > 0) sb.append('[').append(hms((int) segStart)).append(" - ").append(hms((int) last)).append("] ").append(cur.toString().trim()).append('\n');
        // Trimming removes the newline that ends the last line.
        return sb.toString().trim();
    }

    /** 测 Whisper 离线中文转写速度(RTF)：先建模，再用设备上最新录音解码一遍，返回 rtf 与文本开头 */
    public static synchronized String whisperSpeedTest(Context ctx) {
        // A benchmark that loads Whisper models from files under the app's external storage rather
        // than from assets, and times one decode of the newest recording.
        try {
            File ext = ctx.getExternalFilesDir(null);
            if (ext == null) return "no external dir";
            File base = new File(ext.getAbsolutePath() + "/whisper-base");
            // The base model is chosen only when its directory and encoder file both exist;
            // otherwise the whisper-tiny directory is used.
            boolean useBase = base.exists() && new File(base, "base-encoder.int8.onnx").exists();
            String dir = useBase ? base.getAbsolutePath() : (ext.getAbsolutePath() + "/whisper-tiny");
            String pre = useBase ? "base" : "tiny";
            OfflineWhisperModelConfig w = new OfflineWhisperModelConfig();
            w.setEncoder(dir + "/" + pre + "-encoder.int8.onnx");
            w.setDecoder(dir + "/" + pre + "-decoder.int8.onnx");
            w.setLanguage("zh"); w.setTask("transcribe");
            OfflineModelConfig oc = new OfflineModelConfig();
            oc.setWhisper(w); oc.setTokens(dir + "/" + pre + "-tokens.txt");
            oc.setNumThreads(2); oc.setDebug(false); oc.setProvider("cpu");
            // Features are 80-dimensional at 16 kHz.
            FeatureConfig fc = new FeatureConfig(); fc.setSampleRate(SR); fc.setFeatureDim(80);
            OfflineRecognizerConfig cfg = new OfflineRecognizerConfig();
            cfg.setModelConfig(oc); cfg.setFeatConfig(fc);
            long b0 = System.currentTimeMillis();
            Log.i("Whisper", "build start");
            // A null AssetManager makes the recognizer read the absolute file paths set above
            // instead of assets.
            OfflineRecognizer rec = new OfflineRecognizer(null, cfg);
            Log.i("Whisper", "build done " + ((System.currentTimeMillis()-b0)/1000.0) + "s");
            // 拿设备上最新录音喂一遍
            File recDir = ctx.getExternalFilesDir(android.os.Environment.DIRECTORY_RECORDINGS);
            // Falls back to the internal files directory when external recordings storage is
            // unavailable.
            if (recDir == null) recDir = ctx.getFilesDir();
            // Only non-empty .m4a or .wav files count as recordings.
            File[] files = recDir != null ? recDir.listFiles(f -> f.isFile() && (f.getName().endsWith(".m4a") || f.getName().endsWith(".wav")) && f.length() > 0) : null;
            if (files == null || files.length == 0) { Log.i("Whisper", "no recording to test"); rec.release(); return "no recording"; }
            // Sorted newest first, so files[0] is the most recently modified recording.
            java.util.Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            float[] pcm = decodeMono16k(files[0]);
            if (pcm == null || pcm.length == 0) { Log.i("Whisper", "no pcm"); rec.release(); return "no pcm"; }
            // The timer starts after file decoding, so the ratio measures model decode time only.
            long t0 = System.currentTimeMillis();
            OfflineStream s = rec.createStream(); s.acceptWaveform(pcm, SR); rec.decode(s);
            OfflineRecognizerResult res = rec.getResult(s);
            try { s.release(); } catch (Throwable ig) {}
            try { rec.release(); } catch (Throwable ig) {}
            long t1 = System.currentTimeMillis();
            // The real-time factor is decode seconds over audio seconds; 30 s of audio decoded in
            // 6 s gives 0.20, and the 0.001 floor avoids dividing by zero.
            double dur = pcm.length / (double) SR, dec = (t1 - t0) / 1000.0, rtf = dec / Math.max(0.001, dur);
            String txt = (res == null || res.getText() == null) ? "" : res.getText();
            Log.i("Whisper", "audio=" + files[0].getName() + " dur=" + dur + "s decode=" + dec + "s rtf=" + rtf + "x textLen=" + txt.length() + " head=" + txt.substring(0, Math.min(txt.length(), 60)));
            // Locale.US keeps a dot as the decimal separator in the returned ratio.
            return "rtf=" + String.format(java.util.Locale.US, "%.2f", rtf) + "x len=" + txt.length() + " [" + txt.substring(0, Math.min(txt.length(), 25)) + "]";
        } catch (Throwable t) {
            Log.e("Whisper", "speedTest err: " + t.getClass().getSimpleName() + " " + t.getMessage());
            return "err " + t.getMessage();
        }
    }

    /** 构建流式在线识别器(transducer)；失败返回 null */
    private static OnlineRecognizer buildOnlineStream(Context ctx) {
        // Paths are asset paths for the streaming transducer; a null return tells callers that the
        // model could not be loaded.
        try {
            OnlineTransducerModelConfig tc = new OnlineTransducerModelConfig();
            tc.setEncoder("sherpa/stream/encoder.int8.onnx");
            tc.setDecoder("sherpa/stream/decoder.int8.onnx");
            tc.setJoiner("sherpa/stream/joiner.int8.onnx");
            OnlineModelConfig mc = new OnlineModelConfig();
            mc.setTransducer(tc);
            mc.setTokens("sherpa/stream/tokens.txt");
            mc.setNumThreads(2);
            mc.setDebug(false);
            mc.setProvider("cpu");
            OnlineRecognizerConfig rc = new OnlineRecognizerConfig();
            rc.setModelConfig(mc);
            return new OnlineRecognizer(ctx.getAssets(), rc);
        } catch (Throwable t) { Log.e("Sherpa", "buildOnline err: " + t.getMessage()); return null; }
    }

    /** OnlineRecognizer 流式识别封装 */
    public static final class StreamingAsr {
        /**
         * Null after a failed construction or after release; ok() reports whether both were set
         * up.
         */
        OnlineRecognizer rec;
        OnlineStream stream;
        public StreamingAsr(Context ctx) {
            // Both the recognizer and the stream belong to this instance; the expected order is
            // accept repeatedly, text at any time, finish once, then release.
            try { rec = buildOnlineStream(ctx); if (rec != null) stream = rec.createStream("greedy_search"); } catch (Throwable t) { Log.e("Sherpa", "StreamingAsr ctor: " + t.getMessage()); }
        }
        public boolean ok() { return rec != null && stream != null; }
        /** 喂 PCM 并解码 */
        public void accept(float[] pcm, int sampleRate) {
            try {
                if (stream == null || pcm == null) return;
                // Audio is passed in at the caller's sampleRate, and decoding runs until no frame
                // is ready, so text() reflects everything fed so far.
                stream.acceptWaveform(pcm, sampleRate);
                while (rec.isReady(stream)) rec.decode(stream);
            } catch (Throwable ig) {}
        }
        /** 当前全文（未定稿 partial）*/
        public String text() {
            // Returns the cumulative text of the stream; after release the null recognizer throws,
            // and the catch turns that into an empty string.
            try { OnlineRecognizerResult r = rec.getResult(stream); return r == null ? "" : r.getText(); } catch (Throwable t) { return ""; }
        }
        /**
         * Marks the input as ended so the remaining buffered audio is decoded before the final
         * text is read.
         */
        public void finish() { try { if (stream != null) { stream.inputFinished(); while (rec.isReady(stream)) rec.decode(stream); } } catch (Throwable ig) {} }
        public void release() {
            try { if (stream != null) stream.release(); } catch (Throwable ig) {}
            try { if (rec != null) rec.release(); } catch (Throwable ig) {}
            // Clearing both references makes ok() false and turns later accept and finish calls
            // into no-ops.
            stream = null; rec = null;
        }
    }

    /** 读 assets 测试WAV(16k mono)，真流式喂给 OnlineStream，返回识别文本。验证模型能用 */
    public static synchronized String testWavStream(Context ctx) {
        // Builds its own recognizer on each call and releases it in the finally block, leaving no
        // cached state behind.
        OnlineRecognizer r = buildOnlineStream(ctx);
        if (r == null) return null;
        OnlineStream s = null;
        try {
            byte[] wav = readAsset(ctx, "sherpa/stream/test.wav");
            if (wav.length == 0) return null;
            // 剥44字节WAV头 -> 16bit小端 -> float(-1..1)
            float[] pcm = wavToPcm16k(wav);
            if (pcm.length == 0) return null;
            s = r.createStream("greedy_search");
            // 分块喂(真·流式)
            int off = 0; int chunk = 512;
            while (off < pcm.length) {
                // The last chunk is shortened to the samples left; advancing by a full chunk then
                // ends the loop.
                int cnt = Math.min(chunk, pcm.length - off);
                s.acceptWaveform(java.util.Arrays.copyOfRange(pcm, off, off + cnt), SR);
                while (r.isReady(s)) r.decode(s);
                off += chunk;
            }
            // Flushes the tail of the audio so the final words are decoded.
            s.inputFinished();
            while (r.isReady(s)) r.decode(s);
            OnlineRecognizerResult res = r.getResult(s);
            return res == null ? "" : res.getText();
        } catch (Throwable t) { Log.e("Sherpa", "wavtest err: " + t.getMessage()); return null; }
        finally {
            if (s != null) try { s.release(); } catch (Throwable ig) {}
            if (r != null) try { r.release(); } catch (Throwable ig) {}
        }
    }

    /**
     * Returns an empty array on any failure, which callers treat as a missing asset.
     */
    private static byte[] readAsset(Context ctx, String path) {
        try (java.io.InputStream is = ctx.getAssets().open(path); java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream()) {
            // Copies in 8 KB reads until read reports end of stream.
            byte[] b = new byte[8192]; int n; while ((n = is.read(b)) > 0) bos.write(b, 0, n);
            return bos.toByteArray();
        } catch (Throwable t) { return new byte[0]; }
    }

    /**
     * Skips a fixed 44-byte header and converts the rest as 16-bit little-endian samples; a
     * 1044-byte file yields 500 samples.
     */
    private static float[] wavToPcm16k(byte[] wav) {
        if (wav == null || wav.length < 44) return new float[0];
        int n = (wav.length - 44) / 2;
        if (n <= 0) return new float[0];
        float[] f = new float[n];
        for (int i = 0; i < n; i++) {
            int lo = wav[44 + i * 2] & 0xff, hi = wav[44 + i * 2 + 1];
            short sv = (short) ((hi << 8) | lo);
            f[i] = sv / 32768f;
        }
        return f;
    }

    /** feasibility 测试：直接从麦克风流式识别 3.5 秒语音，返回识别文本（验证模型能用，非后台接入）。 */
    public static synchronized String testOnlineStream(Context ctx) {
        // As in testWavStream, the recognizer is private to this call and released in the finally
        // block.
        OnlineRecognizer r = buildOnlineStream(ctx);
        if (r == null) return null;
        OnlineStream s = null;
        android.media.AudioRecord ar = null;
        try {
            s = r.createStream("greedy_search");
            // Size is in bytes and is at least SR, which is 8000 16-bit samples, or 0.5 s of mono
            // audio.
            int buf = Math.max(android.media.AudioRecord.getMinBufferSize(SR, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT), SR);
            ar = new android.media.AudioRecord(android.media.MediaRecorder.AudioSource.MIC, SR, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, buf);
            // Without microphone permission the recorder typically fails to initialize; the
            // finally block still releases the stream and recognizer.
            if (ar.getState() != android.media.AudioRecord.STATE_INITIALIZED) { Log.e("Sherpa", "testOnline: AudioRecord init failed"); return null; }
            ar.startRecording();
            short[] sh = new short[512];
            // Records for 3.5 s of wall-clock time, regardless of how many samples arrive.
            long end = System.currentTimeMillis() + 3500;
            while (System.currentTimeMillis() < end) {
                int n = ar.read(sh, 0, sh.length);
                // Zero or negative reads (error codes) are skipped, and the loop keeps going until
                // the deadline.
                if (n <= 0) continue;
                float[] fs = new float[n];
                // Scales 16-bit samples into the -1..1 float range the recognizer expects.
                for (int i = 0; i < n; i++) fs[i] = sh[i] / 32768f;
                s.acceptWaveform(fs, SR);
                while (r.isReady(s)) r.decode(s);
            }
            s.inputFinished();
            while (r.isReady(s)) r.decode(s);
            OnlineRecognizerResult res = r.getResult(s);
            return res == null ? "" : res.getText();
        } catch (Throwable t) { Log.e("Sherpa", "testOnline err: " + t.getMessage()); return null; }
        finally {
            if (ar != null) { try { ar.stop(); ar.release(); } catch (Throwable ig) {} }
            if (s != null) try { s.release(); } catch (Throwable ig) {}
            if (r != null) try { r.release(); } catch (Throwable ig) {}
        }
    }

    /** 核心：吃一段已解码好的 16k 单声道 float PCM，按语言离线识别，返回正文。供整段/实时分段共用 */
    public static synchronized String transcribePcm(float[] pcm, String lang, Context ctx) {
        // Runs no denoising itself; callers decide whether to denoise first.
        if (pcm == null || pcm.length == 0) return "";
        try {
            // Only the exact code "zh" uses the Chinese model, and the recognizer is built on
            // first use.
            if ("zh".equals(lang)) {
                if (zhOff == null) zhOff = buildZh(ctx);
                OfflineStream s = zhOff.createStream(); s.acceptWaveform(pcm, SR); zhOff.decode(s);
                // The stream is released before the result is returned; the cached recognizer is
                // kept.
                OfflineRecognizerResult r = zhOff.getResult(s); s.release(); return r == null ? "" : r.getText();
            }
            if (en == null) en = buildEn(ctx);
            OfflineStream s = en.createStream(); s.acceptWaveform(pcm, SR); en.decode(s);
            OfflineRecognizerResult r = en.getResult(s); s.release(); return r == null ? "" : r.getText();
        } catch (Throwable t) { Log.e("Sherpa", "seg err: " + t.getMessage()); return ""; }
    }

    /** like transcribePcm but with timestamps: token times are shifted by offsetSec (segment start in the whole recording); plain text if no usable timestamps */
    public static synchronized String transcribePcmTimed(float[] pcm, String lang, Context ctx, float offsetSec) {
        try {
            if (pcm == null || pcm.length == 0) return "";
            // No denoising here, unlike transcribeTimed; the PCM is recognized as given.
            WholeRec rw = recognizeWhole(pcm, lang, ctx);
            if (rw.tokens == null || rw.tokens.length == 0 || rw.ts == null || rw.ts.length != rw.tokens.length)
                return rw.text == null ? "" : rw.text;
            float[] shifted = new float[rw.ts.length];
            // Moves token times onto the whole recording's clock: with offsetSec 120 a token at
            // 2.4 s becomes 122.4 s and is printed as 0:02:02.
            for (int i = 0; i < rw.ts.length; i++) shifted[i] = rw.ts[i] + offsetSec;
            return tokensToTimedText(rw.tokens, shifted, !"zh".equals(lang));
        } catch (Throwable t) { Log.e("Sherpa", "timedPcm err: " + t.getMessage()); return ""; }
    }

    /** 构建并缓存说话人分离器(pyannote 切段 + 3D-Speaker 声纹聚类)；失败返回 null */
    private static OfflineSpeakerDiarization diar;
    private static OfflineSpeakerDiarization buildDiarization(Context ctx) {
        // diarizePcm releases the diarizer and clears this field after each run, so each call
        // through it builds a fresh instance.
        if (diar != null) return diar;
        try {
            OfflineSpeakerSegmentationPyannoteModelConfig seg = new OfflineSpeakerSegmentationPyannoteModelConfig();
            seg.setModel("sherpa/diar/model.onnx");
            // 窗口移动比例
            seg.setWindowShiftRatio(0.1f);
            OfflineSpeakerSegmentationModelConfig smc = new OfflineSpeakerSegmentationModelConfig();
            smc.setPyannote(seg); smc.setNumThreads(2); smc.setDebug(false);
            // Uses the same embedding model file as buildSpeakerExtractor.
            SpeakerEmbeddingExtractorConfig emb = new SpeakerEmbeddingExtractorConfig(
                    "sherpa/diar/3dspeaker_speech_eres2net_base_sv_zh-cn_3dspeaker_16k.onnx", 2, false, "cpu");
            FastClusteringConfig cl = new FastClusteringConfig();
            // With -1 clusters the number of speakers is not fixed, and the threshold below
            // decides how embeddings are grouped.
            cl.setNumClusters(-1);
            // 聚类阈值：说话人数自动，按阈值区分
            cl.setThreshold(0.5f);
            OfflineSpeakerDiarizationConfig cfg = new OfflineSpeakerDiarizationConfig();
            cfg.setSegmentation(smc); cfg.setEmbedding(emb); cfg.setClustering(cl);
            cfg.setMinDurationOn(0.2f);   // 最小说话片段时长
            cfg.setMinDurationOff(0.5f);  // 最小静音时长
            diar = new OfflineSpeakerDiarization(ctx.getAssets(), cfg);
            Log.i("Sherpa", "buildDiar OK");
            return diar;
        } catch (Throwable t) { Log.e("Sherpa", "buildDiar: " + t.getMessage()); return null; }
    }
    /**
     * Negative input clamps to zero, and hours are not padded, so 3725 s formats as 1:02:05.
     */
    private static String hms(int sec) {
        if (sec < 0) sec = 0;
        int h = sec / 3600, m = (sec % 3600) / 60, s = sec % 60;
        return String.format(java.util.Locale.US, "%d:%02d:%02d", h, m, s);
    }

    /**
     * Throws if a model cannot be loaded; callers catch it, and the cache field stays null so the
     * next call tries again.
     */
    private static OfflineRecognizer buildEn(Context ctx) {
        OfflineMoonshineModelConfig m = new OfflineMoonshineModelConfig();
        m.setPreprocessor("sherpa/en/preprocess.onnx");
        m.setEncoder("sherpa/en/encode.int8.onnx");
        m.setUncachedDecoder("sherpa/en/uncached_decode.int8.onnx");
        m.setCachedDecoder("sherpa/en/cached_decode.int8.onnx");
        OfflineModelConfig mc = new OfflineModelConfig();
        mc.setMoonshine(m); mc.setTokens("sherpa/en/tokens.txt");
        mc.setNumThreads(2); mc.setDebug(false);
        OfflineRecognizerConfig cfg = new OfflineRecognizerConfig();
        // Keeps up to 4 decoding hypotheses.
        cfg.setModelConfig(mc); cfg.setMaxActivePaths(4);
        return new OfflineRecognizer(ctx.getAssets(), cfg);
    }

    /**
     * Like buildEn, failures propagate to the caller and leave the cache field unset.
     */
    private static OfflineRecognizer buildZh(Context ctx) {
        // Paraformer 中文模型
        OfflineParaformerModelConfig p = new OfflineParaformerModelConfig();
        p.setModel("sherpa/para/model.int8.onnx");
        OfflineModelConfig mc = new OfflineModelConfig();
        mc.setParaformer(p); mc.setTokens("sherpa/para/tokens.txt");
        mc.setNumThreads(2); mc.setDebug(false);
        OfflineRecognizerConfig cfg = new OfflineRecognizerConfig();
        cfg.setModelConfig(mc); cfg.setMaxActivePaths(4);
        return new OfflineRecognizer(ctx.getAssets(), cfg);
    }

    /**
     * Throws when the file cannot be opened or decoded; callers wrap it in their own try blocks.
     */
    private static float[] decodeMono16k(File src) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        ex.setDataSource(src.getAbsolutePath());
        int track = -1; MediaFormat fmt = null;
        for (int i = 0; i < ex.getTrackCount(); i++) {
            MediaFormat mf = ex.getTrackFormat(i);
            // Only the first track whose MIME type starts with audio/ is decoded.
            if (mf.getString(MediaFormat.KEY_MIME).startsWith("audio/")) { track = i; fmt = mf; break; }
        }
        // A file without an audio track decodes to an empty array, which callers treat as no
        // audio.
        if (track < 0) return new float[0];
        ex.selectTrack(track);
        int inRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int ch = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        MediaCodec codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
        codec.configure(fmt, null, null, 0); codec.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // 解码缓冲：起始 3.84M 个 16bit 采样，装不下时容量翻倍
        ShortBuffer out = ShortBuffer.allocate(16000 * 240);
        boolean done = false;
        while (!done) {
            // Both dequeue calls wait up to 10 ms (10000 µs), so feeding input and draining output
            // alternate in a single loop.
            int ib = codec.dequeueInputBuffer(10000);
            if (ib >= 0) {
                ByteBuffer in = codec.getInputBuffer(ib);
                int size = ex.readSampleData(in, 0);
                // When the extractor has no more samples, an empty buffer carrying the
                // end-of-stream flag is queued so the decoder can flush.
                if (size < 0) codec.queueInputBuffer(ib, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                else { codec.queueInputBuffer(ib, 0, size, ex.getSampleTime(), 0); ex.advance(); }
            }
            int ob = codec.dequeueOutputBuffer(info, 10000);
            if (ob >= 0) {
                if (info.size > 0) {
                    ByteBuffer outData = codec.getOutputBuffer(ob);
                    // Limits the view to the valid bytes of this output buffer.
                    outData.position(info.offset); outData.limit(info.offset + info.size);
                    // Reads the decoder output as 16-bit little-endian PCM, with channels
                    // interleaved.
                    ShortBuffer sb = outData.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    // Before copying, the buffer is doubled and the decoded samples are moved into
                    // the new one.
                    if (out.remaining() < sb.remaining()) { ShortBuffer big = ShortBuffer.allocate(out.capacity() * 2); out.flip(); big.put(out); out = big; }
                    while (sb.hasRemaining()) out.put(sb.get());
                }
                codec.releaseOutputBuffer(ob, false);
                // The loop ends only when the decoder reports end of stream on an output buffer.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) done = true;
            }
        }
        // The extractor and codec are released on the normal path, after decoding finishes.
        ex.release(); codec.stop(); codec.release();

        int n = out.position();
        short[] s = new short[n]; out.flip(); out.get(s);
        // No decoded samples, or a non-positive input rate, yield an empty result.
        if (n == 0 || inRate <= 0) return new float[0];
        // 多声道交错的采样按帧取平均成单声道，再简单取最近帧重采样到 16k
        double step = inRate / (double) SR;
        int frames = n / ch;
        // Resampling picks the nearest lower frame. At 48 kHz the step is 3, so 10 decoded
        // frames give ceil(10 / 3) = 4 outputs, taken from frames 0, 3, 6 and 9.
        int outLen = (int) Math.ceil(frames / step);
        float[] pcm = new float[outLen];
        for (int i = 0; i < outLen; i++) {
            // Keeps the index inside the decoded data if floating rounding pushes it to frames.
            int s0 = (int) (i * step); if (s0 >= frames) s0 = frames - 1;
            // Averages the channels of one frame; a stereo frame of 1000 and 3000 becomes
            // 2000/32768.
            float sum = 0; for (int c = 0; c < ch; c++) sum += s[s0 * ch + c];
            pcm[i] = sum / ch / 32768f;
        }
        return pcm;
    }

    /** 说话人识别(声纹)工具，复用 diar 目录下的 3D-Speaker 模型 */
    private static SpeakerEmbeddingExtractor voicePrintExtractor;
    /**
     * Builds the voiceprint extractor once and caches it in a static field; returns null on
     * failure.
     */
    public static synchronized SpeakerEmbeddingExtractor buildSpeakerExtractor(Context ctx) {
        if (voicePrintExtractor != null) return voicePrintExtractor;
        try {
            SpeakerEmbeddingExtractorConfig ec = new SpeakerEmbeddingExtractorConfig(
                    "sherpa/diar/3dspeaker_speech_eres2net_base_sv_zh-cn_3dspeaker_16k.onnx", 2, false, "cpu");
            voicePrintExtractor = new SpeakerEmbeddingExtractor(ctx.getAssets(), ec);
            return voicePrintExtractor;
        } catch (Throwable t) { Log.e("Sherpa", "buildSpeakerExtractor: " + t.getMessage()); return null; }
    }
    /** 从音频(MediaExtractor 可解码的格式) 提声纹向量。不足0.1s返回null */
    public static float[] extractVoiceprint(Context ctx, String audioPath) {
        try {
            File f = new File(audioPath); if (!f.exists()) return null;
            // Under 0.1 s, meaning fewer than 1600 samples at 16 kHz, no voiceprint is computed.
            float[] pcm = decodeMono16k(f); if (pcm == null || pcm.length < SR * 0.1f) return null;
            SpeakerEmbeddingExtractor ex = buildSpeakerExtractor(ctx); if (ex == null) return null;
            // The input is marked finished before compute so all the audio is included.
            OnlineStream s = ex.createStream(); s.acceptWaveform(pcm, SR); s.inputFinished();
            // Releases the extractor and clears the cache after each extraction, so the next call
            // builds a new one.
            float[] emb = ex.compute(s); s.release(); ex.release(); voicePrintExtractor = null; return emb;
        } catch (Throwable t) { Log.e("Sherpa", "extractVoiceprint: " + t.getMessage()); return null; }
    }
    /** 余弦相似度；任一为空、长度不等或零向量时返回 -1 */
    public static float cosineSimilarity(float[] a, float[] b) {
        // Null, empty or mismatched inputs return -1; otherwise the result lies in -1..1, and
        // (1,0) with (1,1) gives 1/√2, about 0.707.
        if (a == null || b == null || a.length != b.length || a.length == 0) return -1f;
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i]; }
        // A zero vector has no direction, so it also returns -1 rather than dividing by zero.
        if (na <= 0 || nb <= 0) return -1f;
        return (float) (dot / (Math.sqrt(na) * Math.sqrt(nb)));
    }
    /** 声纹向量维度；提取器不可用时返回 0 */
    public static int voiceprintDim(Context ctx) {
        // Builds and caches the extractor if needed just to read its embedding size; returns 0
        // when it cannot be built.
        try { SpeakerEmbeddingExtractor ex = buildSpeakerExtractor(ctx); return ex == null ? 0 : ex.dim(); } catch (Throwable t) { return 0; }
    }
}
