/*
 * Streams an HTTP GET body into a file and reports success as a boolean; errors are printed, not
 * thrown.
 */
package com.dorderio.sktar.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file over HTTP.
 */
public class FileDownloader {

    private final Context context;

    public FileDownloader(Context context) {
        this.context = context;
    }

    /**
     * Saves the body of a GET of the URL to the path. A failed download leaves no file.
     *
     * @return true on success
     */
    public boolean download(String url, String path) {
        HttpURLConnection connection = null;
        File file = new File(path);
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request; any status other than 200 returns false before
            // the file is opened, so no file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            } finally {
                // The streams are closed before returning, and a read or write error still reaches
                // the catch below.
                out.close();
                in.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the partial file of a failed copy; when no file was created this just
            // returns false.
            file.delete();
            return false;
        } finally {
            if (connection != null) {
                // Runs on every return path, including the early false.
                connection.disconnect();
            }
        }
    }
}
