/*
 * Stand-in for the app's backend server, which can't be had. Written from the app's callers
 * (GenWebSocketAPI, CustomWebSocketClient, CollectionManager, SSAPI, JSTool): a WebSocket server
 * (Java-WebSocket) behind TLS on port 8888 and an HTTPS server on port 443 (the JDK's
 * HttpsServer) in front of the in-memory Backend.
 * - WebSocket: on open it sends {"method":"connected"}; each {method, id, params} text frame is
 *   answered with {id, result} or {id, error:{message}}, and pushes are {method, params}. When
 *   the handshake carries "ssCompression: gzip", everything is sent as gzip binary frames.
 * - HTTPS POST /api: multipart form, part "request" = the same JSON, file parts (profilePicture,
 *   backgroundPicture, overlayPicture, resource); the answer is the JSON a socket answer would be.
 * - HTTPS GET /cdn/js/scorePhraseGenerator_v1.js: the score-phrase script JSTool runs;
 *   GET /uploads/<name>: files sent to the server.
 * The code's host names stay: tests map them to 127.0.0.1 with -Djdk.net.hosts.file and trust
 * the certificate of src/test/resources/standin/server-keystore.p12 through its truststore.p12.
 */
package com.velnemex.standin.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class StandInServer {

    public static final int WS_PORT = 8888;
    public static final int HTTPS_PORT = 443;
    public static final String SCRIPT_PATH = "/cdn/js/scorePhraseGenerator_v1.js";
    /** The server's key; its certificate is in truststore.p12 beside it. */
    public static final String KEYSTORE = "src/test/resources/standin/server-keystore.p12";
    public static final String KEYSTORE_PASSWORD = "changeit";
    /** Set (JVM-wide, so across class loaders) while a server runs in this JVM. */
    static final String RUNNING_PROPERTY = "standin.server.running";

    /**
     * The score-phrase script. Strings are built with join so the app gets java.lang.String
     * values back from Rhino.
     */
    static final String SCRIPT = String.join("\n",
            "function test() { return 1.0; }",
            "function cat() { return Array.prototype.slice.call(arguments).join(''); }",
            "function nameOf(t) { return t ? (t.minTeamName || t.teamName || '') : ''; }",
            "function generateScoreText(obj) {",
            "  var s = obj.lastScore || {};",
            "  var seg = s.gameSegment || {};",
            "  var segName = seg.longDisplay || seg.shortDisplay || '';",
            "  var isFinal = s.gameSegmentId == 19999;",
            "  var home = obj.homeTeam || {}, away = obj.awayTeam || {};",
            "  var hs = s.homeTeamScore || 0, as = s.awayTeamScore || 0;",
            "  var when = isFinal ? ' (Final)' : (segName ? cat(' (', segName, ')') : '');",
            "  var phrases = [];",
            "  phrases.push({name: 'score', text: cat(nameOf(away), ' ', as, ', ', nameOf(home), ' ', hs, when)});",
            "  if (hs == as) {",
            "    phrases.push({name: 'tied', text: cat(nameOf(home), ' and ', nameOf(away), isFinal ? ' finish tied ' : ' are tied ', hs, '-', as, isFinal ? '' : when)});",
            "  } else {",
            "    var lead = hs > as ? home : away, trail = hs > as ? away : home;",
            "    var ls = Math.max(hs, as), ts = Math.min(hs, as);",
            "    phrases.push({name: 'leader', text: cat(nameOf(lead), isFinal ? ' beat ' : ' lead ', nameOf(trail), ' ', ls, '-', ts, isFinal ? '' : when)});",
            "    if (lead.mascot1 && trail.mascot1) {",
            "      phrases.push({name: 'mascots', text: cat('The ', lead.mascot1, isFinal ? ' top the ' : ' are ahead of the ', trail.mascot1, ', ', ls, '-', ts)});",
            "    }",
            "  }",
            "  return {phrases: phrases};",
            "}");

    /**
     * The one setting: -Dstandin.requiresVerificationLevelToPost=1 makes the server ask every user
     * who signs in to verify a phone number before posting (0, the default, asks for nothing). Read
     * as each session starts, so a test may set it for its own sign-in and clear it after.
     */
    static int requiresVerificationLevelToPost() {
        return Integer.getInteger("standin.requiresVerificationLevelToPost", 0);
    }

    private static final ObjectMapper mapper = new ObjectMapper();
    private static StandInServer running;

    final Backend backend = new Backend("https://androidapiv2.example");
    private final Map<WebSocket, Backend.Session> sockets = new ConcurrentHashMap<>();
    private Socket socketServer;
    private HttpsServer httpsServer;
    private SSLServerSocket tlsRelay;

    /**
     * The address the app's host name has here (the hosts file given with -Djdk.net.hosts.file), so
     * that test runs side by side can each use a loopback address of their own; null (all addresses)
     * where the name is unknown.
     */
    static java.net.InetAddress bindAddress() {
        try {
            return java.net.InetAddress.getByName("androidapiv2.example");
        } catch (java.net.UnknownHostException e) {
            return null;
        }
    }

    /** Starts the servers on WS_PORT and HTTPS_PORT with fresh seeded data; does nothing if one runs in this JVM. */
    public static void start() throws Exception {
        synchronized (System.getProperties()) {
            if (System.getProperty(RUNNING_PROPERTY) != null) return;
            StandInServer server = new StandInServer();
            server.open(WS_PORT, HTTPS_PORT);
            running = server;
            System.setProperty(RUNNING_PROPERTY, "true");
        }
    }

    /** The running server's data (null when none runs); read it under its lock. */
    static Backend backend() {
        return running == null ? null : running.backend;
    }

    public static void stop() throws Exception {
        synchronized (System.getProperties()) {
            if (running == null) return;
            running.close();
            running = null;
            System.clearProperty(RUNNING_PROPERTY);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server: wss on " + WS_PORT + ", https on " + HTTPS_PORT + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    void open(int wsPort, int httpsPort) throws Exception {
        // the WebSocket server listens on a free port of its own; wsPort takes TLS and relays to it
        socketServer = new Socket(new InetSocketAddress(bindAddress(), 0));
        socketServer.start();
        if (!socketServer.started.await(10, TimeUnit.SECONDS) || socketServer.failure != null) {
            throw new IOException("WebSocket server did not start", socketServer.failure);
        }
        tlsRelay = (SSLServerSocket) sslContext().getServerSocketFactory().createServerSocket(wsPort, 50, bindAddress());
        Thread relay = new Thread(() -> relay(tlsRelay, socketServer.getPort()), "stand-in wss");
        relay.setDaemon(true);
        relay.start();
        httpsServer = HttpsServer.create(new InetSocketAddress(bindAddress(), httpsPort), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        httpsServer.createContext("/", this::http);
        httpsServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in https");
            t.setDaemon(true);
            return t;
        }));
        httpsServer.start();
    }

    void close() throws Exception {
        tlsRelay.close();
        httpsServer.stop(0);
        socketServer.stop(1000);
    }

    static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        String path = System.getProperty("standin.keystore", KEYSTORE);
        try (InputStream in = new FileInputStream(new File(path))) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- calls ----

    /** An answer to one request and the pushes the call made, both ready to send. */
    static class Answer {
        byte[] reply;
        final List<Object[]> pushes = new ArrayList<>();

        /** Sends the pushes to the sockets watching. */
        void push() {
            for (Object[] p : pushes) send((Backend.Session) p[0], (byte[]) p[1]);
        }
    }

    /** Runs one request {method, id, params}. */
    Answer answer(Backend.Session session, byte[] request, Map<String, Backend.Upload> uploads) {
        Answer answer = new Answer();
        Map<String, Object> reply = new LinkedHashMap<>();
        List<Backend.Push> pushes;
        synchronized (backend) {
            Object id = null;
            try {
                Map req = mapper.readValue(request, Map.class);
                id = req.get("id");
                reply.put("id", id);
                if (!(req.get("method") instanceof String)) throw new Backend.ApiError("No method given");
                Map params = req.get("params") instanceof Map ? (Map) req.get("params") : new HashMap();
                if (session.conn == null && params.get("accessToken") != null) {
                    session.userId = backend.tokens.get(String.valueOf(params.get("accessToken")));
                }
                reply.put("result", backend.call(session, (String) req.get("method"), params, uploads));
            } catch (Backend.ApiError e) {
                reply.remove("result");
                reply.put("error", Backend.map("message", e.getMessage()));
            } catch (IOException e) {
                reply.put("id", id);
                reply.put("error", Backend.map("message", "The request is not valid JSON"));
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply.remove("result");
                reply.put("error", Backend.map("message", "Server error: " + e));
            }
            pushes = new ArrayList<>(backend.pushes);
            backend.pushes.clear();
            try {
                answer.reply = mapper.writeValueAsBytes(reply);
                for (Backend.Push p : pushes) {
                    byte[] msg = mapper.writeValueAsBytes(p.message);
                    for (Backend.Session to : p.to) {
                        if (to.conn != null) answer.pushes.add(new Object[]{to, msg});
                    }
                }
                return answer;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void send(Backend.Session to, byte[] json) {
        WebSocket conn = (WebSocket) to.conn;
        if (conn.isClosed()) return;
        try {
            if (to.gzip) {
                conn.send(gzip(json));
            } else {
                conn.send(new String(json, StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            // the client went away; its session is dropped in onClose
        }
    }

    static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    class Socket extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Socket(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            Backend.Session s = new Backend.Session();
            s.conn = conn;
            s.gzip = "gzip".equalsIgnoreCase(handshake.getFieldValue("ssCompression"));
            sockets.put(conn, s);
            synchronized (backend) {
                backend.sessions.add(s);
            }
            send(s, "{\"method\":\"connected\"}".getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Backend.Session s = sockets.remove(conn);
            if (s != null) {
                synchronized (backend) {
                    backend.sessions.remove(s);
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Backend.Session s = sockets.get(conn);
            if (s == null) return;
            Answer answer = answer(s, message.getBytes(StandardCharsets.UTF_8), null);
            send(s, answer.reply);
            answer.push();
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failure = ex;
                started.countDown();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    /**
     * wss: each TLS connection on the public port is relayed, both ways, to the WebSocket server.
     * (The WebSocket library's own TLS channel hangs on a resumed session.)
     */
    static void relay(SSLServerSocket tls, int wsPort) {
        while (!tls.isClosed()) {
            try {
                java.net.Socket outside = tls.accept();
                java.net.Socket inside = new java.net.Socket(tls.getInetAddress(), wsPort);
                pipe(outside, inside);
                pipe(inside, outside);
            } catch (IOException e) {
                // closed, or one connection failed
            }
        }
    }

    static void pipe(java.net.Socket from, java.net.Socket to) {
        Thread t = new Thread(() -> {
            // when either side goes away, both sockets close
            try (java.net.Socket in = from; java.net.Socket out = to) {
                in.getInputStream().transferTo(out.getOutputStream());
            } catch (IOException e) {
                // either side went away
            }
        }, "stand-in wss relay");
        t.setDaemon(true);
        t.start();
    }

    // ---- HTTPS ----

    void http(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && "/api".equals(path)) {
                api(ex);
            } else if ("GET".equals(ex.getRequestMethod()) && SCRIPT_PATH.equals(path)) {
                reply(ex, 200, "application/javascript", SCRIPT.getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/uploads/")) {
                Backend.Upload file;
                synchronized (backend) {
                    file = backend.files.get(path.substring("/uploads/".length()));
                }
                if (file == null) reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else reply(ex, 200, file.contentType, file.data);
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    void api(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            reply(ex, 400, "text/plain", "multipart/form-data expected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String boundary = type.substring(b + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        byte[] request = null;
        Map<String, Backend.Upload> uploads = new HashMap<>();
        for (Part part : parts(body, boundary)) {
            if ("request".equals(part.name)) request = part.data;
            else if (part.name != null) uploads.put(part.name, new Backend.Upload(part.contentType, part.data));
        }
        if (request == null) {
            reply(ex, 400, "text/plain", "no request part".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Answer answer = answer(new Backend.Session(), request, uploads);
        reply(ex, 200, "application/json", answer.reply);
        answer.push();
    }

    static void reply(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    static class Part {
        String name;
        String contentType;
        byte[] data;
    }

    /** Splits a multipart/form-data body into its parts. */
    static List<Part> parts(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headersEnd < 0 || next < 0) break;
            Part part = new Part();
            for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) part.name = attribute(line, "name");
                else if (lower.startsWith("content-type:")) part.contentType = line.substring(line.indexOf(':') + 1).trim();
            }
            int dataStart = headersEnd + 4, dataEnd = next - 2; // CRLF before the next boundary
            part.data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    static String attribute(String header, String attr) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(attr + "=")) return piece.substring(attr.length() + 1).replace("\"", "");
        }
        return null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
