/*
 * Ties an ad key and its JSON ad to the host's listener. Each event method forwards to the
 * listener, and a click first opens the landing page from the SDK's application context.
 */
package reward;

import adm.AdmNativeRewardAd;
import sdk.TianmuSdk;

/**
 * A reward video ad: the screen reports its events here, and they reach the host app through the
 * listener that the host hands in.
 */
public class RewardAd {

    public interface RewardAdListener {
        void onAdExposure();

        void onAdReward();

        void onAdClick();

        void onAdClose();

        void onVideoCompleted();

        void onVideoSkip();

        void onVideoError();
    }

    private final String adKey;
    private final AdmNativeRewardAd admNativeRewardAd;
    /**
     * Must not be null, since every event method calls it directly.
     */
    private final RewardAdListener listener;

    public RewardAd(String adKey, AdmNativeRewardAd admNativeRewardAd, RewardAdListener listener) {
        this.adKey = adKey;
        this.admNativeRewardAd = admNativeRewardAd;
        this.listener = listener;
    }

    public String getAdKey() {
        return adKey;
    }

    public AdmNativeRewardAd getAdmNativeRewardAd() {
        return admNativeRewardAd;
    }

    public void onAdExposure() {
        listener.onAdExposure();
    }

    public void onAdReward() {
        listener.onAdReward();
    }

    public void onAdClick() {
        // With no JSON ad there is no landing page, but the click is still reported.
        if (admNativeRewardAd != null) {
            // Needs the SDK to be initialised first; the intent carries FLAG_ACTIVITY_NEW_TASK,
            // which a non-activity context requires.
            TianmuSdk.getInstance().getContext().startActivity(admNativeRewardAd.getLandingPageIntent(TianmuSdk.getInstance().getContext(), adKey));
        }
        listener.onAdClick();
    }

    public void onAdClose() {
        listener.onAdClose();
    }

    public void onVideoCompleted() {
        listener.onVideoCompleted();
    }

    public void onVideoSkip() {
        listener.onVideoSkip();
    }

    public void onVideoError() {
        listener.onVideoError();
    }
}
