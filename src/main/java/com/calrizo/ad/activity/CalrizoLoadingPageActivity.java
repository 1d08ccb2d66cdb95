/*
 * Shows the loading page layout on creation; the activity holds no state and adds no behaviour of
 * its own.
 */
package com.calrizo.ad.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calrizo.R;

public class CalrizoLoadingPageActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calrizo_activity_loading_page);
    }
}
