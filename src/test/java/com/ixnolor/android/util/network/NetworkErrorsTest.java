/*
 * Checks three NetworkErrors helpers. isNetworkError is true for a timeout but false for an HTTP
 * 404, where the server did answer. parseMessage takes error.message, then a top-level message,
 * and otherwise returns the body unchanged. buildUrl resolves a relative path against the session
 * domain, adds http to a scheme-relative URL, keeps full URLs and returns null for an empty path.
 */
package com.ixnolor.android.util.network;

import com.ixnolor.android.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkErrorsTest {

    @Test
    public void onlyAnUnreachedServerIsANetworkError() {
        assertTrue(NetworkErrors.isNetworkError(new SocketTimeoutException()));
        Response<Object> notFound = Response.error(404, ResponseBody.create(MediaType.parse("application/json"), "{}"));
        assertFalse(NetworkErrors.isNetworkError(new HttpException(notFound)));
    }

    @Test
    public void errorMessageIsTakenFromTheBody() {
        assertEquals("No such course", NetworkErrors.parseMessage("{\"success\":false,\"error\":{\"code\":404,\"message\":\"No such course\"}}"));
        assertEquals("Too large", NetworkErrors.parseMessage("{\"message\":\"Too large\"}"));
        assertEquals("Bad gateway", NetworkErrors.parseMessage("Bad gateway"));
    }

    @Test
    public void imagePathsAreResolvedAgainstTheServer() {
        // buildUrl reads the domain from the session, so it is set first; this domain joined with
        // images/course-1.png gives the first expected URL.
        MainApplication.getInstance().getAppComponent().sessionManager().setDomain("http://127.0.0.1:8080/");
        assertEquals("http://127.0.0.1:8080/images/course-1.png", NetworkErrors.buildUrl("images/course-1.png"));
        assertEquals("http://cdn.example.com/a.png", NetworkErrors.buildUrl("//cdn.example.com/a.png"));
        assertEquals("https://cdn.example.com/a.png", NetworkErrors.buildUrl("https://cdn.example.com/a.png"));
        assertNull(NetworkErrors.buildUrl(""));
    }
}
