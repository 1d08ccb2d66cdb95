package util;

import android.net.Uri;
import android.text.TextUtils;

public class UrlUtils {
    /**
     * True for a link of an app's own scheme, such as {@code app://page}; false for http and https.
     */
    public static boolean isSchemeUrl(String url) {
        String scheme = TextUtils.isEmpty(url) ? null : Uri.parse(url).getScheme();
        return !TextUtils.isEmpty(scheme) && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
    }
}
