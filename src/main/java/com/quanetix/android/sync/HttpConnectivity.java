/*
 * Builds a form-encoded POST body, sends it over HttpURLConnection and reads the whole reply as
 * UTF-8 text, all in one static method with no shared state.
 */
package com.quanetix.android.sync;

import android.util.Log;

import com.quanetix.android.utility.PalmHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Form POSTs to the vendor's server. */
public class HttpConnectivity {

    private static final String TAG = "UB_HttpConnectivity";

    /**
     * POSTs pairs form-encoded to url and returns the reply body. An unknown host throws; any other
     * IO failure, a refusal (HTTP status 400 or above) included, gives null.
     */
    public static String httpPost(String url, HashMap<String, String> pairs) throws UnknownHostException {
        // Each key and value is URL-encoded as UTF-8 and a null value is sent empty, so {q: "a b",
        // k: null} gives q=a+b&k=; HashMap iteration order decides which pair comes first.
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : pairs.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The byte length is known in advance, so the body streams unbuffered with a matching
            // Content-Length; this must be set before getOutputStream.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(PalmHelper.readAll(in), StandardCharsets.UTF_8);
            }
        } catch (UnknownHostException e) {
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "httpPost: " + e);
            return null;
        } finally {
            // Runs on every path, the return of the reply body included, so the connection is
            // always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
