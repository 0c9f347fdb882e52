package com.dorderio.sktar.history.ui;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.File;

/**
 * Shows an animated GIF file, which the WebView plays, scaled to the view's size.
 */
public class HistoryGifView extends WebView {

    public HistoryGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setAllowFileAccess(true);
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Shows the GIF file of the path.
     */
    public void load(String path) {
        String url = Uri.fromFile(new File(path)).toString();
        loadDataWithBaseURL(url, "<html><body style=\"margin:0\"><img src=\"" + url
                + "\" style=\"width:100%;height:100%\"/></body></html>", "text/html", "UTF-8", null);
    }

    public RelativeLayout.LayoutParams getParams() {
        return (RelativeLayout.LayoutParams) getLayoutParams();
    }

    public void refreshSize(RelativeLayout.LayoutParams params) {
        setLayoutParams(params);
    }

    /**
     * Hides the status bar while the GIF fills the screen.
     */
    public void enterFullScreen() {
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public void exitFullScreen() {
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Empties the page, before the view is destroyed.
     */
    public void clearPage() {
        loadUrl("about:blank");
    }
}
