/*
 * Posts one body and keeps the success stream in a field, so execute and then getResponse are
 * called in that order on one instance. Each execute replaces the last answer.
 */
package ru.vellevan.bfm.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Sends one JSON body over HttpURLConnection; getResponse gives the answer's stream, or null when
 * the server did not answer 200.
 */
public class RestClient {
    private static final String TAG = "[BFM] RestClient";

    public enum RequestMethod {
        POST
    }

    private InputStream response;

    public void execute(RequestMethod method, String scheme, String host, String path, String body) throws URISyntaxException, IOException {
        // Cleared first, so a failed or non-200 call never returns the previous call's stream.
        response = null;
        // The multi-argument URI constructor quotes characters that are not allowed in the path.
        URL url = new URI(scheme, host, path, null).toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method.name());
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_OK) {
            // The caller owns this stream and must read and close it.
            response = connection.getInputStream();
        } else {
            Log.w(TAG, "HTTP " + code + " from " + url);
        }
    }

    public InputStream getResponse() {
        return response;
    }
}
