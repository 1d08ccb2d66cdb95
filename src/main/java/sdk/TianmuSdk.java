/*
 * Holds the context and image loader that the host supplies at init, for SDK code to read later.
 */
package sdk;

import android.content.Context;

import image.ImageLoader;

public class TianmuSdk {

    private static final TianmuSdk INSTANCE = new TianmuSdk();

    private Context context;
    private ImageLoader imageLoader;

    public static TianmuSdk getInstance() {
        return INSTANCE;
    }

    // Called once by the host app before any ad is shown.
    public void init(Context context, ImageLoader imageLoader) {
        // Keeps the application context rather than the one passed in, so an activity is not held
        // past its life.
        this.context = context.getApplicationContext();
        this.imageLoader = imageLoader;
    }

    public Context getContext() {
        return context;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
