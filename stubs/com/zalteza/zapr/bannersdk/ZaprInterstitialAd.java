/*
 * Stand-in for the ad SDK's interstitial: not the real SDK, which no registry serves. No ad server
 * is here, so a load succeeds in test mode and otherwise reports no fill (1001). Clicks and closes
 * come from a person: the example and tests fire them through the kept listener.
 */
package com.zalteza.zapr.bannersdk;

import android.content.Context;

import com.zalteza.zapr.basesdk.AdSettings;
import com.zalteza.zapr.basesdk.ConfigurableAd;

public class ZaprInterstitialAd implements ConfigurableAd {

    private final AdSettings mSettings = new AdSettings();
    private ZaprInterstitialAdEventListener mListener;
    private boolean mIsLoaded;

    public ZaprInterstitialAd(Context context) {
    }

    @Override
    public AdSettings settings() {
        return mSettings;
    }

    public void setInterstitialAdEventListener(ZaprInterstitialAdEventListener listener) {
        mListener = listener;
    }

    public ZaprInterstitialAdEventListener getInterstitialAdEventListener() {
        return mListener;
    }

    public void loadInterstitialAd() {
        mIsLoaded = mSettings.testMode;
        if (mListener == null) return;
        if (mIsLoaded) {
            mListener.onInterstitialAdLoaded();
        } else {
            mListener.onFailedToLoadInterstitialAd(1001, "No fill");
        }
    }

    /** Shows a loaded ad; before a load it does nothing. */
    public void showInterstitialAd() {
        if (mIsLoaded && mListener != null) mListener.onInterstitialAdShown();
    }

    /** Drops the listener, so nothing is reported after it. */
    public void destroy() {
        mListener = null;
    }
}
