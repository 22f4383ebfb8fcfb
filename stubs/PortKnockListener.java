/*
 * Stand-in for the port-knock listener on the server's host (the vendor's, which cannot be had);
 * not a firewall.
 *
 * A UDP server: each datagram is a knock. It is recorded as a line on standard output,
 * "knock from IP:PORT: TEXT", and answered with "OPEN IP:PORT", the address the way is opened
 * for (this stand-in opens nothing; it only keeps the list of knocked addresses in its output).
 *
 *   java stubs/PortKnockListener.java [BINDADDRESS:]PORT
 *
 * The phone knocks on port 59998. One line "listening on ADDRESS:PORT" goes to standard output
 * once the socket is bound.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PortKnockListener {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/PortKnockListener.java [BINDADDRESS:]PORT");
            System.exit(2);
        }
        String bind = args[0];
        int colon = bind.lastIndexOf(':');
        InetSocketAddress local = colon > 0
                ? new InetSocketAddress(InetAddress.getByName(bind.substring(0, colon)), Integer.parseInt(bind.substring(colon + 1)))
                : new InetSocketAddress(Integer.parseInt(bind));
        try (DatagramSocket socket = new DatagramSocket(local)) {
            System.out.println("listening on " + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort());
            System.out.flush();
            byte[] buf = new byte[1500];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String from = p.getAddress().getHostAddress() + ":" + p.getPort();
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).replace('\r', ' ').replace('\n', ' ');
                System.out.println("knock from " + from + ": " + text);
                System.out.flush();
                byte[] answer = ("OPEN " + from).getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            }
        }
    }
}
