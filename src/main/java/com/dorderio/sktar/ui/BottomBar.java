/*
 * Inflates the bar's layout into itself and routes taps on its five buttons to one listener by
 * view id. The screen sets the public listener field; until then taps are dropped. Only the
 * history button is kept in a field, so it alone can be marked selected.
 */
package com.dorderio.sktar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dorderio.sktar.R;

/**
 * The bar of the app's five main buttons: history, scan, news, setting and push.
 */
public class BottomBar extends LinearLayout implements View.OnClickListener {

    /**
     * Receives the bar's button taps.
     */
    public interface OnBottonBarClickListener {
        void onClickHistoryBtn();

        void onClickScanBtn();

        void onClickNewsBtn();

        void onClickSettingBtn();

        void onClickPushBtn();
    }

    /** Set by the screen that shows the bar */
    public OnBottonBarClickListener onBottonBarClickListener;

    private View historyBtn;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true makes the inflated buttons children of this bar, so findViewById finds
        // them.
        LayoutInflater.from(context).inflate(R.layout.bottom_bar, this, true);
        historyBtn = findViewById(R.id.btn_history);
        historyBtn.setOnClickListener(this);
        findViewById(R.id.btn_scan).setOnClickListener(this);
        findViewById(R.id.btn_news).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);
        findViewById(R.id.btn_push).setOnClickListener(this);
    }

    /**
     * Marks the history button as the current one.
     */
    public void setHistoryBtnLight() {
        // Only sets the selected state; nothing here clears it.
        historyBtn.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        if (onBottonBarClickListener == null) {
            return;
        }
        // An id other than the five buttons matches no branch and does nothing.
        int id = v.getId();
        if (id == R.id.btn_history) {
            onBottonBarClickListener.onClickHistoryBtn();
        } else if (id == R.id.btn_scan) {
            onBottonBarClickListener.onClickScanBtn();
        } else if (id == R.id.btn_news) {
            onBottonBarClickListener.onClickNewsBtn();
        } else if (id == R.id.btn_setting) {
            onBottonBarClickListener.onClickSettingBtn();
        } else if (id == R.id.btn_push) {
            onBottonBarClickListener.onClickPushBtn();
        }
    }
}
