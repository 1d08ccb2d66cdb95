/*
 * A process-wide registry of reward ads keyed by ad key, so a screen can find its ad from the key
 * alone.
 */
package manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import reward.RewardAd;

public class RewardAdManager {

    private static final RewardAdManager INSTANCE = new RewardAdManager();

    private final Map<String, RewardAd> rewardAds = new ConcurrentHashMap<>();

    public static RewardAdManager getInstance() {
        return INSTANCE;
    }

    public void addRewardAd(RewardAd rewardAd) {
        rewardAds.put(rewardAd.getAdKey(), rewardAd);
    }

    public RewardAd getRewardAd(String adKey) {
        // A null key returns null, because ConcurrentHashMap rejects null keys.
        return adKey == null ? null : rewardAds.get(adKey);
    }
}
