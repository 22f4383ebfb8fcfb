package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The media side of a sipp peer, for tests that must see what the phone sends: sipp answers the
 * SIP with an SDP that points the phone's RTP here (the scenarios take the port from the number
 * dialled), and this socket on 127.0.0.1 keeps every packet that arrives (arrival time, payload
 * type, marker, timestamp, payload). On request it also sends a PCMU tone back to where the
 * phone's RTP comes from (symmetric RTP), one 20 ms packet every 20 ms.
 */
final class RtpPeer implements AutoCloseable {
    /** One RTP packet received. */
    static final class Packet {
        final long at;
        final int pt;
        final boolean marker;
        final long ts;
        final byte[] payload;
        /** The header extension (profile, length, data), null when the X bit is not set. */
        byte[] ext;

        Packet(long at, int pt, boolean marker, long ts, byte[] payload) {
            this.at = at;
            this.pt = pt;
            this.marker = marker;
            this.ts = ts;
            this.payload = payload;
        }
    }

    final int port;
    private final DatagramSocket socket;
    private final List<Packet> packets = new ArrayList<Packet>();
    private volatile SocketAddress phone;
    private volatile boolean open = true;
    private volatile int toneHz;
    /** A header extension (profile, length, data) the tone packets carry, null for none. */
    volatile byte[] sendExt;
    private final Thread receiver;
    private Thread sender;

    RtpPeer() throws Exception {
        port = SippPeer.freeMediaPort();
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        receiver = new Thread(this::receive, "rtp peer " + port);
        receiver.setDaemon(true);
        receiver.start();
    }

    private void receive() {
        // One buffer serves every datagram, so ext and payload are copied out before the next
        // receive overwrites it.
        byte[] buf = new byte[2048];
        while (open) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (Exception e) {
                return;
            }
            int len = p.getLength();
            // Drops datagrams shorter than the fixed 12-byte RTP header and any whose top two bits
            // are not 10 (RTP version 2).
            if (len < 12 || (buf[0] & 0xC0) != 0x80) {
                continue;
            }
            // The low four bits count the CSRCs, 4 bytes each, so 0x82 puts the next byte at 12 +
            // 8 = 20.
            int off = 12 + 4 * (buf[0] & 0x0F);
            byte[] ext = null;
            if ((buf[0] & 0x10) != 0 && off + 4 <= len) {
                // The length field counts 32-bit words after the 4-byte profile and length, so 1
                // means 8 bytes in all; the end is clipped to len so a short packet cannot read
                // past what arrived.
                int end = Math.min(len, off + 4 + 4 * (((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF)));
                ext = java.util.Arrays.copyOfRange(buf, off, end);
                off = end;
            }
            // Only the top byte needs a long shift (0xFFL) to keep the timestamp unsigned, 0 to
            // 2^32 - 1; the other shifts stay below the int sign bit.
            long ts = ((buf[4] & 0xFFL) << 24) | ((buf[5] & 0xFF) << 16) | ((buf[6] & 0xFF) << 8) | (buf[7] & 0xFF);
            // When the CSRCs or extension claim more than arrived, off can exceed len; the payload
            // is then empty.
            byte[] payload = java.util.Arrays.copyOfRange(buf, Math.min(off, len), len);
            // The latest sender becomes where the tone goes, which makes the RTP symmetric.
            phone = p.getSocketAddress();
            synchronized (packets) {
                Packet k = new Packet(System.currentTimeMillis(), buf[1] & 0x7F, (buf[1] & 0x80) != 0, ts, payload);
                k.ext = ext;
                packets.add(k);
            }
        }
    }

