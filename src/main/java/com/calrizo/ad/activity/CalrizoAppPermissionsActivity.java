/*
 * Shows an app's permission text on its own page, with a back control that closes it.
 */
package com.calrizo.ad.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calrizo.R;

import util.ToastUtils;

public class CalrizoAppPermissionsActivity extends Activity {
    /**
     * 应用权限详情页
     */
    public static void start(@NonNull Context context, @NonNull String appPermissions) {
        Intent intent = new Intent(context, CalrizoAppPermissionsActivity.class);
        intent.putExtra("KEY_PERMISSIONS", appPermissions);
        // NEW_TASK lets callers start the page from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calrizo_activity_app_permissions);
        String permissions = getIntent().getStringExtra("KEY_PERMISSIONS");
        // An absent or empty extra shows a toast and requests finish; finish does not return, so
        // the text view below is still set up.
        if (TextUtils.isEmpty(permissions)) {
            ToastUtils.show("应用权限详情不存在");
            finish();
        }
        TextView tvPermissions = findViewById(R.id.calrizo_app_permissions);
        tvPermissions.setText(permissions);
        // The back layout closes the page without returning any result.
        findViewById(R.id.calrizo_library_backlayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
