/*
 * Builds test audio as float arrays, turns it into 16-bit PCM or a WAV file, and feeds it to the
 * service through Mic, which ShadowAudioRecord uses as the source of every AudioRecord read. await
 * runs the main looper while a test waits, so main-thread work posted by the service gets done.
 * field and call reach private members by reflection.
 */
package app.fentelix.meeting;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

/** Test audio (tones, PCM, WAV), a scripted microphone, waiting and private access. */
final class Audio {

    private Audio() {}

    /** Sine of amplitude 0.5; a voice here is its pitch. */
    static float[] tone(float hz, float seconds, int rate) {
        // The length rounds seconds × rate, so 0.2 s at 16 kHz is 3200 samples.
        float[] s = new float[Math.round(seconds * rate)];
        for (int i = 0; i < s.length; i++) s[i] = 0.5f * (float) Math.sin(2 * Math.PI * hz * i / rate);
        return s;
    }

    static float[] silence(float seconds, int rate) { return new float[Math.round(seconds * rate)]; }

    static float[] concat(float[]... parts) {
        int n = 0;
        for (float[] p : parts) n += p.length;
        float[] r = new float[n];
        n = 0;
        for (float[] p : parts) { System.arraycopy(p, 0, r, n, p.length); n += p.length; }
        return r;
    }

    /** 16-bit little-endian PCM. */
    static byte[] pcm16(float[] s) {
        ByteBuffer b = ByteBuffer.allocate(s.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Expects inputs in -1..1; the tones here peak at 0.5, which becomes 16383.
        for (float v : s) b.putShort((short) (v * 32767));
        return b.array();
    }

    /** A 16-bit PCM WAV: each sample repeated on every channel, with a LIST chunk of odd size before the data. */
    static File wav(File f, float[] s, int rate, int channels) throws Exception {
        float[] inter = new float[s.length * channels];
        // i / channels maps each interleaved slot back to its source sample: with 2 channels,
        // slots 0 and 1 both take s[0].
        for (int i = 0; i < inter.length; i++) inter[i] = s[i / channels];
        byte[] data = pcm16(inter);
        // 44 header bytes plus 10 for the LIST chunk: an 8-byte header, 1 body byte and 1 pad
        // byte.
        ByteBuffer b = ByteBuffer.allocate(44 + 10 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes, that is 36 + 10 + the data
        // length.
        b.put("RIFF".getBytes()).putInt(36 + 10 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * 2 * channels)
            .putShort((short) (2 * channels)).putShort((short) 16)
            .put("LIST".getBytes()).putInt(1).put(new byte[2])
            .put("data".getBytes()).putInt(data.length).put(data);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b.array()); }
        return f;
    }

    static String read(File f) {
        // A missing file reads as an empty string, so await conditions that use read stay false
        // until the file exists.
        try { return new String(Files.readAllBytes(f.toPath()), "UTF-8"); } catch (Exception e) { return ""; }
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling the main looper runs posted work such as runOnUiThread updates and broadcast
            // delivery, which would otherwise not run while the test thread sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition met on the last pass
            // still succeeds.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not at its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Calls a private method whose parameter types are those of the (non-null) arguments, with int, long and boolean unboxed. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> t = args[i].getClass();
            // Wrappers map to primitives so that methods such as hms(int) or clock(long) are
            // found. Every other argument must match its declared type exactly, and a null
            // argument throws here.
            types[i] = t == Integer.class ? int.class : t == Long.class ? long.class : t == Boolean.class ? boolean.class : t;
        }
        Method m = cls.getDeclaredMethod(name, types);
        m.setAccessible(true);
        // A Class target means a static method, invoked with a null receiver.
        return m.invoke(target instanceof Class ? null : target, args);
    }

    /** Microphone: reads take the audio given to speak() in order; with none waiting they give silence, or nothing when quiet. */
    static final class Mic implements ShadowAudioRecord.AudioRecordSource {
        private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<>();
        /**
         * Volatile because the test thread sets it while the recording thread reads it.
         */
        volatile boolean quiet;
        private byte[] cur;
        private int pos;

        void install() { ShadowAudioRecord.setSourceProvider(r -> this); }

        void speak(float[] s) { queue.add(pcm16(s)); }

        /**
         * Synchronized with reads; it stays false while a chunk is only partly consumed.
         */
        synchronized boolean idle() { return queue.isEmpty() && cur == null; }

        @Override
        public synchronized int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
            // Chunks are taken one at a time, and a read never spans two speak() calls, so it may
            // return fewer bytes than requested.
            if (cur == null) { cur = queue.poll(); pos = 0; }
            if (cur == null) {
                // The short sleep keeps an empty microphone from spinning the reading thread.
                try { Thread.sleep(5); } catch (InterruptedException ignored) {}
                if (quiet) return 0;
                // A full read of zeros is the silence a real microphone would give.
                java.util.Arrays.fill(buf, off, off + size, (byte) 0);
                return size;
            }
            int n = Math.min(size, cur.length - pos);
            System.arraycopy(cur, pos, buf, off, n);
            pos += n;
            if (pos == cur.length) cur = null;
            return n;
        }

        @Override
        public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
            byte[] b = new byte[size * 2];
            // Byte counts are always even, because every chunk and every request has an even
            // length, so halving loses nothing.
            int n = readInByteArray(b, 0, b.length, blocking) / 2;
            ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buf, off, n);
            return n;
        }
    }
}
