/*
 * Callbacks reporting interstitial ad load, display, close and failure events.
 */
package ir.landalor;

public interface InterstitialListener {

    void onAdLoaded();

    void onAdFailedToLoad();

    void onNoData();

    void onAdDisplayed();

    void onAdClosed();

    void onDisableAdRequested();
}
