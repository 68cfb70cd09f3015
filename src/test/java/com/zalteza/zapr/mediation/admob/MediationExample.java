/*
 * Runs all three adapters once inside a Robolectric application, with AdMob's side built from
 * dynamic proxies. Each listener call is printed, so the flow can be read on the console. The
 * banner and the interstitial go through CustomEventAdapter with a class_name Bundle, while the
 * video adapter is called directly. All three share one request whose isTesting() answers from
 * -Dtesting.
 */
package com.zalteza.zapr.mediation.admob;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationBannerListener;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does AdMob's part for the three adapters and prints what AdMob receives. Not a test: run it with
 * mvn -B -q test -Dtest=MediationExample -Dparameter='{"adUnitId":"demo"}' -Dtesting=true
 */
@RunWith(RobolectricTestRunner.class)
public class MediationExample {

    /**
     * Both values are read once, when the class loads, so changing them needs a new run. Without
     * -Dparameter the ad unit is demo.
     */
    private static final String PARAMETER = System.getProperty("parameter", "{\"adUnitId\":\"demo\"}");
    private static final boolean TESTING = Boolean.parseBoolean(System.getProperty("testing", "true"));

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // One request object is shared by all three adapters, so they all see the same isTesting()
        // answer and no birthday.
        MediationAdRequest request = host(MediationAdRequest.class, "request");

        CustomEventAdapter banner = new CustomEventAdapter();
        banner.requestBannerAd(context, host(MediationBannerListener.class, "banner"),
                AdMobHost.serverParameters(BannerAdapter.class, PARAMETER), AdSize.BANNER, request, null);
        View view = banner.getBannerView();
        // The check means a missing view prints nothing instead of throwing.
        if (view != null) {
            System.out.println("banner view: " + view.getClass().getName() + " width "
                    + view.getLayoutParams().width + " height " + view.getLayoutParams().height);
        }
        banner.onDestroy();

        CustomEventAdapter interstitial = new CustomEventAdapter();
        interstitial.requestInterstitialAd(context, host(MediationInterstitialListener.class, "interstitial"),
                AdMobHost.serverParameters(InterstitialAdAdapter.class, PARAMETER), request, null);
        interstitial.showInterstitial();
        interstitial.onDestroy();

        VideoAdapter video = new VideoAdapter();
        // The video adapter is used without CustomEventAdapter, so the Bundle carries only the
        // JSON parameter and no class_name.
        Bundle videoParameters = new Bundle();
        videoParameters.putString("parameter", PARAMETER);
        video.initialize(context, request, null, host(MediationRewardedVideoAdListener.class, "video"),
                videoParameters, null);
        System.out.println("video isInitialized: " + video.isInitialized());
        video.loadAd(request, videoParameters, null);
        video.showVideo();
        video.onDestroy();
    }

    /** The request answers isTesting() from -Dtesting and nothing else; a listener prints each call. */
    private static <T> T host(Class<T> type, String name) {
        // The proxy answers in this order: isTesting() from -Dtesting, then any int method with 0,
        // because null for a primitive return would throw. Any other non-void method returns null,
        // so getBirthday() is null. Void calls, which are the listener callbacks, are printed.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("isTesting")) return TESTING;
            if (method.getReturnType() == int.class) return 0;
            if (method.getReturnType() != void.class) return null;
            // Only Integer arguments are printed. This keeps an error code, as in "video
            // onAdFailedToLoad [3]", and drops the adapter object each callback gets first.
            Object[] ints = args == null ? new Object[0]
                    : Arrays.stream(args).filter(arg -> arg instanceof Integer).toArray();
            System.out.println(name + " " + method.getName() + (ints.length > 0 ? " " + Arrays.toString(ints) : ""));
            return null;
        }));
    }
}
