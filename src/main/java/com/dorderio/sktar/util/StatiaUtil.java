package com.dorderio.sktar.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.dorderio.sktar.entity.AroInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Opens the related links of contents, ActiBook links in the ActiBook app.
 */
public class StatiaUtil {

    /** Package of the ActiBook app */
    public static final String ACTIBOOK_PACKAGE = "jp.co.startialab.actibook";

    /** Scheme of the links that the ActiBook app opens */
    private static final String ACTIBOOK_SCHEME = "actibook";

    public static boolean isActiBook(String link) {
        return link != null && link.toLowerCase(Locale.US).startsWith(ACTIBOOK_SCHEME + ":");
    }

    public static boolean isActiBookInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(ACTIBOOK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openActiBook(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setPackage(ACTIBOOK_PACKAGE);
        start(context, intent);
    }

    /**
     * Opens the ActiBook app's page in the store.
     */
    public static void openGooglePlay(Context context) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ACTIBOOK_PACKAGE)));
    }

    /**
     * @return the content's link with the date of today added as "date=yyyyMMdd"
     */
    public static String getLinkAddress(AroInfo aroInfo) {
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        return Uri.parse(aroInfo.linkAddress).buildUpon().appendQueryParameter("date", date).build().toString();
    }

    /**
     * Opens the link in the browser.
     */
    public static void openLinkAddress(Activity activity, AroInfo aroInfo, String link, TextView linkTV) {
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
