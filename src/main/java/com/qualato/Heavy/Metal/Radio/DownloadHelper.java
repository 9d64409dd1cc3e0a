/*
 * Static steps for fetching a file over HTTP. openConnection sends the request and turns an error
 * status into an IOException, hasUnacceptableContentType lets the caller reject the response by
 * MIME type, and saveToFile streams the body to disk while reporting progress through
 * DownloadCallback. The caller opens the connection first and then passes that same connection on.
 * saveToFile always disconnects it, so each connection serves one download.
 */
package com.qualato.Heavy.Metal.Radio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP download steps of FileDownloader.
 */
public final class DownloadHelper {

    public interface DownloadCallback {
        /** Bytes between two progress reports. */
        int getBufferSize();

        void setTotalBytes(long total);

        /** @return true when the download is to stop */
        boolean onProgress(long currentBytes);
    }

    private DownloadHelper() {
    }

    /** Opens a GET request; an HTTP error status throws an IOException with the status line. */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request, so both headers must already be set here; any status
        // of 400 or more, client or server error, counts as failure.
        if (connection.getResponseCode() >= 400) {
            String message = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /** True when the response's MIME type, without parameters, is one of the given types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        // Parameters after ';' are dropped and the rest is lower-cased, so "Audio/MPEG; charset=x"
        // is checked as "audio/mpeg"; entries in the collection must therefore be lower case.
        return contentType != null && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /** Writes the response body to the file; a stopped or failed transfer leaves no file. */
    public static void saveToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        // getContentLength is -1 when the server sends no length, and that -1 is passed on
        // unchanged as the total.
        callback.setTotalBytes(connection.getContentLength());
        boolean complete = false;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long reported = 0;
            boolean stop = false;
            int count;
            while (!stop && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                // A report is made only once at least getBufferSize bytes have arrived since the
                // last one; with a size of 65536 and reads that each fill the 8192-byte buffer,
                // every eighth read reports.
                if (bytes - reported >= callback.getBufferSize()) {
                    reported = bytes;
                    stop = callback.onProgress(bytes);
                }
            }
            // A closing report with the full count is made only if no earlier report asked to
            // stop, so the callback can still refuse a finished file; either stop leaves complete
            // false and the file is deleted.
            complete = !stop && !callback.onProgress(bytes);
        } finally {
            out.close();
            in.close();
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
