package io.presage;

/** Stand-in for the Presage SDK's interstitial callbacks. */
public interface IADHandler {
    void onAdLoaded();

    void onAdNotAvailable();

    void onAdAvailable();

    void onAdDisplayed();

    void onAdClosed();

    void onAdError(int code);
}
