package com.dorderio.sktar.setting.mobile;

import android.os.Bundle;
import android.widget.TextView;

import com.dorderio.sktar.R;
import com.dorderio.sktar.activity.BaseActivity;

/**
 * Opened from the bottom bar; the screen itself is not part of the history screens, so it shows
 * only its name.
 */
public class MobileSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView label = new TextView(this);
        label.setText(R.string.setting);
        setContentView(label);
    }
}
