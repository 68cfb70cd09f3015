/* Stand-in for the ad SDK: not the real SDK, which no registry serves. */
package com.zalteza.zapr.bannersdk;

public interface ZaprInterstitialAdEventListener {

    void onInterstitialAdLoaded();

    void onInterstitialAdShown();

    void onInterstitialAdClicked();

    void onInterstitialAdClosed();

    void onFailedToLoadInterstitialAd(int errorCode, String errorMessage);
}
