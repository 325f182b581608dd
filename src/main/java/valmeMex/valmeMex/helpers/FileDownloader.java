package valmeMex.valmeMex.helpers;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking HTTP downloads over one shared client; never call it on the main thread.
 */
public final class FileDownloader {

    /**
     * One client for all calls shares its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private FileDownloader() {
    }

    /**
     * GETs the url, sending the sign-in cookie when one is given.
     * @return the response, which the caller must close
     */
    public static Response downloadFileSync(String url, String authCookie) throws IOException {
        Request.Builder requestBuilder = new Request.Builder().url(url);
        if (authCookie != null) {
            // header() replaces any earlier Cookie header, so this cookie, with its name as it
            // stands, is the only one sent.
            requestBuilder.header("Cookie", ".JEENEEATH=" + authCookie);
        }
        // execute() blocks and throws IOException on network failure. An HTTP error status still
        // returns a response.
        return client.newCall(requestBuilder.build()).execute();
    }
}
