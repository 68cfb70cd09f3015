/* Stand-in for the ad SDK: not the real SDK, which no registry serves. */
package com.zalteza.zapr.videosdk;

import com.zalteza.zapr.videosdk.net.VideoAdResponse;

public interface ZaprRewardedVideoAdEventListener {

    void onResponseReceived(VideoAdResponse videoAdResponse);

    void onAdReady(VideoAdResponse videoAdResponse, String vastXml);

    void onVideoAdError(int errorCode, String errorMessage);

    void onVideoAdStarted();

    void onVideoAdClicked();

    void onVideoAdFinished();

    void onVideoAdRewardGratified(String rewardType, double rewardAmount);

    void onVideoPlayerClosed();
}
