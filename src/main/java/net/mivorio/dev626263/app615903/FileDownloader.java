/*
 * handle checks the target file, and fetch streams the HTTP body into it while broadcasting
 * progress. handle then turns the outcome into the final broadcast and removes any partial file.
 * The stopped flag is checked before the request starts and after each read, so a stop ends the
 * transfer at the next chunk.
 */
package net.mivorio.dev626263.app615903;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP, with the Accept header ACCEPT_HEADER, into TO_PATH. Each request is
 * answered with DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, every one
 * carrying the request's extras.
 */
public class FileDownloader extends WorkerService {

    @Override
    void handle(Intent request) {
        File file = new File(request.getStringExtra(AudioCacheService.TO_PATH));
        String error;

        // Without OVERWRITE an existing file is an error, and that file is left untouched.
        if (! request.getBooleanExtra(AudioCacheService.OVERWRITE, false) && file.exists()) {
            error = "File already exists: " + file;
        }
        else {
            try {
                // no partial file is kept
                if (fetch(request, file)) {
                    send("DOWNLOADED", request);
                } else {
                    file.delete();
                    send("CANCELLED", request);
                }
                // Returning here means the ERROR broadcast below is sent only on the two error
                // paths.
                return;
            } catch (IOException e) {
                file.delete();
                // toString keeps the exception class in front of the message, such as the HTTP
                // code raised in fetch.
                error = e.toString();
            }
        }

        send("ERROR", new Intent(request).putExtra(AudioCacheService.ERROR_MESSAGE, error));
    }

    // false when the service was stopped before the download ended
    private boolean fetch(Intent request, File file) throws IOException {
        if (stopped) {
            return false;
        }
        // A request dequeued after a stop sends no DOWNLOADING, only CANCELLED.
        send("DOWNLOADING", request);

        HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.FROM_URI)).openConnection();
        try {
            connection.setRequestProperty("Accept", request.getStringExtra(AudioCacheService.ACCEPT_HEADER));

            int code = connection.getResponseCode();
            // Any code of 400 or more is an error whose message carries the code and the reason.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(AudioCacheService.UNACCEPTABLE_MIME_TYPES);
            // Only the media type counts: text/html; charset=utf-8 is compared as text/html,
            // lowercased. A missing header or a missing list skips the check.
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type: " + type);
            }

            // getContentLength is -1 when the server sends no length, and that -1 is what
            // TOTAL_BYTES then carries.
            long total = connection.getContentLength();
            long progress = 0;
            // Starting at 0 means the first chunk always sends PROGRESS.
            long lastProgressTime = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    if (stopped) {
                        // Returning here still closes both streams and disconnects; handle then
                        // deletes the partial file.
                        return false;
                    }
                    out.write(buffer, 0, count);
                    progress += count;

                    // at most two progress broadcasts a second
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        send("PROGRESS", new Intent(request)
                                .putExtra(AudioCacheService.PROGRESS_BYTES, progress)
                                .putExtra(AudioCacheService.TOTAL_BYTES, total));
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
