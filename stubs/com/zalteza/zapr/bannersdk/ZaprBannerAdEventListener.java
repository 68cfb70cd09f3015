/* Stand-in for the ad SDK: not the real SDK, which no registry serves. */
package com.zalteza.zapr.bannersdk;

public interface ZaprBannerAdEventListener {

    void onBannerAdLoaded();

    void onBannerAdClicked();

    void onFailedToLoadBannerAd(int errorCode, String errorMessage);
}
