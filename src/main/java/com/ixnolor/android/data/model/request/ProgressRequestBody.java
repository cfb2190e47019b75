/*
 * Streams a file as an OkHttp request body in 2048-byte chunks and, after each chunk, emits an
 * UploadResponse with the percent written so far, but only when that percent has changed. The
 * media type is guessed from the file name, falling back to application/octet-stream.
 */
package com.ixnolor.android.data.model.request;

import com.ixnolor.android.data.model.response.UploadResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

import rx.Emitter;

/**
 * A file upload body that reports, through the upload's emitter, each new whole percent of the
 * file written.
 */
public class ProgressRequestBody extends RequestBody {

    private static final int BUFFER_SIZE = 2048;

    private final File file;
    private final Emitter<UploadResponse> emitter;

    public ProgressRequestBody(File file, Emitter<UploadResponse> emitter) {
        this.file = file;
        this.emitter = emitter;
    }

    @Override
    public MediaType contentType() {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return MediaType.parse(type != null ? type : "application/octet-stream");
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = file.length();
        long written = 0;
        // Starts at -1 so the first chunk always emits, even at 0 percent.
        int reported = -1;
        byte[] buffer = new byte[BUFFER_SIZE];

        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                written += read;

                // Example: a 5000-byte file emits 40, 81, then 100 after its three chunks; the 100
                // covers a file whose length was zero at the start but which still yields data.
                int percent = total > 0 ? (int) (written * 100 / total) : 100;
                if (percent != reported) {
                    reported = percent;
                    emitter.onNext(new UploadResponse(percent));
                }
            }
        }
    }
}
