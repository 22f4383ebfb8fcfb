/*
 * Part of the stand-in sound device (see StubSoundProvider): the speaker. Plays, in real time,
 * what is written into the WAV file named by the system property quarivia.sound.out (16-bit PCM
 * in the line's channels and rate); the 2nd, 3rd ... line open at once writes NAME-2.wav,
 * NAME-3.wav ... Without the property the audio is discarded, still in real time. The file is
 * written as the audio plays; its header is updated every 200 ms, on drain, flush and close.
 * Data still queued when the line closes is lost, as on a real device: drain() first.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class StubSoundPlayback extends StubSoundLine implements SourceDataLine {
    private static final Set<String> FILES = new HashSet<>();  // output files of open lines
    private byte[] ring;          // queued data in the line's format, bufferSize bytes
    private int head;             // ring index of the next byte to play
    private long written;         // frames written since open
    private long played;          // frames played since open
    private String path;          // output file, null: discard
    private RandomAccessFile out;
    private long dataBytes;       // bytes in the file's data chunk
    private long headerBytes;     // data size the header says
    private long headerAt;        // System.nanoTime() of the last header update
    private Thread pump;

    StubSoundPlayback(StubSoundProvider.Device mixer, DataLine.Info info, AudioFormat format) {
        super(mixer, info, format);
    }

    @Override
    void implOpen() throws LineUnavailableException {
        ring = new byte[bufferSize];
        head = 0;
        written = played = dataBytes = headerBytes = 0;
        String name = System.getProperty("quarivia.sound.out", "");
        if (name.isEmpty()) {
            return;
        }
        path = claim(name);
        try {
            out = new RandomAccessFile(path, "rw");
            out.setLength(0);
            out.write(StubSoundWav.header(Math.round(rate), format.getChannels(), 0));
        } catch (IOException e) {
            implClose();
            throw new LineUnavailableException("quarivia.sound.out " + path + ": " + e);
        }
        headerAt = System.nanoTime();
        // Plays queued audio into the file even when nobody calls the line.
        pump = new Thread(this::pump, "stub sound out " + path);
        pump.setDaemon(true);
        pump.start();
    }

    @Override
    void implClose() {
        pump = null;
        if (out != null) {
            updateHeader();
            try {
                out.close();
            } catch (IOException e) {
                System.err.println("Stub sound device: " + path + ": " + e);
            }
            out = null;
        }
        if (path != null) {
            synchronized (FILES) {
                FILES.remove(path);
            }
            path = null;
        }
        ring = null;
    }

    // The first of NAME, NAME-2, NAME-3 ... that no open line writes.
    private static String claim(String name) {
        int dot = name.lastIndexOf('.');
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar));
        synchronized (FILES) {
            for (int i = 1; ; i++) {
                String p = i == 1 ? name
                        : dot > sep ? name.substring(0, dot) + "-" + i + name.substring(dot) : name + "-" + i;
                if (FILES.add(p)) {
                    return p;
                }
            }
        }
    }

    private void pump() {
        Thread me = Thread.currentThread();
        synchronized (lock) {
            while (open && pump == me) {
                advance(System.nanoTime());
                if (System.nanoTime() - headerAt > 200_000_000L) {
                    updateHeader();
                }
                try {
                    lock.wait(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // Plays what the device clock has reached; when the queue runs empty the clock waits for data.
    @Override
    void advance(long now) {
        long pos = position(now);
        if (pos >= written) {
            pos = written;
            if (started) {
                f0 = written;
                t0 = now;
            }
        }
        play(pos - played);
    }

    // Takes n frames off the queue into the file, with the gain applied.
    private void play(long frames) {
        if (frames <= 0) {
            return;
        }
        int n = (int) frames * frameSize;
        if (out != null) {
            int bytes = frameSize / format.getChannels();
            byte[] pcm = new byte[n / bytes * 2];
            float f = factor();
            for (int i = 0; i < pcm.length; i += 2) {
                int s = get(ring, (head + i / 2 * bytes) % ring.length);
                if (f != 1f) {
                    s = Math.max(-32768, Math.min(32767, Math.round(s * f)));
                }
                pcm[i] = (byte) s;
                pcm[i + 1] = (byte) (s >> 8);
            }
            try {
                out.seek(44 + dataBytes);
                out.write(pcm);
                dataBytes += pcm.length;
            } catch (IOException e) {
                System.err.println("Stub sound device: " + path + ": " + e);
                out = null;
            }
        }
        head = (head + n) % ring.length;
        played += frames;
    }

    private void updateHeader() {
        headerAt = System.nanoTime();
        if (out == null || headerBytes == dataBytes) {
            return;
        }
        try {
            out.seek(0);
            out.write(StubSoundWav.header(Math.round(rate), format.getChannels(), dataBytes));
            headerBytes = dataBytes;
        } catch (IOException e) {
            System.err.println("Stub sound device: " + path + ": " + e);
            out = null;
        }
    }

    @Override
    boolean hasData() {
        return written > played;
    }

    @Override
    public int available() {
        synchronized (lock) {
            if (!open) {
                return 0;
            }
            advance(System.nanoTime());
            return bufferSize - (int) (written - played) * frameSize;
        }
    }

    // Queues the data; blocks while the buffer is full, unless the line is stopped, flushed or
    // closed.
    @Override
    public int write(byte[] b, int off, int len) {
        checkRequest(b, off, len);
        int done = 0;
        boolean start = false;
        synchronized (lock) {
            int flush = flushes;
            int frames = bufferSize / frameSize;
            while (open && flush == flushes && done < len) {
                advance(System.nanoTime());
                int queued = (int) (written - played) * frameSize;
                int n = Math.min(len - done, bufferSize - queued);
                int tail = (head + queued) % ring.length;
                int first = Math.min(n, ring.length - tail);
                System.arraycopy(b, off + done, ring, tail, first);
                System.arraycopy(b, off + done + first, ring, 0, n - first);
                written += n / frameSize;
                done += n;
                start |= runningNow();
                if (done == len || !started) {
                    break;
                }
                // Wait until there is room for the rest (at most a buffer full).
                long want = Math.min((len - done) / frameSize, frames);
                if (!waitFor(written - frames + want)) {
                    break;
                }
            }
        }
        if (start) {
            send(LineEvent.Type.START);
        }
        return done;
    }

    // Blocks until the queued data has played. Like the JDK's lines, returns at once on a line
    // that is not started.
    @Override
    public void drain() {
        synchronized (lock) {
            int flush = flushes;
            while (open && started && flush == flushes) {
                advance(System.nanoTime());
                if (played >= written || !waitFor(written)) {
                    break;
                }
            }
            updateHeader();
        }
    }

    @Override
    public void flush() {
        synchronized (lock) {
            if (open) {
                advance(System.nanoTime());
                written = played;
                flushes++;
                updateHeader();
                lock.notifyAll();
            }
        }
    }

    // Frames played since the line was opened.
    @Override
    public long getLongFramePosition() {
        synchronized (lock) {
            if (!open) {
                return 0;
            }
            advance(System.nanoTime());
            return played;
        }
    }
}
