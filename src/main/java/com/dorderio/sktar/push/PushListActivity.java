package com.dorderio.sktar.push;

import android.os.Bundle;
import android.widget.TextView;

import com.dorderio.sktar.R;
import com.dorderio.sktar.activity.BaseActivity;

/**
 * Opened from the bottom bar; the screen itself is not part of the history screens, so it shows
 * only its name.
 */
public class PushListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView label = new TextView(this);
        label.setText(R.string.push);
        setContentView(label);
    }
}
