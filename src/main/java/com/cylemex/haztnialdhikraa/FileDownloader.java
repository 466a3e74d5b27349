/*
 * Handles one download at a time on the IntentService worker thread. It opens an HTTP connection,
 * checks the response code and MIME type, and copies the body into the target file in 64 KiB
 * reads, broadcasting progress after each one. A volatile flag that onDestroy() clears lets the
 * main thread stop the copy between reads. Every failure deletes the partial file, and every
 * answer carries the request's extras.
 */
package com.cylemex.haztnialdhikraa;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH. It answers DOWNLOADING, then PROGRESS while it copies,
 * and DOWNLOADED, or ERROR with ERROR_MESSAGE, or CANCELLED when destroyed mid-download.
 */
public class FileDownloader extends CacheIntentService {

    private static final String BROADCAST = "com.example.haztnialdhikraa.FileDownloader.broadcast.";

    // Set while a download copies; onDestroy clears it to stop the copy.
    private volatile boolean downloading;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // DOWNLOADING is sent before the connection opens, so it goes out even when the URI turns
        // out to be bad.
        reply(BROADCAST + "DOWNLOADING", intent);
        downloading = true;
        try {
            // A malformed URI throws MalformedURLException, which is an IOException, so it also
            // ends in ERROR.
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // getResponseCode() sends the request, so the Accept header has to be set before
                // this call.
                int code = connection.getResponseCode();
                // Only 200 passes. Any other code, including other 2xx codes, becomes an ERROR
                // whose message names the code.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
                // The MIME type without parameters such as "; charset=utf-8".
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
                // Listed types must be lower case and without parameters to match, since the type
                // is normalized that way. A missing content type is compared as the text null.
                ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptableTypes != null && unacceptableTypes.contains(type)) {
                    throw new IOException("Unacceptable type " + type + " for " + fromUri);
                }
                // getContentLengthLong() is -1 when the length is unknown, so TOTAL_BYTES 0 means
                // an unknown length.
                long totalBytes = Math.max(connection.getContentLengthLong(), 0);
                long downloadedBytes = 0;
                // FileOutputStream creates or truncates the target. Both streams are closed before
                // the connection is disconnected.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    int count;
                    // The flag is tested before each read, so a cancel takes effect once the
                    // current read returns.
                    while (downloading && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        downloadedBytes += count;
                        // One answer is sent per read. Example: with 65,536-byte reads, a
                        // 10,000,000-byte body sends at least 153 PROGRESS answers, and more when
                        // reads return fewer bytes.
                        reply(new Intent(BROADCAST + "PROGRESS").putExtras(intent)
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", downloadedBytes)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                connection.disconnect();
            }
            // The flag is still true here only when the loop ended at the end of the stream and
            // not through onDestroy().
            if (downloading) {
                reply(BROADCAST + "DOWNLOADED", intent);
            } else {
                // The partial file is removed, so a cancelled download leaves no file behind. The
                // result of the delete is ignored.
                file.delete();
                reply(BROADCAST + "CANCELLED", intent);
            }
        } catch (IOException e) {
            file.delete();
            // ERROR_MESSAGE is null for an exception without a message.
            reply(new Intent(BROADCAST + "ERROR").putExtras(intent)
                    .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
        }
        downloading = false;
    }

    @Override
    public void onDestroy() {
        // This runs on the main thread while onHandleIntent() may still be copying on the worker
        // thread. The volatile write is what lets the loop see the change.
        downloading = false;
        super.onDestroy();
    }
}
