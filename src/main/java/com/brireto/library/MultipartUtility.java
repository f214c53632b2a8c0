/*
 * Builds a multipart/form-data POST body piece by piece on an open HttpURLConnection. The
 * constructor connects and opens the output stream, so all headers must be passed in up front.
 * addFormField and addFilePart then stream each part immediately, in call order. finish must come
 * last and only once: it writes the closing boundary, reads the answer and disconnects. Text goes
 * through a PrintWriter over the same stream that file bytes are written to directly, so the
 * writer is flushed around each raw write to keep the bytes in order.
 */
package com.brireto.library;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;

/**
 * Sends a multipart/form-data POST over HttpURLConnection. Fields and files are written as they
 * are added; finish() reads the answer.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    public MultipartUtility(String requestURL, String charset, Map<String, String> headers) throws IOException {
        this.charset = charset;
        // A random UUID makes it very unlikely that the boundary appears inside any part's data.
        boundary = "===" + UUID.randomUUID() + "===";

        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // headers must not be null, and each entry becomes a request header.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // getOutputStream connects, so no request property can be set after this line.
        outputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        // The explicit flush is needed because the writer's autoflush acts only on println, printf
        // and format, not on append.
        writer.flush();
    }

    public void addFilePart(String fieldName, String fileName, InputStream inputStream) throws IOException {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        // The part type is guessed from the file name's extension, falling back to
        // application/octet-stream.
        writer.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(fileName) != null
                ? URLConnection.guessContentTypeFromName(fileName) : "application/octet-stream").append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.flush();

        // The caller's stream is closed here once it has been copied.
        try (InputStream in = inputStream) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        }
        outputStream.flush();
        // This CRLF ends the part's data before the next boundary line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Closes the body and returns the response text, the error body when the status is not 2xx.
     */
    public String finish() throws IOException {
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        // Closing the writer also closes the output stream, which ends the request body before the
        // response is read.
        writer.close();

        try {
            int status = connection.getResponseCode();
            InputStream body = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // getErrorStream can return null, which yields an empty string.
            if (body != null) {
                try (InputStream in = body) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            return out.toString(charset);
        } finally {
            // Runs even when reading the response throws, so the connection is released either
            // way.
            connection.disconnect();
        }
    }
}
