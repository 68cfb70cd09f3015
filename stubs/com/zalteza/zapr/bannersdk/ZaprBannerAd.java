/*
 * Stand-in for the ad SDK's banner: not the real SDK, which no registry serves. No ad server is
 * here, so a load succeeds in test mode and otherwise reports no fill (1001). Clicks come from a
 * person: the example and tests fire them through the kept listener.
 */
package com.zalteza.zapr.bannersdk;

import android.content.Context;
import android.view.View;

import com.zalteza.zapr.basesdk.AdSettings;
import com.zalteza.zapr.basesdk.ConfigurableAd;

public class ZaprBannerAd extends View implements ConfigurableAd {

    private final AdSettings mSettings = new AdSettings();
    private ZaprBannerAdEventListener mListener;

    public ZaprBannerAd(Context context) {
        super(context);
    }

    @Override
    public AdSettings settings() {
        return mSettings;
    }

    public void setBannerAdEventListener(ZaprBannerAdEventListener listener) {
        mListener = listener;
    }

    public ZaprBannerAdEventListener getBannerAdEventListener() {
        return mListener;
    }

    public void loadAd() {
        if (mListener == null) return;
        if (mSettings.testMode) {
            mListener.onBannerAdLoaded();
        } else {
            mListener.onFailedToLoadBannerAd(1001, "No fill");
        }
    }

    /** Drops the listener, so nothing is reported after it. */
    public void destroy() {
        mListener = null;
    }
}
