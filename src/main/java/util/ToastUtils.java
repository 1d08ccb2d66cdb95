/*
 * Shows a message as a short toast using the context kept by the shared TianmuSdk instance.
 */
package util;

import android.widget.Toast;

import sdk.TianmuSdk;

public class ToastUtils {
    public static void show(String message) {
        Toast.makeText(TianmuSdk.getInstance().getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
