/*
 * Sends text, or text with an image file, through the system chooser; the null title gives the
 * chooser its default one.
 */
package com.dorderio.sktar.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Shares through the apps that the user picks.
 */
public class ShareUtil {

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void shareTextAndImage(Activity activity, String text, String imagePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The path becomes a file Uri under EXTRA_STREAM, so the receiving app must be able to
        // read that path itself.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
