package com.ixnolor.android.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ixnolor.android.MainApplication;

import java.io.IOException;

import okhttp3.HttpUrl;

/**
 * Connection state, the server's errors, and URLs resolved against the server.
 */
public class NetworkErrors {

    // The server was not reached (no connection, timeout, refused), as against an answer with an
    // error status, which is an HttpException.
    public static boolean isNetworkError(Throwable error) {
        return error instanceof IOException;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * The server's error body carries its text as "message" or "error": {"message": ...}. A body
     * without one is returned as it is.
     */
    public static String parseMessage(String errorBody) {
        try {
            JsonElement json = JsonParser.parseString(errorBody);
            if (json.isJsonObject()) {
                JsonObject object = json.getAsJsonObject();
                if (object.has("error") && object.get("error").isJsonObject()) {
                    object = object.getAsJsonObject("error");
                }
                if (object.has("message") && object.get("message").isJsonPrimitive()) {
                    return object.get("message").getAsString();
                }
            }
        } catch (JsonParseException e) {
            // not JSON
        }
        return errorBody;
    }

    /**
     * Image paths from the server may be relative to it ("/images/c.png", "//host/c.png"); they are
     * resolved against the server's base URL. No image (null or "") gives null, which the image
     * loader takes as nothing to load.
     */
    public static String buildUrl(String url) {
        if (url == null || url.isEmpty()) return null;
        HttpUrl base = HttpUrl.parse(MainApplication.getInstance().getAppComponent().courseStore().getBaseUrl());
        HttpUrl resolved = base == null ? null : base.resolve(url);
        return resolved == null ? url : resolved.toString();
    }
}
