package ir.landalor;

/**
 * Banner ad callbacks. Landalor.StopBannerAds calls onRemoveAdRequested only when the state changes
 * to stopped.
 */
public interface BannerListener {
    void onAdLoaded();
    void onAdFailedToLoad();
    void onRemoveAdRequested();
}
