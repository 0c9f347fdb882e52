package com.dorderio.sktar.history;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a history list row, kept as the row's tag.
 */
public class ViewHolder {
    public TextView imageDateTV;
    public TextView imageNameTV;
    public TextView linkTitleTV;
    public TextView linkContentTV;
    public Button shareBtn;
    public ImageView coverIV;
    public ImageView deleteFlagIV;
    public View coverMask;
    /** Set on a row that was collapsed away, which must not be reused */
    public boolean needInflate;
}
