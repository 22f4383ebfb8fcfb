package quarivia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * The ringtone: plays a ring-back tone (outgoing call) or a ring tone (incoming call), generated
 * here or read from the WAV file that the ringtoneout / ringtone setting names, looping on a
 * SourceDataLine on its own thread until close(); also plays the sounds of playSound (playFile).
 * Also holds the audio line helpers that the Endpoint and ChannelListener use (devices chosen by
 * name from the audiodevice* settings).
 */
public class Ringer {
    PhoneCore engine = null;
    /**
     * Volatile because the play thread reads it without the lock. close clears it to end the loop,
     * and a false value also keeps errors from the closed line out of the log.
     */
    volatile boolean running = false;
    /**
     * Volatile because waitEnd, running on another sound's thread, reads it. close sets it to
     * null.
     */
    volatile Thread thread = null;
    SourceDataLine line = null;
    /** playFile: loop at the end, the sound to wait for first, the notification at a natural end. */
    boolean loop = true;
    Ringer previous = null;
    String doneNote = "";

    public Ringer(PhoneCore engine) {
        this.engine = engine;
    }

    /**
     * Starts the ring on its own thread: outgoing plays the ring-back (425 Hz, 1 s on, 4 s off),
     * incoming the ring tone (440+480 Hz, 2 s on, 4 s off), or the WAV file of the setting. Returns
     * false when no playback line opens (nothing plays then).
     */
    public synchronized boolean start(boolean outgoing) {
        // A second start while ringing keeps the sound already playing, even for the other
        // direction, and still reports success.
        if (running) {
            return true;
        }
        try {
            String file = outgoing ? engine.ringtoneOut : engine.ringtone;
            AudioFormat format = null;
            byte[] sound = null;
            if (file != null && file.trim().length() > 0) {
                try {
                    AudioInputStream in = readSound(file.trim());
                    format = in.getFormat();
                    sound = readAll(in);
                    engine.log(5, "EVENT, ringer file " + file + " " + sound.length + " bytes " + format);
                } catch (Throwable e) {
                    // Any failure with the file, whether missing or unreadable, falls back to the
                    // generated tone instead of failing the ring.
                    engine.log(3, "WARNING, ringer cannot read " + file + ": " + e + " (playing a tone)");
                    sound = null;
                }
            }
            // Fewer than 2 bytes is not even one 16-bit sample, so such a file counts as no file.
            if (sound == null || sound.length < 2) {
                // This must match what tone writes: 8 kHz, 16-bit, mono, signed and little-endian,
                // since tone stores the low byte first.
                format = new AudioFormat(8000f, 16, 1, true, false);
                sound = outgoing ? tone(425, 0, 1000, 4000) : tone(440, 480, 2000, 4000);
            }
            // Reset because an earlier playFile on this object may have left loop false.
            loop = true;
            // An empty ring device setting falls back to the output device. dir 2 selects the
            // ringer volume.
            if (!begin(format, sound, engine.audioDeviceRing.length() > 0 ? engine.audioDeviceRing : engine.audioDeviceOut, 2, "ringer")) {
                engine.log(3, "WARNING, ringer: no playback line, not ringing");
                return false;
            }
            engine.log(4, "EVENT, ringer started (" + (outgoing ? "ring-back" : "ring") + ")");
            return true;
        } catch (Throwable e) {
            engine.logException(3, "ringer start", e);
        }
        return false;
    }

    /**
     * Plays a WAV file (16-bit PCM after conversion) to the speaker at the speaker volume on its
     * own thread, looping when asked; after a previous sound when one is given (its end is waited
     * for first). A sound that ends by itself sends the notification doneNote (when not empty).
     */
    public synchronized boolean playFile(String file, boolean loop, Ringer previous, String doneNote) {
        try {
            AudioInputStream in = readSound(file);
            AudioFormat format = in.getFormat();
            byte[] sound = readAll(in);
            this.loop = loop;
            this.previous = previous;
            this.doneNote = doneNote;
            if (!begin(format, sound, engine.audioDeviceOut, 1, "sound")) {
                return false;
            }
            engine.log(4, "EVENT, playing " + file + (loop ? " (loop)" : "") + ": " + sound.length + " bytes " + format);
            return true;
        } catch (Throwable e) {
            engine.log(3, "WARNING, cannot play " + file + ": " + e);
        }
        return false;
    }

