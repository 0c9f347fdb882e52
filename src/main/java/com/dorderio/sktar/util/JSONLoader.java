/*
 * Fetches a URL's body as a UTF-8 string, with null standing for any failure, and lets another
 * thread stop the fetch through cancel.
 */
package com.dorderio.sktar.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the body of a server's answer.
 */
public class JSONLoader {

    /**
     * volatile so that cancel, called from another thread, sees the connection that getJsonString
     * stores and clears.
     */
    private volatile HttpURLConnection connection;

    /**
     * @return the body of a GET of the URL, or null when the request fails
     */
    public String getJsonString(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            this.connection = connection;
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                // Bytes are gathered whole before decoding, so a multi-byte character split across
                // reads stays intact.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Cleared before disconnect so that a later cancel finds no finished connection.
            this.connection = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Stops the request that is running.
     */
    public void cancel() {
        // Copied to a local so the field can't turn null between the check and the call.
        HttpURLConnection connection = this.connection;
        if (connection != null) {
            connection.disconnect();
        }
    }
}
