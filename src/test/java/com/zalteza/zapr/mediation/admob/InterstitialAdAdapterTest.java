/*
 * Drives InterstitialAdAdapter through CustomEventAdapter as AdMob would, with
 * requestInterstitialAd, showInterstitial and onDestroy. The tests check the calls that reach the
 * mocked MediationInterstitialListener and the settings on the ZaprInterstitialAd the adapter
 * keeps. ZaprInterstitialAd loads only in test mode and reports 1001 otherwise. It reports shown
 * only after a successful load, so the flow tests pass request(true).
 */
package com.zalteza.zapr.mediation.admob;

import static com.zalteza.zapr.mediation.admob.AdMobHost.field;
import static com.zalteza.zapr.mediation.admob.AdMobHost.request;
import static com.zalteza.zapr.mediation.admob.AdMobHost.serverParameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventAdapter;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.zalteza.zapr.bannersdk.ZaprInterstitialAd;
import com.zalteza.zapr.bannersdk.ZaprInterstitialAdEventListener;
import com.zalteza.zapr.basesdk.AdSettings;
import com.zalteza.zapr.basesdk.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdAdapterTest {

    private final CustomEventAdapter adapter = new CustomEventAdapter();
    private final MediationInterstitialListener listener = mock(MediationInterstitialListener.class);

    private void requestInterstitial(String parameter, MediationAdRequest request) {
        adapter.requestInterstitialAd(RuntimeEnvironment.getApplication(), listener,
                serverParameters(InterstitialAdAdapter.class, parameter), request, null);
    }

    private ZaprInterstitialAd sdkInterstitial() throws ReflectiveOperationException {
        // This is the same two-hop lookup as in the banner test: CustomEventAdapter's
        // CustomEventInterstitial field, then that adapter's ZaprInterstitialAd.
        return field(field(adapter, CustomEventInterstitial.class), ZaprInterstitialAd.class);
    }

    @Test
    public void loadsShowsAndReportsClickAndClose() throws Exception {
        // The load must come before the show, because the SDK ad reports shown only once it has
        // loaded, and onAdOpened is expected to follow from that. The click and the close are
        // fired by hand through the registered SDK listener.
        requestInterstitial("{\"adUnitId\":\"unit-1\"}", request(true));
        adapter.showInterstitial();
        ZaprInterstitialAd interstitial = sdkInterstitial();
        interstitial.getInterstitialAdEventListener().onInterstitialAdClicked();
        interstitial.getInterstitialAdEventListener().onInterstitialAdClosed();

        // InOrder fails if AdMob hears these four calls in any other order, for example closed
        // before clicked.
        InOrder order = inOrder(listener);
        order.verify(listener).onAdLoaded(adapter);
        order.verify(listener).onAdOpened(adapter);
        order.verify(listener).onAdClicked(adapter);
        order.verify(listener).onAdClosed(adapter);

        adapter.onDestroy();
        assertNull("destroyed", interstitial.getInterstitialAdEventListener());
    }

    @Test
    public void settingsAndTargetingReachTheSdkInterstitial() throws Exception {
        // Worked cases: "0" is not taken as false, so permission requests stay on, while "False"
        // turns the in-app browser off. testAds true loses to the request's isTesting() false.
        requestInterstitial("{\"adUnitId\":\"unit-2\",\"permissionRequest\":\"0\",\"useInAppBrowser\":\"False\","
                + "\"testAds\":true,\"logLevel\":\"error\",\"detectLocation\":true,\"adServerUrl\":\"http://localhost/ads\"}",
                request(false, 1985, AdRequest.GENDER_MALE));

        // This load fails with NO_FILL, yet the settings are already on the SDK ad, so the adapter
        // applies them before it loads.
        AdSettings settings = sdkInterstitial().settings();
        assertEquals("unit-2", settings.adUnitId);
        assertEquals("http://localhost/ads", settings.adServerUrl);
        assertFalse("the request's isTesting() is the last word", settings.testMode);
        assertTrue(settings.locationDetection);
        assertTrue(settings.permissionRequest);
        assertFalse(settings.inAppBrowser);
        assertEquals(Log.LOG_LEVEL.error, Log.getLogLevel());
        assertEquals(1985, settings.userInfo.getYob());
        // GENDER_MALE becomes "M", and the year comes from the request's birthday.
        assertEquals("M", settings.userInfo.getGender());
    }

    @Test
    public void aMissingOrBadParameterReportsAnInternalErrorAndShowDoesNothing() {
        // Three cases count as a bad parameter: empty text, a JSON array rather than an object,
        // and an empty adUnitId.
        for (String parameter : new String[]{"", "[1]", "{\"adUnitId\":\"\"}"}) {
            MediationInterstitialListener listener = mock(MediationInterstitialListener.class);
            CustomEventAdapter adapter = new CustomEventAdapter();
            adapter.requestInterstitialAd(RuntimeEnvironment.getApplication(), listener,
                    serverParameters(InterstitialAdAdapter.class, parameter), request(true), null);
            // Showing and destroying after a failed request must not throw and must not report an
            // opened ad. The never() check below covers the second part.
            adapter.showInterstitial();
            adapter.onDestroy();

            verify(listener).onAdFailedToLoad(adapter, AdRequest.ERROR_CODE_INTERNAL_ERROR);
            verify(listener, never()).onAdLoaded(any());
            verify(listener, never()).onAdOpened(any());
        }
    }

    @Test
    public void sdkErrorCodesMapToAdMobCodes() throws Exception {
        requestInterstitial("{\"adUnitId\":\"unit-3\"}", request(false));
        verify(listener).onAdFailedToLoad(adapter, AdRequest.ERROR_CODE_NO_FILL);

        ZaprInterstitialAdEventListener sdkListener = sdkInterstitial().getInterstitialAdEventListener();
        // 1007 and -1 are codes the table doesn't list, and each is expected to fall to 0, the
        // internal error. 2 and 1 are AdRequest's network-error and invalid-request codes.
        int[][] codes = {{1002, 2}, {1003, 2}, {1004, 1}, {1009, 1}, {1007, 0}, {-1, 0}};
        for (int[] code : codes) {
            clearInvocations(listener);
            sdkListener.onFailedToLoadInterstitialAd(code[0], "error");
            verify(listener).onAdFailedToLoad(adapter, code[1]);
        }
    }
}
