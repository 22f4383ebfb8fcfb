/*
 * Part of the stand-in sound device (see StubSoundProvider): reads a PCM WAV file (8 or 16 bit)
 * and converts it to the channels and rate of a line; makes the header of a 16-bit PCM WAV file.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class StubSoundWav {
    final int rate;
    final int channels;
    final short[] samples;   // interleaved

    private StubSoundWav(int rate, int channels, short[] samples) {
        this.rate = rate;
        this.channels = channels;
        this.samples = samples;
    }

    static StubSoundWav read(File file) throws IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        if (b.length < 12 || !tag(b, 0).equals("RIFF") || !tag(b, 8).equals("WAVE")) {
            throw new IOException("not a WAV file");
        }
        int type = 0, channels = 0, rate = 0, bits = 0, data = -1, dataLen = 0;
        int pos = 12;
        while (pos + 8 <= b.length) {
            String id = tag(b, pos);
            long size = bb.getInt(pos + 4) & 0xffffffffL;
            int body = pos + 8;
            if (id.equals("fmt ") && body + 16 <= b.length) {
                type = bb.getShort(body) & 0xffff;
                channels = bb.getShort(body + 2);
                rate = bb.getInt(body + 4);
                bits = bb.getShort(body + 14);
                if (type == 0xFFFE && size >= 26 && body + 26 <= b.length) {
                    type = bb.getShort(body + 24) & 0xffff;  // WAVE_FORMAT_EXTENSIBLE: sub-format
                }
            } else if (id.equals("data")) {
                // A streamed file may give 0 or 0xFFFFFFFF: take the rest of the file.
                data = body;
                dataLen = (int) (size == 0 || body + size > b.length ? b.length - body : size);
                break;
            }
            pos = (int) Math.min(b.length, body + size + (size & 1));  // chunks are word aligned
        }
        if (type != 1 || (bits != 16 && bits != 8) || channels < 1 || rate < 1 || data < 0) {
            throw new IOException("not a PCM 8/16-bit WAV file (format " + type + ", " + bits + " bits)");
        }
        short[] s = new short[dataLen / (bits / 8) / channels * channels];
        for (int i = 0; i < s.length; i++) {
            s[i] = bits == 16 ? bb.getShort(data + 2 * i) : (short) (((b[data + i] & 0xff) - 128) << 8);
        }
        return new StubSoundWav(rate, channels, s);
    }

    private static String tag(byte[] b, int p) {
        return new String(b, p, 4, StandardCharsets.ISO_8859_1);
    }

    // The samples as outChannels channels at outRate, interleaved, resampled linearly as a loop
    // (the last frame leads into the first).
    short[] convert(int outChannels, float outRate) {
        int n = samples.length / channels;
        if (n == 0) {
            return new short[0];
        }
        long m = Math.max(1, Math.round(n * (double) outRate / rate));
        if (m * outChannels > Integer.MAX_VALUE - 8) {
            throw new IllegalArgumentException("WAV file too long");
        }
        short[] out = new short[(int) m * outChannels];
        for (int i = 0; i < m; i++) {
            double p = i * (double) n / m;
            int k = (int) p;
            double frac = p - k;
            for (int c = 0; c < outChannels; c++) {
                double s0 = frame(k, c, outChannels);
                double s1 = frame((k + 1) % n, c, outChannels);
                out[i * outChannels + c] = (short) Math.round(s0 + (s1 - s0) * frac);
            }
        }
        return out;
    }

    // Channel c of frame k for a line of outChannels: mono takes the mean, stereo from mono repeats.
    private double frame(int k, int c, int outChannels) {
        if (outChannels == channels) {
            return samples[k * channels + c];
        }
        if (outChannels == 1) {
            double sum = 0;
            for (int j = 0; j < channels; j++) {
                sum += samples[k * channels + j];
            }
            return sum / channels;
        }
        return samples[k * channels + Math.min(c, channels - 1)];
    }

    // The 44-byte header of a 16-bit PCM WAV file with dataBytes of samples.
    static byte[] header(int rate, int channels, long dataBytes) {
        int size = (int) Math.min(dataBytes, 0xFFFFFFFFL - 36);
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(36 + size);
        h.put("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1)).putInt(16);
        h.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2);
        h.putShort((short) (channels * 2)).putShort((short) 16);
        h.put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(size);
        return h.array();
    }
}
