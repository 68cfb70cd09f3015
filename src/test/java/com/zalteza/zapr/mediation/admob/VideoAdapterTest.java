/*
 * Calls VideoAdapter directly, as AdMob's rewarded-video mediation does, in the order initialize,
 * loadAd, showVideo, onDestroy. The tests check the mocked MediationRewardedVideoAdListener and
 * the ZaprRewardedVideoAd the adapter keeps. The server Bundle holds only the JSON parameter,
 * which adds rewardName and rewardAmount to the keys the other adapters read. ZaprRewardedVideoAd
 * loads only in test mode and reports 1001 otherwise. A show reports started and then finished at
 * once, so both happen inside showVideo.
 */
package com.zalteza.zapr.mediation.admob;

import static com.zalteza.zapr.mediation.admob.AdMobHost.field;
import static com.zalteza.zapr.mediation.admob.AdMobHost.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;
import com.zalteza.zapr.basesdk.AdSettings;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.videosdk.ZaprRewardedVideoAd;
import com.zalteza.zapr.videosdk.ZaprRewardedVideoAdEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoAdapterTest {

    /**
     * gems and 5 are the reward the tests expect the adapter to grant itself when the listener
     * can't take onVideoCompleted.
     */
    private static final String PARAMETER = "{\"adUnitId\":\"unit-1\",\"rewardName\":\"gems\",\"rewardAmount\":5}";

    private final VideoAdapter adapter = new VideoAdapter();
    private final MediationRewardedVideoAdListener listener = mock(MediationRewardedVideoAdListener.class);

    private void initialize(String parameter) {
        Bundle serverParameters = new Bundle();
        // A null parameter leaves the key out entirely, so it tests an absent parameter rather
        // than an empty one.
        if (parameter != null) serverParameters.putString("parameter", parameter);
        adapter.initialize(RuntimeEnvironment.getApplication(), request(true), null, listener, serverParameters, null);
    }

    private ZaprRewardedVideoAdEventListener sdkListener() throws ReflectiveOperationException {
        // VideoAdapter declares the SDK ad as its own field, so one lookup is enough, unlike the
        // banner and interstitial tests.
        return field(adapter, ZaprRewardedVideoAd.class).getZaprRewardedVideoAdEventListener();
    }

    private RewardItem reward() {
        ArgumentCaptor<RewardItem> reward = ArgumentCaptor.forClass(RewardItem.class);
        // verify without times() also checks that onRewarded came exactly once, so calling
        // reward() twice in a test repeats that check and still passes.
        verify(listener).onRewarded(any(), reward.capture());
        return reward.getValue();
    }

    @Test
    public void initializesLoadsShowsRewardsAndCloses() throws Exception {
        initialize(PARAMETER);
        assertTrue(adapter.isInitialized());
        verify(listener).onInitializationSucceeded(adapter);

        adapter.loadAd(request(true), null, null);
        verify(listener).onAdLoaded(adapter);
        adapter.showVideo();
        verify(listener).onVideoStarted(adapter);
        verify(listener).onVideoCompleted(adapter);

        // 2.9 is expected to become amount 2, so the SDK's double is truncated, not rounded. The
        // type is the SDK's coins, not the configured gems.
        sdkListener().onVideoAdRewardGratified("coins", 2.9);
        assertEquals("coins", reward().getType());
        assertEquals(2, reward().getAmount());
        sdkListener().onVideoAdClicked();
        verify(listener).onAdClicked(adapter);
        sdkListener().onVideoPlayerClosed();
        verify(listener).onAdClosed(adapter);

        // After onAdClosed, a second show starts nothing: onVideoStarted is still verified exactly
        // once, so closing ends the ad's readiness until another load.
        adapter.showVideo();
        verify(listener).onVideoStarted(adapter);
    }

    @Test
    public void settingsAndTargetingReachTheSdkAdOnEachLoad() throws Exception {
        initialize("{\"adUnitId\":\"unit-2\",\"permissionRequest\":\"false\",\"useInAppBrowser\":\" FALSE \","
                + "\"testAds\":true,\"logLevel\":\"info\",\"detectLocation\":false,\"adServerUrl\":\"http://localhost/ads\"}");
        // testAds true loses to isTesting() false, so this load fails with NO_FILL, yet the
        // settings are already on the SDK ad. " FALSE " turns the in-app browser off after
        // trimming.
        adapter.loadAd(request(false, 2001, AdRequest.GENDER_FEMALE), null, null);

        ZaprRewardedVideoAd ad = field(adapter, ZaprRewardedVideoAd.class);
        AdSettings settings = ad.settings();
        assertEquals("unit-2", settings.adUnitId);
        assertEquals("http://localhost/ads", settings.adServerUrl);
        assertFalse("the request's isTesting() is the last word", settings.testMode);
        verify(listener).onAdFailedToLoad(adapter, AdRequest.ERROR_CODE_NO_FILL);
        assertFalse(settings.locationDetection);
        assertFalse(settings.permissionRequest);
        assertFalse(settings.inAppBrowser);
        // Pre-caching is expected on, though no key in the parameter sets it.
        assertTrue(ad.isPreCachingEnabled());
        assertEquals(Log.LOG_LEVEL.info, Log.getLogLevel());
        assertEquals(2001, settings.userInfo.getYob());
        assertEquals("F", settings.userInfo.getGender());

        // settings was read from the SDK ad before this load. Seeing testMode change on it shows
        // the adapter reuses that ad and applies isTesting() on every load.
        adapter.loadAd(request(true), null, null);
        assertTrue(settings.testMode);
        verify(listener).onAdLoaded(adapter);
    }

    @Test
    public void initializeFailsWithoutAParameterOrAdUnitId() {
        // The cases are no key, text that isn't JSON, and JSON without adUnitId. clearInvocations
        // lets one adapter and listener serve all three cases. The parameter is the assertFalse
        // message, so a failure names its case.
        for (String parameter : new String[]{null, "no json", "{\"rewardName\":\"gems\"}"}) {
            clearInvocations(listener);
            initialize(parameter);
            adapter.loadAd(request(true), null, null);

            // 0 is AdRequest's internal-error code. A loadAd after a failed initialize must not
            // report loaded.
            verify(listener).onInitializationFailed(adapter, 0);
            verify(listener, never()).onInitializationSucceeded(any());
            verify(listener, never()).onAdLoaded(any());
            assertFalse(parameter, adapter.isInitialized());
        }
    }

    @Test
    public void showVideoPlaysOnlyAReadyAdAndCompletesOncePerShowing() throws Exception {
        initialize(PARAMETER);
        // Neither show may start a video: the first comes before any load, and the second follows
        // a load that failed because isTesting() is false.
        adapter.showVideo();
        adapter.loadAd(request(false), null, null);
        adapter.showVideo();
        verify(listener, never()).onVideoStarted(any());

        adapter.loadAd(request(true), null, null);
        adapter.showVideo();
        // A second finish during the same showing must not report completed again. The next
        // showVideo is a new showing and brings the count to two.
        sdkListener().onVideoAdFinished();
        verify(listener).onVideoCompleted(adapter);

        adapter.showVideo();
        verify(listener, times(2)).onVideoCompleted(adapter);
    }

    @Test
    public void anOlderAdMobGetsTheConfiguredRewardOnFinishOnce() throws Exception {
        // The JVM throws NoSuchMethodError when a called method is missing from the listener's
        // class. This makes the listener act like one without onVideoCompleted.
        doThrow(new NoSuchMethodError("onVideoCompleted")).when(listener).onVideoCompleted(any());
        initialize(PARAMETER);
        adapter.loadAd(request(true), null, null);
        adapter.showVideo();
        sdkListener().onVideoAdFinished();
        // The test expects the adapter to reward the configured gems and 5 when the video
        // finishes. This later SDK reward of coins must not be passed on, because reward() checks
        // for exactly one onRewarded.
        sdkListener().onVideoAdRewardGratified("coins", 1);

        assertEquals("gems", reward().getType());
        assertEquals(5, reward().getAmount());
    }

    @Test
    public void anUnknownLogLevelKeepsTheAdUnitIdAndTheReward() throws Exception {
        doThrow(new NoSuchMethodError("onVideoCompleted")).when(listener).onVideoCompleted(any());
        // logLevel INFO is expected not to match any level. adUnitId before it and the reward keys
        // after it still take effect.
        initialize("{\"adUnitId\":\"unit-3\",\"logLevel\":\"INFO\",\"rewardName\":\"gems\",\"rewardAmount\":5}");
        adapter.loadAd(request(true), null, null);
        // showVideo reports finished at once, and because onVideoCompleted throws, the configured
        // reward is what reward() captures.
        adapter.showVideo();

        assertEquals("unit-3", field(adapter, ZaprRewardedVideoAd.class).settings().adUnitId);
        assertEquals(Log.LOG_LEVEL.none, Log.getLogLevel());
        assertEquals("gems", reward().getType());
        assertEquals(5, reward().getAmount());
    }

    @Test
    public void sdkErrorCodesMapToAdMobCodes() throws Exception {
        initialize(PARAMETER);
        adapter.loadAd(request(true), null, null);
        // Each pair is an SDK code and the expected AdMob code: 1001 maps to no fill (3), then the
        // same 2, 1 and 0 pairs as the other adapters. 7 is a code the table doesn't list.
        int[][] codes = {{1001, 3}, {1002, 2}, {1003, 2}, {1004, 1}, {1009, 1}, {1006, 0}, {7, 0}};
        for (int[] code : codes) {
            clearInvocations(listener);
            sdkListener().onVideoAdError(code[0], "error");
            verify(listener).onAdFailedToLoad(adapter, code[1]);
        }
        // After these errors the earlier successful load no longer counts, so showing starts
        // nothing.
        adapter.showVideo();
        verify(listener, never()).onVideoStarted(any());
    }

    @Test
    public void destroyReleasesTheSdkAd() throws Exception {
        initialize(PARAMETER);
        adapter.loadAd(request(true), null, null);
        ZaprRewardedVideoAd ad = field(adapter, ZaprRewardedVideoAd.class);
        // onDestroy is expected to clear the initialized flag and call destroy() on the SDK ad,
        // which drops its listener.
        adapter.onDestroy();

        assertFalse(adapter.isInitialized());
        assertNull(ad.getZaprRewardedVideoAdEventListener());
    }
}
