/*
 * Drives BannerAdapter the way AdMob does, through CustomEventAdapter.requestBannerAd with a
 * server-parameter Bundle. Each test checks what reaches the mocked MediationBannerListener and
 * the ZaprBannerAd the adapter keeps. The JSON parameter carries the ad unit and the SDK switches,
 * and the mocked request supplies test mode, birth year and gender. ZaprBannerAd.loadAd succeeds
 * only when testMode is set and otherwise reports code 1001. So request(true) gives onAdLoaded,
 * and request(false) gives NO_FILL.
 */
package com.zalteza.zapr.mediation.admob;

import static com.zalteza.zapr.mediation.admob.AdMobHost.field;
import static com.zalteza.zapr.mediation.admob.AdMobHost.request;
import static com.zalteza.zapr.mediation.admob.AdMobHost.serverParameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventAdapter;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.zalteza.zapr.bannersdk.ZaprBannerAd;
import com.zalteza.zapr.bannersdk.ZaprBannerAdEventListener;
import com.zalteza.zapr.basesdk.AdSettings;
import com.zalteza.zapr.basesdk.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BannerAdapterTest {

    /**
     * JUnit creates a new instance for each test method, so the adapter and listener are fresh and
     * verify counts start at zero in every test.
     */
    private final CustomEventAdapter adapter = new CustomEventAdapter();
    private final MediationBannerListener listener = mock(MediationBannerListener.class);

    private void requestBanner(String parameter, MediationAdRequest request) {
        adapter.requestBannerAd(RuntimeEnvironment.getApplication(), listener,
                serverParameters(BannerAdapter.class, parameter), AdSize.BANNER, request, null);
    }

    private ZaprBannerAd sdkBanner() throws ReflectiveOperationException {
        // The first hop finds CustomEventAdapter's private field typed CustomEventBanner, which
        // holds the BannerAdapter named in the Bundle. The second hop finds that adapter's
        // ZaprBannerAd field, which is null if no banner was created.
        return field(field(adapter, CustomEventBanner.class), ZaprBannerAd.class);
    }

    @Test
    public void loadsTheSdkBannerWithItsSettingsAndTargeting() throws Exception {
        // Worked cases for the boolean strings: " FALSE " is expected to turn permission requests
        // off, so the value is trimmed and read in any case. "no" leaves the in-app browser on.
        // testAds false is overridden by the request's isTesting() true.
        requestBanner("{\"adUnitId\":\"unit-1\",\"permissionRequest\":\" FALSE \",\"useInAppBrowser\":\"no\","
                + "\"testAds\":false,\"logLevel\":\"info\",\"detectLocation\":false,\"adServerUrl\":\"http://localhost/ads\"}",
                request(true, 1990, AdRequest.GENDER_FEMALE));

        verify(listener).onAdLoaded(adapter);
        // AdMob is handed the SDK banner itself as the view, and the test expects it to span the
        // container's width and wrap its height.
        ZaprBannerAd banner = (ZaprBannerAd) adapter.getBannerView();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, banner.getLayoutParams().height);
        AdSettings settings = banner.settings();
        assertEquals("unit-1", settings.adUnitId);
        assertEquals("http://localhost/ads", settings.adServerUrl);
        assertTrue("the request's isTesting() is the last word", settings.testMode);
        assertFalse(settings.locationDetection);
        assertFalse(settings.permissionRequest);
        assertTrue(settings.inAppBrowser);
        assertEquals(Log.LOG_LEVEL.info, Log.getLogLevel());
        // The year comes from the request's birthday, which AdMobHost builds from 1990, and
        // GENDER_FEMALE becomes "F".
        assertEquals(1990, settings.userInfo.getYob());
        assertEquals("F", settings.userInfo.getGender());
    }

    @Test
    public void absentKeysKeepTheDefaultsAndAnUnknownLogLevelStopsParsing() throws Exception {
        // Only three keys are given, and logLevel "INFO" is expected not to match info, because
        // the level stays none. No server URL is set, and permission requests and the in-app
        // browser keep their on values.
        requestBanner("{\"adUnitId\":\"unit-2\",\"logLevel\":\"INFO\",\"detectLocation\":false}", request(true));

        verify(listener).onAdLoaded(adapter);
        AdSettings settings = sdkBanner().settings();
        assertEquals("unit-2", settings.adUnitId);
        assertNull(settings.adServerUrl);
        assertEquals("read before the logLevel", false, settings.locationDetection);
        assertTrue(settings.permissionRequest);
        assertTrue(settings.inAppBrowser);
        assertEquals(Log.LOG_LEVEL.none, Log.getLogLevel());
        // The bare mock gives no birthday and gender 0, and the test expects year 0 and no gender
        // rather than a failure.
        assertEquals(0, settings.userInfo.getYob());
        assertNull(settings.userInfo.getGender());
    }

    @Test
    public void aMissingOrBadParameterReportsAnInternalErrorAndCreatesNoAd() throws Exception {
        // Each case lacks a usable ad unit: empty text, text that isn't JSON, and valid JSON
        // without adUnitId. A fresh adapter and listener for each case keep the verify counts
        // apart.
        for (String parameter : new String[]{"", "{not json", "{\"testAds\":true}"}) {
            MediationBannerListener listener = mock(MediationBannerListener.class);
            CustomEventAdapter adapter = new CustomEventAdapter();
            adapter.requestBannerAd(RuntimeEnvironment.getApplication(), listener,
                    serverParameters(BannerAdapter.class, parameter), AdSize.BANNER, request(true), null);

            verify(listener).onAdFailedToLoad(adapter, AdRequest.ERROR_CODE_INTERNAL_ERROR);
            verify(listener, never()).onAdLoaded(any());
            // The parameter is the assertion message, so a failure names its case. A null field
            // shows that no SDK banner was created.
            assertNull(parameter, field(field(adapter, CustomEventBanner.class), ZaprBannerAd.class));
        }
    }

    @Test
    public void sdkErrorCodesMapToAdMobCodes() throws Exception {
        // request(false) leaves test mode off, so the SDK banner reports 1001 and the adapter
        // passes on NO_FILL. The listener the adapter set stays on the banner for the loop below.
        requestBanner("{\"adUnitId\":\"unit-3\"}", request(false));
        verify(listener).onAdFailedToLoad(adapter, AdRequest.ERROR_CODE_NO_FILL);

        ZaprBannerAdEventListener sdkListener = sdkBanner().getBannerAdEventListener();
        // Each pair is an SDK code and the expected AdMob code, as AdRequest's ints: 2 network
        // error, 1 invalid request, 0 internal error. 42 is a code the table doesn't list, and it
        // falls to 0.
        int[][] codes = {{1002, 2}, {1003, 2}, {1004, 1}, {1009, 1}, {1005, 0}, {1011, 0}, {42, 0}};
        for (int[] code : codes) {
            // clearInvocations resets the mock, so each verify sees only the call for this code
            // and not the earlier calls with the same adapter.
            clearInvocations(listener);
            sdkListener.onFailedToLoadBannerAd(code[0], "error");
            verify(listener).onAdFailedToLoad(adapter, code[1]);
        }
    }

    @Test
    public void aClickReachesAdMobAndDestroyReleasesTheSdkBannerOnce() throws Exception {
        requestBanner("{\"adUnitId\":\"unit-4\"}", request(true));
        ZaprBannerAd banner = sdkBanner();

        // The SDK banner never reports a click by itself, so the test fires the click through the
        // listener the adapter registered.
        banner.getBannerAdEventListener().onBannerAdClicked();
        verify(listener).onAdClicked(adapter);

        adapter.onDestroy();
        assertNull("destroyed", banner.getBannerAdEventListener());
        ZaprBannerAdEventListener later = mock(ZaprBannerAdEventListener.class);
        // A new listener is set after the first destroy. If the second onDestroy called destroy()
        // on the banner again, that listener would be nulled, so finding it kept shows the banner
        // is released only once.
        banner.setBannerAdEventListener(later);
        adapter.onDestroy();
        assertSame("a second onDestroy does nothing", later, banner.getBannerAdEventListener());
    }
}
