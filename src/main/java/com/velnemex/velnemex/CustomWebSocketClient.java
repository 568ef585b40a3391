/*
 * Adapts a Java-WebSocket client so that every socket event is passed to a GenWebSocketAPI owner.
 * Binary frames are gunzipped before they reach the owner, and text frames are passed on
 * unchanged. Until setOwner is called, all events are silently dropped. Close events are forwarded
 * only for the socket the owner currently holds in its ws field.
 */
package com.velnemex.velnemex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class CustomWebSocketClient extends WebSocketClient
{
    private static final int BUFFER_SIZE = 64 * 1024;

    GenWebSocketAPI owner = null;

    CustomWebSocketClient(URI serverUri) {
        // Sends an ssCompression: gzip header in the handshake and uses a 2000 ms connect timeout,
        // which matches the gunzipping of binary frames in onMessage.
        super(serverUri, new Draft_17(), new HashMap<String, String>() {{
            put("ssCompression", "gzip");
        }}, 2000);
    }

    public void setOwner(GenWebSocketAPI newOwner) {
        owner = newOwner;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        if (owner == null)
            return;

        owner.onOpen(handshakedata);
    }

    /**
     * Reads in 64 KB chunks until the gzip stream returns -1 and gathers the whole message in
     * memory. Input without a gzip header throws IOException from the GZIPInputStream constructor.
     */
    public static byte[] decompress(byte[] contentBytes) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream( contentBytes );
        GZIPInputStream gis = new GZIPInputStream( byteStream, BUFFER_SIZE );
        byte[] buffer = new byte[BUFFER_SIZE];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int n;
        while ((n = gis.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        gis.close();
        byteStream.close();
        return output.toByteArray();
    }

    @Override
    public void onMessage(ByteBuffer bytes) {

        if (owner != null) {
            // Copies only the bytes between the buffer's position and limit, and this advances the
            // buffer's position.
            byte[] buf = new byte[bytes.remaining()];
            bytes.get(buf);
            byte[] decompressed = null;

            // A frame that is not valid gzip is reported to the owner as an error and is not
            // delivered as a message.
            try {
                decompressed = decompress(buf);
            }
            catch (IOException e) {
                owner.onError(e);
                return;
            }

            // Exceptions from the owner's handler are printed and kept here, so they do not
            // propagate back into the socket library's callback.
            try {
                owner.onDecompressedMessage(decompressed);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMessage(String message) {
        if (owner == null)
            return;

        owner.onMessage(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // The close of a socket that the owner has already replaced leaves the new one alone.
        if (owner == null || (owner.ws != null && owner.ws != this))
            return;

        owner.onClose(code, reason, remote);
    }

    @Override
    public void onError(Exception ex) {
        if (owner == null)
            return;

        owner.onError(ex);
    }
}
