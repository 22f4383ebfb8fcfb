/*
 * Stand-in for the NAT-check server that NatCheck asks (the vendor's, which cannot be had); not a
 * STUN (RFC 5389) server.
 *
 * A UDP server: each datagram "GG2" is answered with the address the request came from, in the
 * text NatCheck reads: "your address is IP:PORT;k2=". Other datagrams are ignored.
 *
 *   java stubs/NatResponder.java [BINDADDRESS:]PORT [REPORTED]
 *
 * BINDADDRESS defaults to all interfaces. On one machine every sender is a loopback or LAN
 * address, which NatCheck does not take as public; REPORTED plays the NAT in front of the phone:
 * an IP reported instead of the sender's (the sender's port is kept), or IP:PORT (both replaced,
 * a NAT that gives another port). One line "listening on ADDRESS:PORT" goes to standard output
 * once the socket is bound, then a line for each answer.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class NatResponder {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/NatResponder.java [BINDADDRESS:]PORT [REPORTED_IP[:PORT]]");
            System.exit(2);
        }
        String bind = args[0];
        int colon = bind.lastIndexOf(':');
        InetSocketAddress local = colon > 0
                ? new InetSocketAddress(InetAddress.getByName(bind.substring(0, colon)), Integer.parseInt(bind.substring(colon + 1)))
                : new InetSocketAddress(Integer.parseInt(bind));
        String reportedIp = "";
        int reportedPort = 0;
        if (args.length > 1) {
            String r = args[1];
            int c = r.lastIndexOf(':');
            if (c > 0 && r.indexOf(':') == c) {
                reportedIp = r.substring(0, c);
                reportedPort = Integer.parseInt(r.substring(c + 1));
            } else {
                reportedIp = r;
            }
        }
        try (DatagramSocket socket = new DatagramSocket(local)) {
            System.out.println("listening on " + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort());
            System.out.flush();
            byte[] buf = new byte[1500];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String request = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                if (!request.equals("GG2")) {
                    continue;
                }
                String ip = reportedIp.length() > 0 ? reportedIp : p.getAddress().getHostAddress();
                int port = reportedPort > 0 ? reportedPort : p.getPort();
                byte[] answer = ("your address is " + ip + ":" + port + ";k2=").getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                System.out.println("answered " + p.getAddress().getHostAddress() + ":" + p.getPort() + " as " + ip + ":" + port);
                System.out.flush();
            }
        }
    }
}
