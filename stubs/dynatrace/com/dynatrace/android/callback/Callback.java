// Stand-in for the Dynatrace mobile agent's Callback, which no registry serves. It is compiled for
// this build and its tests only; an app gets the real agent. Each call hands on to the
// connection's own method, as the agent does once it has timed the request.
package com.dynatrace.android.callback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public final class Callback {

    private Callback() {
    }

    public static void openConnection(URLConnection connection) {
    }

    public static OutputStream getOutputStream(HttpURLConnection connection) throws IOException {
        return connection.getOutputStream();
    }

    public static InputStream getInputStream(HttpURLConnection connection) throws IOException {
        return connection.getInputStream();
    }

    public static int getResponseCode(HttpURLConnection connection) throws IOException {
        return connection.getResponseCode();
    }
}
