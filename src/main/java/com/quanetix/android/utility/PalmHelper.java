package com.quanetix.android.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Web reads: synchronous (readUrl) or on a new thread with the body posted to a Handler. */
public class PalmHelper {

    private static final String TAG = "UB_PalmHelper";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /** Fetches url on a new thread; the handler gets the body String in msg.obj, or null on failure. */
    public static void getWebDataInThread(String url, Handler handler) {
        getWebDataInThread(url, handler, 1);
    }

    /** As above, trying up to tries times before reporting null. */
    public static void getWebDataInThread(final String url, final Handler handler, final int tries) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                for (int i = 0; i < tries && body == null; i++) {
                    try {
                        body = readUrl(null, url);
                    } catch (IOException e) {
                        Log.e(TAG, "getWebDataInThread, try " + (i + 1) + ": " + e);
                    }
                }
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.obj = body;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /** GETs url and returns the body; a refusal (HTTP status 400 or above) or a network error throws. */
    public static String readUrl(Context context, String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        try {
            InputStream in = conn.getInputStream();
            try {
                return new String(readAll(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