    /** From now on sends a PCMU sine of hz at amplitude 8000 (of 32767) to the phone, once its RTP came. */
    void sendTone(int hz) {
        toneHz = hz;
        // Only one sender thread ever runs; later calls only change the frequency it reads on the
        // next packet.
        if (sender != null) {
            return;
        }
        sender = new Thread(() -> {
            int seq = 0;
            long ts = 0;
            long n = 0;
            long next = System.nanoTime();
            while (open) {
                SocketAddress to = phone;
                // sendExt is read again for each packet, so a change applies from the next one.
                byte[] ext = sendExt == null ? new byte[0] : sendExt;
                byte[] pkt = new byte[12 + ext.length + 160];
                if (to != null) {
                    // 0x80 is version 2; 0x90 also sets the X bit for the extension.
                    pkt[0] = (byte) (ext.length > 0 ? 0x90 : 0x80);
                    System.arraycopy(ext, 0, pkt, 12, ext.length);
                    // The marker is set whenever seq is 0, which is the first packet.
                    pkt[1] = (byte) (seq == 0 ? 0x80 : 0);
                    pkt[2] = (byte) (seq >> 8);
                    pkt[3] = (byte) seq;
                    put32(pkt, 4, (int) ts);
                    put32(pkt, 8, 0x51A7E);
                    // n counts samples across packets so the sine continues without a phase jump;
                    // 160 samples are 20 ms at 8000 Hz.
                    for (int i = 0; i < 160; i++, n++) {
                        pkt[12 + ext.length + i] = linearToUlaw((int) Math.round(8000 * Math.sin(2 * Math.PI * toneHz * n / 8000.0)));
                    }
                    try {
                        socket.send(new DatagramPacket(pkt, pkt.length, to));
                    } catch (Exception e) {
                        return;
                    }
                    seq = (seq + 1) & 0xFFFF;
                    ts += 160;
                }
                // The schedule advances from the previous deadline, not from now, so delays do not
                // add up; a late packet leaves wait at or below 0 and the next one goes at once.
                // It also ticks while no phone is known.
                next += 20_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "rtp peer tone " + port);
        sender.setDaemon(true);
        sender.start();
    }

    /** Sends the tone as sendTone does, to this address from the start (for a phone that sends no RTP). */
    void sendTone(int hz, SocketAddress to) {
        phone = to;
        sendTone(hz);
    }

    /** The packets received from time from (ms) on. */
    List<Packet> since(long from) {
        return between(from, Long.MAX_VALUE);
    }

    /** The packets received from time from (ms) until before time to. */
    List<Packet> between(long from, long to) {
        List<Packet> l = new ArrayList<Packet>();
        synchronized (packets) {
            for (Packet p : packets) {
                if (p.at >= from && p.at < to) {
                    l.add(p);
                }
            }
        }
        return l;
    }

    /** How many packets of payload type pt came from time from until before time to. */
    int count(int pt, long from, long to) {
        int n = 0;
        for (Packet p : between(from, to)) {
            n += p.pt == pt ? 1 : 0;
        }
        return n;
    }

    /**
     * The amplitude (of 32767) of hz in the PCMU audio (payload type 0) that arrived from time
     * from until before time to: the packets' samples in order, through Goertzel.
     */
    double level(int hz, long from, long to) {
        List<Double> s = new ArrayList<Double>();
        for (Packet p : between(from, to)) {
            if (p.pt == 0) {
                for (byte b : p.payload) {
                    s.add((double) ulawToLinear(b));
                }
            }
        }
        double[] x = new double[s.size()];
        for (int i = 0; i < x.length; i++) {
            x[i] = s.get(i);
        }
        return amplitude(x, 8000, hz);
    }

    /**
     * The RFC 4733 events of payload type pt since time from, one text each in order of their
     * timestamps: the digit (event 0-9 as itself, 10 "*", 11 "#"), then "!" when one of its
     * packets had the end bit, and "^" when its first packet had the marker bit.
     */
    List<String> events(int pt, long from) {
        List<String> l = new ArrayList<String>();
        long ts = -1;
        for (Packet p : since(from)) {
            if (p.pt != pt || p.payload.length < 4) {
                continue;
            }
            int e = p.payload[0] & 0xFF;
            boolean end = (p.payload[1] & 0x80) != 0;
            // A new timestamp starts a new event; repeated packets of one event, the end packets
            // included, share its timestamp.
            if (p.ts != ts) {
                ts = p.ts;
                l.add((e <= 9 ? String.valueOf(e) : e == 10 ? "*" : e == 11 ? "#" : "?" + e) + (p.marker ? "^" : ""));
            }
            // Adds "!" once, however many end packets arrive.
            if (end && !l.get(l.size() - 1).contains("!")) {
                l.set(l.size() - 1, l.get(l.size() - 1) + "!");
            }
        }
        return l;
    }

    @Override
    public void close() {
        // Closing the socket makes the blocked receive throw, which ends the receiver thread.
        open = false;
        socket.close();
    }

    /** The amplitude of a sine of hz in x (sampled at rate): 2 sqrt(Goertzel power) / n. */
    static double amplitude(double[] x, int rate, double hz) {
        if (x.length == 0) {
            return 0;
        }
        // A sine of amplitude A over n samples, at the probed frequency, gives a power near (A n /
        // 2)^2, so 2 sqrt(power) / n is about A. max(0, ...) keeps a slightly negative rounding
        // result out of sqrt.
        return 2 * Math.sqrt(Math.max(0, CallTest.goertzel(x, rate, hz))) / x.length;
    }

    static void put32(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (24 - 8 * i));
        }
    }

    /** G.711 mu-law (ITU-T G.711, as in the common reference implementation). */
    static byte linearToUlaw(int pcm) {
        int sign = pcm < 0 ? 0x80 : 0;
        // Clips to 32635 and adds the bias 0x84 (132) before the segment search.
        int v = Math.min(Math.abs(pcm), 32635) + 0x84;
        int exp = 7;
        // exp ends at the position of the highest set bit among bits 14 to 8, minus 7; it is 0
        // when none of them is set.
        for (int mask = 0x4000; (v & mask) == 0 && exp > 0; mask >>= 1) {
            exp--;
        }
        int mant = (v >> (exp + 3)) & 0x0F;
        // The code word is sent inverted, as G.711 mu-law defines.
        return (byte) ~(sign | (exp << 4) | mant);
    }

    static int ulawToLinear(byte b) {
        int u = ~b & 0xFF;
        // Undoes the encoding: mantissa and bias shifted by the segment, then the bias taken off
        // again.
        int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }
}
