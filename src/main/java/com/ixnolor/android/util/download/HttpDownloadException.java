package com.ixnolor.android.util.download;

import java.io.IOException;

import okhttp3.Response;

/**
 * Ends a content download whose server answered with a non-2xx status; the response tells which.
 */
public class HttpDownloadException extends IOException {

    private final Response response;

    public HttpDownloadException(Response response) {
        super("HTTP " + response.code() + " for " + response.request().url());
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
