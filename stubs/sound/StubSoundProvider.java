/*
 * Stand-in sound device for machines without a sound card; not a real audio driver.
 *
 * A javax.sound.sampled MixerProvider, found through META-INF/services when this folder's classes
 * are on the classpath. It offers one mixer, "Stub sound device", with:
 * - TargetDataLine (microphone): loops the PCM WAV file named by the system property
 *   quarivia.sound.in, converted to the opened format; silence without the property.
 * - SourceDataLine (speaker): writes what is played to the WAV file named by quarivia.sound.out
 *   (the 2nd, 3rd ... line open at the same time writes NAME-2.wav, NAME-3.wav ...); discarded
 *   without the property.
 * Both run in real time, as a device would: read() blocks until the audio has been "captured",
 * write() blocks while the line's buffer is full. PCM 8/16 bit, mono or stereo, any sample rate.
 * The properties are read when a line is opened. No Clip and no Port lines.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class StubSoundProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Stub sound device", "quarivia stubs",
            "Stand-in sound device: capture from a WAV file, playback to a WAV file", "1.0") {};
    private static final Device DEVICE = new Device();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) {
            return DEVICE;
        }
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }

    // The one mixer: hands out new capture and playback lines and keeps the open ones.
    static final class Device implements Mixer {
        static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44100f, 16, 2, true, false);
        final DataLine.Info sourceInfo = new DataLine.Info(SourceDataLine.class, formats(),
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
        final DataLine.Info targetInfo = new DataLine.Info(TargetDataLine.class, formats(),
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
        private final List<Line> sources = new ArrayList<>();
        private final List<Line> targets = new ArrayList<>();
        private final List<LineListener> listeners = new ArrayList<>();
        private boolean open;

        // Signed 16-bit (little- and big-endian) and 8-bit signed/unsigned PCM, mono and stereo,
        // at any sample rate.
        private static AudioFormat[] formats() {
            List<AudioFormat> list = new ArrayList<>();
            int any = AudioSystem.NOT_SPECIFIED;
            for (int ch = 1; ch <= 2; ch++) {
                list.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, any, 16, ch, 2 * ch, any, false));
                list.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, any, 16, ch, 2 * ch, any, true));
                list.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, any, 8, ch, ch, any, false));
                list.add(new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, any, 8, ch, ch, any, false));
            }
            return list.toArray(new AudioFormat[0]);
        }

        // The first fully specified format asked for that this device takes, else 44.1 kHz stereo.
        private AudioFormat defaultFormat(Line.Info info, DataLine.Info ours) {
            if (info instanceof DataLine.Info) {
                for (AudioFormat f : ((DataLine.Info) info).getFormats()) {
                    if (f.getSampleRate() > 0 && ours.isFormatSupported(f)) {
                        return f;
                    }
                }
            }
            return DEFAULT_FORMAT;
        }

        @Override
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] { sourceInfo };
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[] { targetInfo };
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return info.matches(sourceInfo) ? getSourceLineInfo() : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return info.matches(targetInfo) ? getTargetLineInfo() : new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info.matches(sourceInfo) || info.matches(targetInfo);
        }

        @Override
        public Line getLine(Line.Info info) {
            if (info.matches(sourceInfo)) {
                return new StubSoundPlayback(this, sourceInfo, defaultFormat(info, sourceInfo));
            }
            if (info.matches(targetInfo)) {
                return new StubSoundCapture(this, targetInfo, defaultFormat(info, targetInfo));
            }
            throw new IllegalArgumentException("Line not supported: " + info);
        }

        /**
         * Any number of lines of a supported kind may be open at once; a real device may report a
         * fixed limit here instead.
         */
        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        @Override
        public synchronized Line[] getSourceLines() {
            return sources.toArray(new Line[0]);
        }

        @Override
        public synchronized Line[] getTargetLines() {
            return targets.toArray(new Line[0]);
        }

        // Called by the lines as they open and close.
        synchronized void opened(Line line) {
            (line instanceof SourceDataLine ? sources : targets).add(line);
        }

        synchronized void closed(Line line) {
            sources.remove(line);
            targets.remove(line);
        }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("Synchronization not supported");
        }

        @Override
        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("Synchronization not supported");
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        /**
         * Opening always succeeds here, whereas Mixer.open may throw LineUnavailableException when
         * a real device cannot be opened.
         */
        @Override
        public void open() {
            boolean was;
            synchronized (this) {
                was = open;
                open = true;
            }
            if (!was) {
                send(LineEvent.Type.OPEN);
            }
        }

        // Closing the mixer closes its lines.
        @Override
        public void close() {
            Line[] lines;
            boolean was;
            synchronized (this) {
                List<Line> all = new ArrayList<>(sources);
                all.addAll(targets);
                lines = all.toArray(new Line[0]);
                was = open;
                open = false;
            }
            for (Line l : lines) {
                l.close();
            }
            if (was) {
                send(LineEvent.Type.CLOSE);
            }
        }

        @Override
        public synchronized boolean isOpen() {
            return open || !sources.isEmpty() || !targets.isEmpty();
        }

        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("Unsupported control type: " + control);
        }

        @Override
        public synchronized void addLineListener(LineListener listener) {
            listeners.add(listener);
        }

        @Override
        public synchronized void removeLineListener(LineListener listener) {
            listeners.remove(listener);
        }

        private void send(LineEvent.Type type) {
            LineListener[] ls;
            synchronized (this) {
                ls = listeners.toArray(new LineListener[0]);
            }
            for (LineListener l : ls) {
                l.update(new LineEvent(this, type, AudioSystem.NOT_SPECIFIED));
            }
        }
    }
}
