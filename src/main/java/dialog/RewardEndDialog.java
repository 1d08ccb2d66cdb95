package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrizo.R;

import image.ImageLoader;
import listener.ViewClickListener;
import sdk.TianmuSdk;

/**
 * Shown when the reward video ends: the ad's image, title, desc and action. The close view calls
 * the close listener; the rest of the content calls the click listener.
 */
public class RewardEndDialog extends Dialog {

    private final View touchView;

    public RewardEndDialog(Context context, String imageUrl, String title, String desc, String actionText, String adInfo, String adSource,
                           ViewClickListener closeListener, ViewClickListener clickListener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        setContentView(R.layout.calrizo_dialog_reward_end);
        ((TextView) findViewById(R.id.calrizo_library_tv_end_title)).setText(title);
        ((TextView) findViewById(R.id.calrizo_library_tv_end_desc)).setText(desc);
        ((TextView) findViewById(R.id.calrizo_library_tv_end_action)).setText(actionText);
        ((TextView) findViewById(R.id.calrizo_library_tv_end_ad_info)).setText(adInfo);
        ((TextView) findViewById(R.id.calrizo_library_tv_end_ad_source)).setText(adSource);
        ImageLoader imageLoader = TianmuSdk.getInstance().getImageLoader();
        if (imageUrl != null && imageLoader != null) {
            imageLoader.loadImage(context, imageUrl, (ImageView) findViewById(R.id.calrizo_library_iv_end_image));
        }
        findViewById(R.id.calrizo_library_tv_end_close).setOnClickListener(closeListener);
        touchView = findViewById(R.id.calrizo_library_ll_end_content);
        touchView.setOnClickListener(clickListener);
    }

    /**
     * The view whose touches are recorded for the click report.
     */
    public View getTouchView() {
        return touchView;
    }
}
