/*
 * PushGateway: a stand-in for the push gateway (fcmgateway) that quarivia phones register with,
 * since the real one cannot be had. It is a plain HTTP server on 127.0.0.1:<port> that records
 * what phones register: each POST (any path) is one registration, its form-encoded body decoded
 * into one line "clientid=... packagename=... user=... address=... mode=..." appended to <logfile>,
 * and answered "OK". It sends no push messages. Run: java stubs/PushGateway.java <port> <logfile>
 */
import com.sun.net.httpserver.HttpServer;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class PushGateway {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String log = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", x -> {
            int code = 405;
            String answer = "POST only\n";
            if (x.getRequestMethod().equals("POST")) {
                String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                StringBuilder line = new StringBuilder();
                for (String kv : body.split("&")) {
                    if (kv.isEmpty()) {
                        continue;
                    }
                    int i = kv.indexOf('=');
                    String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
                    String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
                    line.append(line.length() > 0 ? " " : "").append(k).append('=').append(v.replaceAll("\\s", "_"));
                }
                synchronized (PushGateway.class) {
                    try (Writer w = new FileWriter(log, StandardCharsets.UTF_8, true)) {
                        w.write(x.getRequestURI().getPath() + " " + line + "\n");
                    }
                }
                code = 200;
                answer = "OK\n";
            }
            byte[] b = answer.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(code, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        System.out.println("PushGateway listening on 127.0.0.1:" + port + ", logging to " + log);
    }
}
