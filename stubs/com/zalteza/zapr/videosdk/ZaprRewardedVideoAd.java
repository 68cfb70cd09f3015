/*
 * Stand-in for the ad SDK's rewarded video: not the real SDK, which no registry serves. No ad
 * server is here, so a load succeeds in test mode and otherwise reports no fill (1001); a show
 * reports started then finished. Clicks, closes and rewards come from a person or the ad server:
 * the example and tests fire them through the kept listener.
 */
package com.zalteza.zapr.videosdk;

import android.content.Context;

import com.zalteza.zapr.basesdk.AdSettings;
import com.zalteza.zapr.basesdk.ConfigurableAd;
import com.zalteza.zapr.videosdk.net.VideoAdResponse;

public class ZaprRewardedVideoAd implements ConfigurableAd {

    private final AdSettings mSettings = new AdSettings();
    private ZaprRewardedVideoAdEventListener mListener;
    private boolean mIsPreCachingEnabled;
    private boolean mIsLoaded;

    public ZaprRewardedVideoAd(Context context) {
    }

    @Override
    public AdSettings settings() {
        return mSettings;
    }

    public void setZaprRewardedVideoAdEventListener(ZaprRewardedVideoAdEventListener listener) {
        mListener = listener;
    }

    public ZaprRewardedVideoAdEventListener getZaprRewardedVideoAdEventListener() {
        return mListener;
    }

    public void setPreCachingEnabled(boolean enabled) {
        mIsPreCachingEnabled = enabled;
    }

    public boolean isPreCachingEnabled() {
        return mIsPreCachingEnabled;
    }

    public void loadAd() {
        mIsLoaded = mSettings.testMode;
        if (mListener == null) return;
        if (mIsLoaded) {
            VideoAdResponse response = new VideoAdResponse();
            mListener.onResponseReceived(response);
            mListener.onAdReady(response, null);
        } else {
            mListener.onVideoAdError(1001, "No fill");
        }
    }

    /** Plays a loaded ad to its end; before a load it does nothing. */
    public void showVideoAd() {
        if (!mIsLoaded || mListener == null) return;
        mListener.onVideoAdStarted();
        mListener.onVideoAdFinished();
    }

    /** Drops the listener, so nothing is reported after it. */
    public void destroy() {
        mListener = null;
    }
}
