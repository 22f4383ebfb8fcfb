/*
 * Part of the stand-in sound device (see StubSoundProvider): what the capture and playback lines
 * share. Open/close, start/stop and their events, the device clock, the controls (MASTER_GAIN,
 * VOLUME, MUTE, applied to the samples) and the PCM sample conversion.
 */
package stubs;

import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

abstract class StubSoundLine implements DataLine {
    final StubSoundProvider.Device mixer;
    final DataLine.Info info;
    final Object lock = new Object();
    AudioFormat format;
    int bufferSize = AudioSystem.NOT_SPECIFIED;  // bytes
    int frameSize;
    float rate;
    boolean open;
    boolean started;      // between start() and stop()
    boolean running;      // isRunning()/isActive(): started and presenting data
    int flushes;          // bumped by flush() and close() so blocked read/write calls return
    long t0;              // System.nanoTime() when the device clock was last set
    long f0;              // device frame position at t0

    final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f,
            0.01f, -1, 0f, "dB", "Minimum", "", "Maximum") {};
    final FloatControl volume = new FloatControl(FloatControl.Type.VOLUME, 0f, 1f,
            1f / 65536, -1, 1f, "", "Minimum", "", "Maximum") {};
    final BooleanControl mute = new BooleanControl(BooleanControl.Type.MUTE, false) {};
    private final CopyOnWriteArrayList<LineListener> listeners = new CopyOnWriteArrayList<>();

    StubSoundLine(StubSoundProvider.Device mixer, DataLine.Info info, AudioFormat format) {
        this.mixer = mixer;
        this.info = info;
        this.format = format;
    }

    // Sets up the line's source or sink; runs with the lock held and the format fields set.
    abstract void implOpen() throws LineUnavailableException;

    abstract void implClose();

    // Brings the line's state up to the device clock at 'now' (System.nanoTime()).
    abstract void advance(long now);

    // Whether a started line has data to present (playback starts with the first data).
    abstract boolean hasData();

    public void open(AudioFormat fmt, int size) throws LineUnavailableException {
        synchronized (lock) {
            if (open) {
                if (!fmt.matches(format) || (size != AudioSystem.NOT_SPECIFIED && size != bufferSize)) {
                    throw new IllegalStateException("Line is already open with format " + format
                            + " and buffer size " + bufferSize);
                }
                return;
            }
            if (!info.isFormatSupported(fmt) || fmt.getSampleRate() <= 0) {
                throw new IllegalArgumentException("Format not supported: " + fmt);
            }
            AudioFormat oldFormat = format;
            int oldSize = bufferSize;
            format = fmt;
            frameSize = fmt.getFrameSize();
            rate = fmt.getSampleRate();
            // Default 0.5 s; rounded down to whole frames, at least 32 frames.
            int n = size > 0 ? size : (int) (rate / 2) * frameSize;
            bufferSize = Math.max(32 * frameSize, n - n % frameSize);
            t0 = System.nanoTime();
            f0 = 0;
            started = running = false;
            try {
                implOpen();
            } catch (LineUnavailableException | RuntimeException e) {
                format = oldFormat;
                bufferSize = oldSize;
                throw e;
            }
            open = true;
        }
        mixer.opened(this);
        send(LineEvent.Type.OPEN);
    }

    public void open(AudioFormat fmt) throws LineUnavailableException {
        open(fmt, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open() throws LineUnavailableException {
        open(format, bufferSize);
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (!open) {
                return;
            }
        }
        stop();
        long pos = getLongFramePosition();
        synchronized (lock) {
            if (!open) {
                return;
            }
            open = false;
            flushes++;
            implClose();
            lock.notifyAll();
        }
        mixer.closed(this);
        send(LineEvent.Type.CLOSE, pos);
    }

    @Override
    public boolean isOpen() {
        synchronized (lock) {
            return open;
        }
    }

    @Override
    public void start() {
        boolean event = false;
        synchronized (lock) {
            if (!open || started) {
                return;
            }
            started = true;
            t0 = System.nanoTime();
            if (hasData()) {
                event = running = true;
            }
            lock.notifyAll();
        }
        if (event) {
            send(LineEvent.Type.START);
        }
    }

    @Override
    public void stop() {
        boolean event = false;
        synchronized (lock) {
            if (!open || !started) {
                return;
            }
            long now = System.nanoTime();
            advance(now);
            f0 = position(now);
            started = false;
            event = running;
            running = false;
            lock.notifyAll();
        }
        if (event) {
            send(LineEvent.Type.STOP);
        }
    }

    // Marks a started line as running when its first data arrives; returns true to send START.
    boolean runningNow() {
        if (started && !running && hasData()) {
            running = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    @Override
    public boolean isActive() {
        return isRunning();
    }

    // The device clock in frames: it runs while the line is started.
    long position(long now) {
        return started ? f0 + (long) ((now - t0) * (double) rate / 1e9) : f0;
    }

    // Waits (lock held) until the device clock reaches frame 'target', or a notify.
    // Returns false when interrupted (the interrupt stays set).
    boolean waitFor(long target) {
        long ns = (long) Math.ceil((target - f0) * 1e9 / rate) - (System.nanoTime() - t0) + 1;
        if (ns <= 0) {
            return true;
        }
        try {
            lock.wait(ns / 1_000_000, (int) (ns % 1_000_000));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    // Checks a read/write request as the Java Sound API asks.
    void checkRequest(byte[] b, int off, int len) {
        if (len < 0 || len % format.getFrameSize() != 0) {
            throw new IllegalArgumentException("Illegal request of " + len + " bytes, frame size "
                    + format.getFrameSize());
        }
        if (off < 0 || (long) off + len > b.length) {
            throw new ArrayIndexOutOfBoundsException("off " + off + ", len " + len + ", length " + b.length);
        }
    }

    @Override
    public int getBufferSize() {
        synchronized (lock) {
            return bufferSize;
        }
    }

    @Override
    public AudioFormat getFormat() {
        synchronized (lock) {
            return format;
        }
    }

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public long getMicrosecondPosition() {
        synchronized (lock) {
            return open ? (long) (getLongFramePosition() * 1e6 / rate) : 0;
        }
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return info;
    }

    // Gain factor of the controls, read once per block of samples.
    float factor() {
        if (mute.getValue() || gain.getValue() <= gain.getMinimum()) {
            return 0f;
        }
        return (float) Math.pow(10, gain.getValue() / 20.0) * volume.getValue();
    }

    // Sample p (a byte index) of b in the line's format, as a 16-bit value.
    int get(byte[] b, int p) {
        if (format.getSampleSizeInBits() == 8) {
            return format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED ? ((b[p] & 0xff) - 128) << 8 : b[p] << 8;
        }
        return format.isBigEndian() ? (b[p] << 8) | (b[p + 1] & 0xff) : (b[p + 1] << 8) | (b[p] & 0xff);
    }

    // Writes the 16-bit value s, times the gain factor f, at byte index p in the line's format.
    void put(byte[] b, int p, int s, float f) {
        if (f != 1f) {
            s = Math.max(-32768, Math.min(32767, Math.round(s * f)));
        }
        if (format.getSampleSizeInBits() == 8) {
            b[p] = (byte) (format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED ? (s >> 8) + 128 : s >> 8);
        } else if (format.isBigEndian()) {
            b[p] = (byte) (s >> 8);
            b[p + 1] = (byte) s;
        } else {
            b[p] = (byte) s;
            b[p + 1] = (byte) (s >> 8);
        }
    }

    @Override
    public Control[] getControls() {
        return new Control[] { gain, volume, mute };
    }

    @Override
    public boolean isControlSupported(Control.Type type) {
        for (Control c : getControls()) {
            if (c.getType() == type) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Control getControl(Control.Type type) {
        for (Control c : getControls()) {
            if (c.getType() == type) {
                return c;
            }
        }
        throw new IllegalArgumentException("Unsupported control type: " + type);
    }

    @Override
    public void addLineListener(LineListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

    // Sends an event to the listeners; called without the lock held.
    void send(LineEvent.Type type) {
        send(type, getLongFramePosition());
    }

    void send(LineEvent.Type type, long position) {
        LineEvent e = new LineEvent(this, type, position);
        for (LineListener l : listeners) {
            l.update(e);
        }
    }
}
