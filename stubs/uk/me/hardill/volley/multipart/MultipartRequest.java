/*
 * Stand-in for MultipartRequest of the volley-multipart library (not served by any registry here),
 * written from the app's calls: a volley Request that POSTs its parts as multipart/form-data and
 * hands the raw NetworkResponse to the listener.
 */
package uk.me.hardill.volley.multipart;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the body anew on each getBody call: every added part, in insertion order, is framed by a
 * per-request random boundary, and a closing boundary ends the body. The same boundary is named in
 * the content type, and a write failure surfaces as AuthFailureError.
 */
public class MultipartRequest extends Request<NetworkResponse> {

    /** One part of the form body. */
    public abstract static class Part {
        final String name;

        Part(String name) {
            this.name = name;
        }

        abstract void writeTo(ByteArrayOutputStream out) throws IOException;
    }

    /** A plain text field. */
    public static class FormPart extends Part {
        private final String value;

        public FormPart(String name, String value) {
            super(name);
            this.value = value;
        }

        @Override
        void writeTo(ByteArrayOutputStream out) throws IOException {
            write(out, "Content-Disposition: form-data; name=\"" + name + "\"\r\n");
            write(out, "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
            write(out, value == null ? "" : value);
        }
    }

    /** A file field: its bytes with their content type and file name. */
    public static class FilePart extends Part {
        private final String contentType;
        private final String fileName;
        private final byte[] data;

        public FilePart(String name, String contentType, String fileName, byte[] data) {
            super(name);
            this.contentType = contentType;
            this.fileName = fileName;
            this.data = data;
        }

        @Override
        void writeTo(ByteArrayOutputStream out) throws IOException {
            write(out, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n");
            write(out, "Content-Type: " + contentType + "\r\n\r\n");
            out.write(data);
        }
    }

    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final Map<String, String> headers;
    private final Response.Listener<NetworkResponse> listener;
    private final List<Part> parts = new ArrayList<>();

    public MultipartRequest(String url, Map<String, String> headers, Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.headers = headers == null ? new HashMap<String, String>() : headers;
        this.listener = listener;
    }

    public void addPart(Part part) {
        parts.add(part);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Part part : parts) {
                write(out, "--" + boundary + "\r\n");
                part.writeTo(out);
                write(out, "\r\n");
            }
            write(out, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            throw new AuthFailureError("Could not write the multipart body", e);
        }
        return out.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
