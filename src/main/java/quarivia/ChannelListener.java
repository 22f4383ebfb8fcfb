package quarivia;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.TargetDataLine;

/**
 * Microphone capture for one call: a TargetDataLine (16-bit signed little-endian mono at the
 * codec's sample rate) read by a capture thread into 20 ms frames, which the Endpoint's media
 * loop takes with nextFrame(). When no line opens, the thread hands out silent frames at the
 * same pace, so RTP still flows. The microphone volume (setting volumein, 50 unity) acts on the
 * line's MASTER_GAIN and, for what that cannot do, on the samples; a change applies at once.
 */
public class ChannelListener {
    public static final int FRAME_MS = 20;

    PhoneCore engine = null;
    String name = "capture";
    int sampleRate = 8000;
    int frameBytes = 320;
    TargetDataLine line = null;
    Thread thread = null;
    volatile boolean running = false;
    final ArrayBlockingQueue<byte[]> frames = new ArrayBlockingQueue<byte[]>(10);
    int dropped = 0;
    /** The microphone volume applied last (-1 none yet) and the part of its gain left for the samples. */
    int volume = -1;
    float gain = 1f;

    public ChannelListener(PhoneCore engine, int sampleRate, String name) {
        this.engine = engine;
        this.sampleRate = sampleRate;
        this.name = name;
        // Bytes per 20 ms of 16-bit mono, e.g. 8000 Hz gives 160 samples, so 320 bytes.
        frameBytes = sampleRate * FRAME_MS / 1000 * 2;
    }

    /** Opens the capture line (audiodevicein, else the default) and starts the thread; false when no line opened. */
    public synchronized boolean start() {
        // A repeated start opens nothing new and reports the same line state.
        if (running) {
            return line != null;
        }
        AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
        // The line buffer holds 8 frames, 160 ms at any rate.
        line = Ringer.openCapture(engine, engine.audioDeviceIn, format, frameBytes * 8);
        if (line == null) {
            engine.log(3, "WARNING, " + name + ": no microphone line, sending silence");
        }
        running = true;
        thread = new Thread(new Runnable() {
            public void run() {
                captureLoop();
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return line != null;
    }

    /**
     * Reads 20 ms frames from the line (or makes silent ones without a line). The pace is the
     * line's; without a line, or when the line hands data faster than real time, the clock's.
     */
    void captureLoop() {
        engine.registerThread(name);
        long start = System.nanoTime();
        long count = 0;
        try {
            while (running) {
                byte[] f = new byte[frameBytes];
                TargetDataLine l = line;
                if (l != null) {
                    int got = 0;
                    // A short or failed read leaves the rest of the frame zero, so it is sent as
                    // silence.
                    while (got < frameBytes && running) {
                        int n = l.read(f, got, frameBytes - got);
                        if (n <= 0) {
                            break;
                        }
                        got += n;
                    }
                    int v = MediaSettings.volume(engine, 0);
                    // The gain is recomputed only when the setting changes, not on every frame.
                    if (v != volume) {
                        volume = v;
                        gain = MediaSettings.applyGain(l, MediaSettings.gainOf(v));
                    }
                    // Only the bytes actually read are scaled.
                    MediaSettings.scale(f, got, gain);
                }
                // A frame finished after close is never queued.
                if (!running) {
                    break;
                }
                count++;
                // Nanoseconds until frame count is due; negative means the loop is behind.
                long ahead = start + count * FRAME_MS * 1000000L - System.nanoTime();
                // With a line the read already paces, so it sleeps only when over 60 ms ahead, and
                // then down to 40 ms ahead.
                if (l == null ? ahead > 0 : ahead > 60000000L) {
                    long ms = l == null ? ahead / 1000000L : (ahead - 40000000L) / 1000000L;
                    if (ms > 0) {
                        Thread.sleep(ms);
                    }
                } else if (ahead < -2000000000L) {
                    start = System.nanoTime();
                    count = 0;
                }
                // When the queue is full (200 ms), the oldest frame is dropped to keep latency
                // bounded.
                if (!frames.offer(f)) {
                    frames.poll();
                    frames.offer(f);
                    dropped++;
                }
            }
        } catch (InterruptedException e) {
        } catch (Throwable e) {
            if (running) {
                engine.logException(3, name + " loop", e);
            }
        }
        running = false;
    }

    /** The next 20 ms frame (frameBytes of PCM), waiting at most timeoutMs; null on timeout or when closed. */
    public byte[] nextFrame(long timeoutMs) {
        try {
            if (!running && frames.isEmpty()) {
                return null;
            }
            byte[] f = frames.poll(timeoutMs, TimeUnit.MILLISECONDS);
            // The empty frame is the wake-up close queues, not audio.
            return f == null || f.length == 0 ? null : f;
        } catch (InterruptedException e) {
            return null;
        }
    }

    public boolean hasLine() {
        return line != null;
    }

    /**
     * Stops the capture and closes the line; with wait true, also waits (at most 1 s) for the
     * capture thread to end. Any thread may call it (AsyncTaskThread.AUDIO_CLOSE_RECORDER); it may
     * be called twice.
     */
    public void close(boolean wait) {
        Thread t;
        TargetDataLine l;
        // Line and thread are taken out under the lock, so a second call finds both null.
        synchronized (this) {
            running = false;
            t = thread;
            thread = null;
            l = line;
            line = null;
        }
        frames.clear();
        frames.offer(new byte[0]);   // wakes a nextFrame() waiting
        Ringer.closeLine(l);
        if (t != null) {
            t.interrupt();
            // Join is skipped when the capture thread closes itself, which would only wait out the
            // second.
            if (wait && t != Thread.currentThread()) {
                try {
                    t.join(1000);
                } catch (InterruptedException e) {
                }
            }
        }
        if (dropped > 0 && engine.logLevel >= 5) {
            engine.log(5, "EVENT, " + name + " dropped " + dropped + " frames");
        }
    }
}
