package com.velnemex.standin.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.ClassRule;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The stand-in server through the app's host names, handshake header and wire format. */
public class StandInServerTest {
    @ClassRule
    public static StandInServerRule server = new StandInServerRule();

    private static final ObjectMapper mapper = new ObjectMapper();

    /** A socket client as the app opens it: Draft_17 and the ssCompression header; frames arrive gzipped. */
    static class Client extends WebSocketClient {
        final BlockingQueue<Object> frames = new LinkedBlockingQueue<>();
        int nextId = 1;

        Client() throws Exception {
            super(new URI("ws://androidapiv2.example:8888"), new Draft_17(),
                    Collections.singletonMap("ssCompression", "gzip"), 2000);
        }

        Map next() throws Exception {
            Object frame = frames.poll(5, TimeUnit.SECONDS);
            assertTrue("expected a gzip binary frame, got " + frame, frame instanceof byte[]);
            return mapper.readValue(new GZIPInputStream(new ByteArrayInputStream((byte[]) frame)), Map.class);
        }

        /** Sends {method, id, params} and returns the answer with that id (pushes in between are skipped). */
        Map call(String method, Map params) throws Exception {
            int id = nextId++;
            Map<String, Object> req = new HashMap<>();
            req.put("method", method);
            req.put("id", id);
            req.put("params", params);
            send(mapper.writeValueAsString(req));
            while (true) {
                Map msg = next();
                if (Integer.valueOf(id).equals(msg.get("id"))) return msg;
            }
        }

        @Override public void onOpen(ServerHandshake h) {}
        @Override public void onMessage(String message) { frames.add(message); }
        @Override public void onMessage(ByteBuffer bytes) {
            byte[] b = new byte[bytes.remaining()];
            bytes.get(b);
            frames.add(b);
        }
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception ex) { frames.add(ex); }
    }

    static Map params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map result(Map answer) {
        assertNotNull("error: " + answer.get("error"), answer.get("result"));
        return (Map) answer.get("result");
    }

    static List<Map> rows(Map result, String collection) {
        return (List<Map>) ((Map) ((Map) result.get("collections")).get(collection)).get("list");
    }

    @Test
    public void socketAnswersGzippedAndAScoreChangesTheGame() throws Exception {
        Client c = new Client();
        assertTrue(c.connectBlocking());
        try {
            assertEquals("connected", c.next().get("method"));

            assertEquals(12, rows(result(c.call("colors.list", params())), "colorCollection").size());

            result(c.call("users.login", params("emailOrUsername", "coachdan", "password", "tigers2024")));
            Map before = rows(result(c.call("games.get", params("gameIds", Collections.singletonList(301)))), "gameCollection").get(0);
            int home = (Integer) ((Map) before.get("lastScore")).get("homeTeamScore");

            result(c.call("games.scores.add", params("gameId", 301, "homeTeamScore", home + 2)));

            Map after = rows(result(c.call("games.get", params("gameIds", Collections.singletonList(301)))), "gameCollection").get(0);
            assertEquals(home + 2, ((Map) after.get("lastScore")).get("homeTeamScore"));
        } finally {
            c.closeBlocking();
        }
    }

    @Test
    public void httpsMultipartLogsIn() throws Exception {
        String boundary = "stand-in-test-boundary";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"request\"\r\n\r\n"
                + "{\"method\":\"users.login\",\"id\":4242,\"params\":{\"emailOrUsername\":\"sarahk\",\"password\":\"sharks2024\"}}"
                + "\r\n--" + boundary + "--\r\n";
        HttpsURLConnection http = (HttpsURLConnection) new URL("https://androidapiv2.example:443/api").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Accept", "application/json");
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        Map answer;
        try (InputStream in = http.getInputStream()) {
            answer = mapper.readValue(in, Map.class);
        }
        assertEquals(4242, answer.get("id"));
        assertEquals(Collections.singletonList(102), result(answer).get("userIds"));
        assertTrue(((String) result(answer).get("accessToken")).length() > 0);
    }

    @Test
    public void scorePhraseScriptRunsTheWayJSToolRunsIt() throws Exception {
        StringBuilder script = new StringBuilder();
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
                new URL("https://static-assets.example/cdn/js/scorePhraseGenerator_v1.js").openStream()))) {
            for (String line; (line = r.readLine()) != null; ) script.append(line);
        }
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, "var exports = {}", "<cmd>", 1, null);
            cx.evaluateString(scope, script.toString(), "<cmd>", 1, null);
            Object test = ((Function) scope.get("test", scope)).call(cx, scope, scope, new Object[]{});
            assertEquals("1.0", test.toString());

            NativeObject game = (NativeObject) cx.evaluateString(scope, "({homeTeam:{minTeamName:'Tigers'},"
                    + "awayTeam:{minTeamName:'Sharks'},lastScore:{homeTeamScore:41,awayTeamScore:38,gameSegmentId:10030,"
                    + "gameSegment:{longDisplay:'3rd Quarter'}}})", "<inline>", 1, null);
            NativeObject out = (NativeObject) ((Function) scope.get("generateScoreText", scope)).call(cx, scope, scope, new Object[]{game});
            NativeArray phrases = (NativeArray) out.get("phrases");
            String leader = (String) ((NativeObject) phrases.get(1)).get("text");
            assertEquals("Tigers lead Sharks 41-38 (3rd Quarter)", leader);
        } finally {
            Context.exit();
        }
    }
}