    /** The file as 16-bit signed PCM. */
    static AudioInputStream readSound(String file) throws Exception {
        AudioInputStream in = openSound(file);
        AudioFormat format = in.getFormat();
        if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || format.getSampleSizeInBits() != 16) {
            format = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
            in = AudioSystem.getAudioInputStream(format, in);
        }
        return in;
    }

    /** Opens the line (at the volume of dir: 1 speaker, 2 ringer) and starts the thread. */
    boolean begin(AudioFormat format, byte[] sound, String device, int dir, String name) {
        // Each write is 20 ms of audio, at least 2 bytes and rounded down to an even count so a
        // 16-bit sample is never split. At 8 kHz mono 16-bit this is 8000 × 2 / 50 = 320 bytes.
        int chunk = Math.max(2, (int) (format.getFrameRate() * format.getFrameSize() / 50)) & ~1;
        // The line buffer holds 8 chunks, about 160 ms, which is 2560 bytes in the example above.
        line = openPlayback(engine, device, format, chunk * 8);
        if (line == null) {
            return false;
        }
        // The gain is applied by scaling the samples in place, and only for 16-bit little-endian
        // data. Other data plays at its recorded level.
        if (format.getSampleSizeInBits() == 16 && !format.isBigEndian()) {
            MediaSettings.scale(sound, sound.length, MediaSettings.applyGain(line, MediaSettings.gainOf(MediaSettings.volume(engine, dir))));
        }
        // Set before the thread starts so its loop condition holds from the first write.
        running = true;
        // This is 16.0 at 8 kHz mono 16-bit. play uses it to turn written bytes into milliseconds.
        final double bytesPerMs = format.getFrameRate() * format.getFrameSize() / 1000.0;
        thread = new Thread(new Runnable() {
            public void run() {
                play(sound, chunk, bytesPerMs, name);
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /** Plays the sound in 20 ms chunks (looping when loop), never running ahead of the clock by more than 100 ms. */
    void play(byte[] data, int step, double bytesPerMs, String name) {
        engine.registerThread(name);
        // The thread keeps its own copy of the line because close sets the field to null while
        // this thread may still be writing.
        SourceDataLine l = line;
        try {
            Ringer p = previous;
            if (p != null) {
                // A chained sound starts only after the previous one has ended or been stopped.
                p.waitEnd();
            }
            // The clock starts after the wait, so time spent waiting is not counted as played
            // audio.
            long start = System.currentTimeMillis();
            long written = 0;
            int pos = 0;
            while (running && l != null) {
                int n = Math.min(step, data.length - pos);
                l.write(data, pos, n);
                written += n;
                pos += n;
                if (pos >= data.length) {
                    if (!loop) {
                        break;
                    }
                    pos = 0;
                }
                // Milliseconds written minus milliseconds elapsed. At 16 bytes/ms, 3200 bytes
                // written is 200 ms. After 50 ms that is 150 ahead, so the thread sleeps 90 ms and
                // ends up about 60 ms ahead.
                long ahead = (long) (written / bytesPerMs) - (System.currentTimeMillis() - start);
                if (ahead > 100) {
                    Thread.sleep(ahead - 60);
                }
            }
            // running is still true here only when a non-looping sound ran to its end. A stop by
            // close leaves it false.
            if (running && l != null) {
                // Waits until the queued audio has been heard before the line closes and the
                // notification goes out.
                l.drain();
                boolean ended;
                // close may have run during drain, and then no notification is sent.
                synchronized (this) {
                    ended = running;
                }
                // No wait here, because this is the play thread itself.
                close(false);
                if (ended && doneNote != null && doneNote.length() > 0) {
                    engine.sendNotification(doneNote, 340);
                }
            }
        } catch (InterruptedException e) {
        } catch (Throwable e) {
            if (running) {
                engine.logException(3, name + " play", e);
            }
        }
    }

    /** Waits until this sound has ended (or was stopped). */
    void waitEnd() throws InterruptedException {
        Thread t = thread;
        // A thread joining itself would never return, so a sound waiting on itself returns at
        // once.
        if (t != null && t != Thread.currentThread()) {
            t.join();
        }
    }

    /**
     * Stops the ring and closes the line; with wait true, also waits (at most 1 s) for the ring
     * thread to end. Any thread may call it (AsyncTaskThread.AUDIO_CLOSE_PLAYER).
     */
    public void close(boolean wait) {
        Thread t;
        SourceDataLine l;
        Ringer p;
        // State is read and cleared under the lock, so of two concurrent calls only one gets the
        // thread and line. The other finds nulls and does nothing.
        synchronized (this) {
            boolean was = running;
            running = false;
            t = thread;
            thread = null;
            l = line;
            line = null;
            p = previous;
            previous = null;
            if (was) {
                engine.log(4, "EVENT, " + (t != null ? t.getName() : "ringer") + " stopped");
            }
        }
        // Also stops a sound this one is waiting for, which ends the join in play.
        if (p != null) {
            p.close(false);
        }
        // Closed outside the lock, so the play thread, which takes the lock after drain, is not
        // held up.
        closeLine(l);
        // Waits at most 1 s, and never on the play thread itself, which calls close(false) at a
        // natural end.
        if (wait && t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    public boolean isRinging() {
        return running;
    }

    /** One cycle of a ring cadence: f1 (+ f2 when > 0) for onMs, then silence for offMs, at 8 kHz. */
    static byte[] tone(int f1, int f2, int onMs, int offMs) {
        int rate = 8000;
        // Samples in the on part. For ring-back that is 8000 samples on plus 32000 off, giving
        // 80000 bytes for a 5 s cycle.
        int on = rate * onMs / 1000;
        byte[] b = new byte[(on + rate * offMs / 1000) * 2];
        // Two tones at 4000 peak sum to at most 8000, and one tone peaks at 6000. Both stay well
        // inside the 16-bit range.
        double amp = f2 > 0 ? 4000 : 6000;
        for (int i = 0; i < on; i++) {
            double v = amp * Math.sin(2 * Math.PI * f1 * i / rate);
            if (f2 > 0) {
                v += amp * Math.sin(2 * Math.PI * f2 * i / rate);
            }
            short s = (short) v;
            // Little-endian order: the low byte comes first.
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        // The off part stays zero from the array allocation, which is silence in signed PCM.
        return b;
    }

    static AudioInputStream openSound(String name) throws Exception {
        File f = new File(name);
        // The name is tried in order as a local file, then as a URL, then as a classpath resource.
        if (f.exists()) {
            return AudioSystem.getAudioInputStream(f);
        }
        if (name.contains("://")) {
            return AudioSystem.getAudioInputStream(new URL(name));
        }
        // A leading slash makes the path absolute, so the resource is found from the classpath
        // root rather than relative to this package.
        URL r = Ringer.class.getResource(name.startsWith("/") ? name : "/" + name);
        if (r != null) {
            return AudioSystem.getAudioInputStream(r);
        }
        throw new java.io.FileNotFoundException(name);
    }

    static byte[] readAll(AudioInputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // ---- audio line helpers (javax.sound.sampled) ----

    /**
     * The mixer whose name equals device (any case), else the first whose name contains it; null
     * when device is empty or matches none (then the system default is used).
     */
    static Mixer findMixer(PhoneCore engine, String device, Line.Info needed) {
        if (device == null || device.trim().length() < 1) {
            return null;
        }
        String d = device.trim().toLowerCase();
        Mixer part = null;
        try {
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                Mixer m = AudioSystem.getMixer(mi);
                // Mixers without the needed line type are skipped, so a playback search never
                // picks a capture-only device that has a matching name.
                if (!m.isLineSupported(needed)) {
                    continue;
                }
                String n = mi.getName().toLowerCase();
                // An exact name wins at once. Otherwise the first partial match is kept.
                if (n.equals(d)) {
                    return m;
                }
                if (part == null && n.contains(d)) {
                    part = m;
                }
            }
        } catch (Throwable e) {
            engine.logException(4, "audio mixers", e);
        }
        // This is also logged when the search threw before any match was found.
        if (part == null) {
            engine.log(3, "WARNING, audio device not found: " + device + " (using the default)");
        }
        return part;
    }

    /** Opens and starts a playback line in format on the named device (or the default); null when none. */
    static SourceDataLine openPlayback(PhoneCore engine, String device, AudioFormat format, int bufferBytes) {
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        SourceDataLine l = null;
        try {
            Mixer m = findMixer(engine, device, info);
            l = (SourceDataLine) (m != null ? m.getLine(info) : AudioSystem.getLine(info));
            // A size of 0 or less keeps the line's default buffer size.
            if (bufferBytes > 0) {
                l.open(format, bufferBytes);
            } else {
                l.open(format);
            }
            l.start();
            engine.log(5, "EVENT, playback line opened on " + (m != null ? m.getMixerInfo().getName() : "the default device") + ": " + format + " buffer " + l.getBufferSize());
            return l;
        } catch (Throwable e) {
            engine.log(3, "WARNING, no playback line for " + format + ": " + e);
            closeLine(l);
        }
        return null;
    }

    /** Opens and starts a capture line in format on the named device (or the default); null when none. */
    static TargetDataLine openCapture(PhoneCore engine, String device, AudioFormat format, int bufferBytes) {
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
        TargetDataLine l = null;
        try {
            Mixer m = findMixer(engine, device, info);
            l = (TargetDataLine) (m != null ? m.getLine(info) : AudioSystem.getLine(info));
            if (bufferBytes > 0) {
                l.open(format, bufferBytes);
            } else {
                l.open(format);
            }
            l.start();
            engine.log(5, "EVENT, capture line opened on " + (m != null ? m.getMixerInfo().getName() : "the default device") + ": " + format + " buffer " + l.getBufferSize());
            return l;
        } catch (Throwable e) {
            engine.log(3, "WARNING, no capture line for " + format + ": " + e);
            closeLine(l);
        }
        return null;
    }

    static void closeLine(DataLine l) {
        if (l == null) {
            return;
        }
        // stop and close are guarded separately, so a failing stop still lets close run.
        try {
            l.stop();
        } catch (Throwable e) {
        }
        try {
            l.close();
        } catch (Throwable e) {
        }
    }
}
