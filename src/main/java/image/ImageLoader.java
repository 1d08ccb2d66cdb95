package image;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads an image from a URL into a view. The host app hands its own loader to the SDK's init.
 */
public interface ImageLoader {
    void loadImage(Context context, String url, ImageView imageView);
}
