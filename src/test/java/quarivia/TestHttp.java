package quarivia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small HTTP server on 127.0.0.1 for the tests (com.sun.net.httpserver): it keeps every request
 * (a multipart/form-data upload with its "file" part taken apart), answers GET with the bodies
 * given to answer() or the files uploaded before (folder path + "/" + the part's filename), POST
 * to /echo with its body, and other POSTs with "ok". status() makes a path prefix answer an
 * error code instead.
 */
final class TestHttp implements AutoCloseable {
    /** One request as it came. */
    static final class Request {
        String method = "", path = "", query = "";
        Map<String, String> headers = new ConcurrentHashMap<String, String>();
        byte[] body = new byte[0];
        /** The filename and bytes of the "file" part of a multipart upload; null when none. */
        String fileName = null;
        byte[] file = null;

        String header(String name) {
            String v = headers.get(name.toLowerCase());
            return v == null ? "" : v;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    final HttpServer server;
    final List<Request> requests = new ArrayList<Request>();
    final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    final Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();

    TestHttp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    void answer(String path, String body) {
        files.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Requests to paths starting with prefix are answered with code (and no upload is kept). */
    void status(String prefix, int code) {
        statuses.put(prefix, code);
    }

    /** The requests so far whose path starts with prefix. */
    List<Request> requests(String prefix) {
        List<Request> l = new ArrayList<Request>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.startsWith(prefix)) {
                    l.add(r);
                }
            }
        }
        return l;
    }

    private void handle(HttpExchange x) {
        try {
            Request r = new Request();
            r.method = x.getRequestMethod();
            r.path = x.getRequestURI().getPath();
            r.query = x.getRequestURI().getRawQuery() == null ? "" : x.getRequestURI().getRawQuery();
            for (Map.Entry<String, List<String>> e : x.getRequestHeaders().entrySet()) {
                // Names are stored in lower case with only their first value; header() lowercases
                // its argument to match.
                r.headers.put(e.getKey().toLowerCase(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
            }
            try (InputStream in = x.getRequestBody()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    b.write(buf, 0, n);
                }
                r.body = b.toByteArray();
            }
            String type = r.header("content-type");
            if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
                // The boundary is everything after "boundary=", trimmed.
                multipart(r, type.substring(type.indexOf("boundary=") + 9).trim());
            }
            // Handlers run on a cached thread pool, so the list is guarded by its own lock, as
            // requests(prefix) expects.
            synchronized (requests) {
                requests.add(r);
            }
            int code = 200;
            // When several prefixes match, the one met last wins, and a ConcurrentHashMap has no
            // defined order.
            for (Map.Entry<String, Integer> e : statuses.entrySet()) {
                if (r.path.startsWith(e.getKey())) {
                    code = e.getValue();
                }
            }
            byte[] answer;
            // Codes of 400 and up short-circuit everything below, so no upload is stored; a code
            // under 400 is still sent, with the normal answer.
            if (code >= 400) {
                answer = ("error " + code).getBytes(StandardCharsets.UTF_8);
            } else if (r.method.equals("GET")) {
                answer = files.get(r.path);
                if (answer == null) {
                    code = 404;
                    answer = "not found".getBytes(StandardCharsets.UTF_8);
                }
            } else if (r.path.equals("/echo")) {
                answer = r.body;
            } else {
                if (r.file != null) {
                    // Trailing slashes are dropped: a POST to /up/ with file a.txt is served by a
                    // later GET of /up/a.txt.
                    files.put(r.path.replaceAll("/+$", "") + "/" + r.fileName, r.file);
                }
                answer = "ok".getBytes(StandardCharsets.UTF_8);
            }
            // -1 announces no body; 0 would mean a chunked response.
            x.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(answer);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            x.close();
        }
    }

    /** Takes the "file" part of a multipart/form-data body. */
    private static void multipart(Request r, String boundary) {
        byte[] b = r.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            // Skips the CRLF after the delimiter line.
            int headStart = pos + delim.length + 2;
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            // A part ends at CRLF followed by the next delimiter; that CRLF belongs to the
            // delimiter, not to the data.
            int next = indexOf(b, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd < 0 ? headStart : headEnd);
            if (headEnd < 0 || next < 0) {
                return;
            }
            String head = new String(b, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            if (head.contains("name=\"file\"")) {
                int f = head.indexOf("filename=\"");
                // A part without a filename attribute gives an empty name.
                r.fileName = f < 0 ? "" : head.substring(f + 10, head.indexOf('"', f + 10));
                r.file = java.util.Arrays.copyOfRange(b, headEnd + 4, next);
                return;
            }
            // next + 2 points at the next "--" delimiter; the closing delimiter has no blank line
            // after it, so the loop ends there.
            pos = next + 2;
        }
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i + what.length <= b.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
