/*
 * Gathers ZipVoice's file and audio helpers. modelDir names a fixed path under internal files,
 * readWav turns a 16-bit RIFF WAV into 16 kHz mono floats, and playPcm writes float samples to an
 * AudioTrack and returns once they are written. The helpers share no state; failures in readWav
 * and playPcm are logged and become null or a silent return.
 */
package app.fentelix.meeting;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** ZipVoice 的模型目录、参考音频读取与 PCM 播放。 */
final class ZipVoiceSetup {

    private static final String TAG = "FentelixZipVoice";

    /** Mono samples in -1..1 and their rate. */
    static final class Wav { float[] samples; int rate; }

    private ZipVoiceSetup() {}

    /** 模型文件目录；其父目录放 vocos_24khz.onnx（见 ZipVoiceTts.vocoderFile）。 */
    static File modelDir(Context ctx) {
        return new File(new File(ctx.getFilesDir(), "zipvoice"), "model");
    }

    /**
     * 读 16-bit PCM RIFF WAV：逐块找 "fmt " 与 "data"，多声道取平均成单声道，并转成 16 kHz。
     * 不是这种 WAV 时返回 null。
     */
    static Wav readWav(File f) {
        try {
            byte[] d = Files.readAllBytes(f.toPath());
            ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
            // Checking the length first keeps chunkId from reading past a file too short for the
            // RIFF and WAVE tags.
            if (d.length < 12 || !chunkId(d, 0).equals("RIFF") || !chunkId(d, 8).equals("WAVE")) return null;
            int format = 0, channels = 0, rate = 0, bits = 0;
            // Chunks are word aligned: an odd size is followed by one pad byte.
            for (int pos = 12; pos + 8 <= d.length; ) {
                String id = chunkId(d, pos);
                int size = b.getInt(pos + 4), body = pos + 8;
                // The size is read signed, so a value above 2^31-1 turns negative and stops the
                // scan.
                if (size < 0) break;
                if (id.equals("fmt ") && size >= 16) {
                    // Reads the format tag, channel count, sample rate and bits per sample at body
                    // offsets 0, 2, 4 and 14. A fmt chunk placed after the data chunk is never
                    // reached.
                    format = b.getShort(body); channels = b.getShort(body + 2);
                    rate = b.getInt(body + 4); bits = b.getShort(body + 14);
                } else if (id.equals("data")) {
                    // Only format tag 1 at 16 bits passes; a data chunk met before any fmt chunk
                    // leaves format at 0 and also returns null.
                    if (format != 1 || bits != 16 || channels < 1 || rate <= 0) return null;
                    // A declared size larger than the bytes left is clamped, and a partial last
                    // frame is dropped. Example: 3 channels and 1000 bytes give 166 frames.
                    int frames = Math.min(size, d.length - body) / (2 * channels);
                    // 取最近的前一个采样点重采样到 16k，同 SherpaTranscriber.decodeMono16k
                    double step = rate / 16000.0;
                    Wav w = new Wav();
                    w.rate = 16000;
                    // ceil keeps a final partial step: 10 frames at 44100 Hz (step 2.75625) give 4
                    // samples. Zero frames give an empty array, not null.
                    w.samples = new float[(int) Math.ceil(frames / step)];
                    for (int i = 0; i < w.samples.length; i++) {
                        int f0 = Math.min((int) (i * step), frames - 1);
                        float sum = 0;
                        // Channels are interleaved, so channel c of frame f0 sits at body + (f0 *
                        // channels + c) * 2.
                        for (int c = 0; c < channels; c++) sum += b.getShort(body + (f0 * channels + c) * 2);
                        w.samples[i] = sum / channels / 32768f;
                    }
                    return w;
                }
                // Skips the body and any pad byte, so a chunk of size 1 moves the scan 10 bytes on
                // from the chunk start.
                pos = body + size + (size & 1);
            }
        } catch (Throwable t) {
            Log.e(TAG, "readWav: " + t.getMessage());
        }
        return null;
    }

    private static String chunkId(byte[] d, int pos) {
        return new String(d, pos, 4, StandardCharsets.US_ASCII);
    }

    /** 16-bit 单声道播放，写完后返回。 */
    static void playPcm(float[] pcm, int rate) {
        AudioTrack track = null;
        try {
            ByteBuffer b = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            // Samples are clamped before scaling, so 1.5 becomes 32767 and -1 becomes -32767,
            // never -32768.
            for (float v : pcm) b.putShort((short) (Math.max(-1f, Math.min(1f, v)) * 32767f));
            int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4096), AudioTrack.MODE_STREAM);
            track.play();
            // In stream mode write blocks until all bytes are queued, and stop lets the queued
            // audio finish before playback ends.
            track.write(b.array(), 0, b.capacity());
            track.stop();
        } catch (Throwable t) {
            Log.e(TAG, "playPcm: " + t.getMessage());
        } finally {
            // Released in every case, including when play or write throws.
            if (track != null) track.release();
        }
    }
}
