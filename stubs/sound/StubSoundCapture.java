/*
 * Part of the stand-in sound device (see StubSoundProvider): the microphone. Captures, in real
 * time, the WAV file named by the system property quarivia.sound.in (looped, converted to the
 * opened format), or silence without it.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

final class StubSoundCapture extends StubSoundLine implements TargetDataLine {
    private short[] source;   // the input in the opened channels and rate, interleaved; null: silence
    private long next;        // device frame that the next read() returns

    StubSoundCapture(StubSoundProvider.Device mixer, DataLine.Info info, AudioFormat format) {
        super(mixer, info, format);
    }

    @Override
    void implOpen() throws LineUnavailableException {
        String in = System.getProperty("quarivia.sound.in", "");
        source = null;
        next = 0;
        if (!in.isEmpty()) {
            try {
                source = StubSoundWav.read(new File(in)).convert(format.getChannels(), rate);
            } catch (IOException | RuntimeException e) {
                // A WAV file that cannot be read makes open() fail with LineUnavailableException.
                // Java Sound otherwise throws this when the line cannot be opened because of
                // resource restrictions.
                throw new LineUnavailableException("quarivia.sound.in " + in + ": " + e);
            }
            if (source.length == 0) {
                source = null;
            }
        }
    }

    @Override
    void implClose() {
        source = null;
    }

    // Captured audio that nobody read beyond the buffer size is lost, as on a real device.
    @Override
    void advance(long now) {
        long max = bufferSize / frameSize;
        long captured = position(now);
        if (captured - next > max) {
            next = captured - max;
        }
    }

    @Override
    boolean hasData() {
        return true;
    }

    @Override
    public int available() {
        synchronized (lock) {
            if (!open) {
                return 0;
            }
            long now = System.nanoTime();
            advance(now);
            return (int) (position(now) - next) * frameSize;
        }
    }

    // Blocks until len bytes have been captured, unless the line is stopped, flushed or closed.
    @Override
    public int read(byte[] b, int off, int len) {
        checkRequest(b, off, len);
        int done = 0;
        synchronized (lock) {
            int flush = flushes;
            while (open && flush == flushes && done < len) {
                long now = System.nanoTime();
                advance(now);
                long ready = position(now) - next;
                int n = (int) Math.min((len - done) / frameSize, ready);
                fill(b, off + done, n);
                done += n * frameSize;
                if (done == len || !started) {
                    break;
                }
                long want = Math.min((len - done) / frameSize, bufferSize / frameSize);
                if (!waitFor(next + want)) {
                    break;
                }
            }
        }
        return done;
    }

    // Writes n frames from device frame 'next' on.
    private void fill(byte[] b, int off, int n) {
        int ch = format.getChannels();
        int bytes = frameSize / ch;
        float f = factor();
        int frames = source == null ? 0 : source.length / ch;
        for (int i = 0; i < n; i++, next++) {
            int base = source == null ? 0 : (int) (next % frames) * ch;
            for (int c = 0; c < ch; c++) {
                put(b, off + (i * ch + c) * bytes, source == null ? 0 : source[base + c], f);
            }
        }
    }

    // Returns once readers have taken what was captured when drain() was called, or when the
    // line stops, is flushed or closes.
    @Override
    public void drain() {
        synchronized (lock) {
            int flush = flushes;
            long target = position(System.nanoTime());
            while (open && started && flush == flushes) {
                advance(System.nanoTime());
                if (next >= target) {
                    break;
                }
                try {
                    lock.wait(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    @Override
    public void flush() {
        synchronized (lock) {
            if (open) {
                long now = System.nanoTime();
                advance(now);
                next = position(now);
                flushes++;
                lock.notifyAll();
            }
        }
    }

    // Frames captured since the line was opened.
    @Override
    public long getLongFramePosition() {
        synchronized (lock) {
            return open ? position(System.nanoTime()) : 0;
        }
    }
}
