/*
 * Bridges AdMob custom-event banner requests to the Zapr banner SDK. requestBannerAd parses the
 * JSON server parameter into settings and reports an internal error when the parameter or its ad
 * unit ID is empty. Otherwise it builds a ZaprBannerAd, applies those settings plus birth year and
 * gender from the mediation request, and starts loading. The SDK listener field relays load, click
 * and failure events back to the AdMob listener saved during the request, translating SDK error
 * codes on the way. onDestroy releases the banner, and pause and resume do nothing.
 */
package com.zalteza.zapr.mediation.admob;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.zalteza.zapr.bannersdk.ZaprBannerAd;
import com.zalteza.zapr.bannersdk.ZaprBannerAdEventListener;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.Log.LOG_LEVEL;
import com.zalteza.zapr.basesdk.model.UserInfo;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerAdapter implements CustomEventBanner {

    private static final String TAG = BannerAdapter.class.getSimpleName();

    /**
     * Saved on each request and read by the SDK callbacks below, which drop events while it is
     * null.
     */
    private CustomEventBannerListener mBannerListener;
    /**
     * Rebuilt on each request that has an ad unit ID; it is also the View handed to AdMob once
     * loaded, and onDestroy clears it.
     */
    private ZaprBannerAd mZaprBannerAd;

    /**
     * Keys read from the JSON serverParameter string; only adUnitId is required for a load, the
     * rest fall back to defaults.
     */
    private static final String JSON_KEY_AD_UNIT_ID = "adUnitId";

    private static final String JSON_KEY_RUNTIME_PERMISSION_REQUEST = "permissionRequest";

    private static final String JSON_KEY_USE_IN_APP_BROWSER = "useInAppBrowser";

    private static final String JSON_KEY_ENABLE_TEST_ADS = "testAds";

    private static final String JSON_KEY_LOG_LEVEL = "logLevel";

    private static final String JSON_KEY_ENABLE_LOCATION_DETECTION = "detectLocation";

    private static final String JSON_KEY_AD_SERVER_URL = "adServerUrl";

    @Override
    public void requestBannerAd(Context context,
                                CustomEventBannerListener bannerListener,
                                String serverParameter,
                                AdSize adSize,
                                MediationAdRequest mediationAdRequest,
                                Bundle bundle) {
        // Defaults that apply when a key is absent: test ads off, location detection on, log
        // level none.
        String adUnitId = null, permRequestStr = null, useInAppBrowserStr = null;
        boolean isTestModeEnabled = false, isLocationDectionEnabled = true;
        String adServerUrl = null;
        LOG_LEVEL logLevel = LOG_LEVEL.none;

        // Stored before any early return so both the failure paths and later SDK callbacks can
        // reach it.
        mBannerListener = bannerListener;


        // An empty or null parameter is reported as an internal error and ends the request; with
        // no listener it falls through instead and stops at the ad unit ID check, because adUnitId
        // is still null.
        if (!TextUtils.isEmpty(serverParameter)) {
            try {
                JSONObject jsonObject = new JSONObject(serverParameter);
                // optString without a default returns an empty string for a missing key, which the
                // isEmpty checks below treat the same as absence.
                adUnitId = jsonObject.optString(JSON_KEY_AD_UNIT_ID);
                permRequestStr = jsonObject.optString(JSON_KEY_RUNTIME_PERMISSION_REQUEST);
                useInAppBrowserStr = jsonObject.optString(JSON_KEY_USE_IN_APP_BROWSER);

                // Passing null as the default keeps adServerUrl null for a missing key, so the
                // override further down is skipped.
                adServerUrl = jsonObject.optString(JSON_KEY_AD_SERVER_URL, null);
                String logLevelStr = jsonObject.optString(JSON_KEY_LOG_LEVEL, LOG_LEVEL.none.name());
                isTestModeEnabled = jsonObject.optBoolean(JSON_KEY_ENABLE_TEST_ADS, false);
                isLocationDectionEnabled = jsonObject.optBoolean(JSON_KEY_ENABLE_LOCATION_DETECTION, true);

                if (!TextUtils.isEmpty(logLevelStr)) {
                    // valueOf needs the exact constant name, such as "none"; any other text throws
                    // IllegalArgumentException, which the catch below handles.
                    logLevel = LOG_LEVEL.valueOf(logLevelStr);
                }
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                Log.e(TAG, "Error while parsing serverParameter string received from adMob. ServerParameter string received: " + serverParameter);
                Log.printStackTrace(e);
            }
        } else if (mBannerListener != null) {
            mBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        // Reached when the key is missing or empty, or when parsing failed before the ad unit ID
        // was read.
        if (TextUtils.isEmpty(adUnitId)) {
            if (mBannerListener != null) {
                mBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
        } else {

            mZaprBannerAd = new ZaprBannerAd(context);

            /** Set log level*/
            Log.setLogLevel(logLevel);

            /** Set the Ad Unit ID of AdView. **/
            mZaprBannerAd.setAdUnitId(adUnitId);

            /** Enable or disable location detection for the SDK. Default is enabled **/
            mZaprBannerAd.setLocationDetectionEnabled(isLocationDectionEnabled);

            /** Enable or disable test ads. Default is disabled **/
            mZaprBannerAd.setTestModeEnabled(isTestModeEnabled);

            /** Override the ad server URL only when one is configured. **/
            if (adServerUrl != null) mZaprBannerAd.setAdServerUrl(adServerUrl);

            // The listener field is assigned at construction, so it is already non-null here even
            // though it is declared lower in the class.
            mZaprBannerAd.setBannerAdEventListener(mZaprBannerEventListener);


            // Runs after the testAds value was passed, so the AdMob request's testing flag is the
            // last test-mode value the ad receives.
            mZaprBannerAd.setTestModeEnabled(mediationAdRequest.isTesting());

            UserInfo userInfo = new UserInfo();
            // Only the year is sent, read through a default-time-zone Calendar; for example, a
            // birthday in 1990 gives yob 1990.
            if (mediationAdRequest.getBirthday() != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(mediationAdRequest.getBirthday());
                userInfo.setYob(cal.get(Calendar.YEAR));
            }

            int gender = mediationAdRequest.getGender();
            // Any gender other than male or female leaves gender unset on UserInfo.
            switch (gender) {
                case AdRequest.GENDER_MALE:
                    userInfo.setGender("M");
                    break;
                case AdRequest.GENDER_FEMALE:
                    userInfo.setGender("F");
                    break;
                default:
                    break;
            }

            mZaprBannerAd.setUserInfo(userInfo);

            // Only text equal to "false" after trimming and lowercasing turns prompting off; for
            // example, " FALSE " disables it, while "no", "0" or a missing key keep it on.
            if (!TextUtils.isEmpty(permRequestStr) && TextUtils.equals(permRequestStr.trim().toLowerCase(), "false")) {
                mZaprBannerAd.setRequestForPermissionsEnabled(false);
            } else {
                mZaprBannerAd.setRequestForPermissionsEnabled(true);//default true
            }

            // Same rule as the permission flag: only a trimmed, case-insensitive "false" disables
            // the in-app browser.
            if (!TextUtils.isEmpty(useInAppBrowserStr) && TextUtils.equals(useInAppBrowserStr.trim().toLowerCase(), "false")) {
                mZaprBannerAd.setUseInAppBrowser(false);
            } else {
                mZaprBannerAd.setUseInAppBrowser(true);//default true
            }

            // Outcomes are reported through the event listener registered above.
            mZaprBannerAd.loadAd();
        }

    }

    @Override
    public void onDestroy() {
        // The null check covers a destroy before any accepted request, and clearing the field
        // turns a second call into a no-op.
        if (mZaprBannerAd != null) {
            mZaprBannerAd.destroy();
            mZaprBannerAd = null;
        }
    }

    /**
     * Lifecycle pause and resume are not forwarded to the banner.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    /**
     * Listener for ZaprAds SDK Banner Ad
     */
    private ZaprBannerAdEventListener mZaprBannerEventListener = new ZaprBannerAdEventListener() {
        @Override
        public void onBannerAdLoaded() {
            // A callback that arrives with no stored AdMob listener is dropped.
            if (mBannerListener != null) {
                // The banner fills its parent's width and wraps its content height before it is
                // handed to AdMob as the loaded view.
                mZaprBannerAd.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mBannerListener.onAdLoaded(mZaprBannerAd);
            }
        }

        @Override
        public void onBannerAdClicked() {
            if (mBannerListener != null) {
                mBannerListener.onAdClicked();
            }
        }

        @Override
        public void onFailedToLoadBannerAd(int errorCode, String errorMessage) {
            if (mBannerListener != null) {
                // Map Zapr SDK error codes to AdMob error codes
                switch (errorCode) {
                    // Codes 1004 and 1009 become invalid request, 1001 becomes no fill, and 1002
                    // and 1003 become network error; the last group and any unlisted code become
                    // internal error, so 1010 yields ERROR_CODE_INTERNAL_ERROR.
                    case 1004:
                    case 1009:
                        mBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                        break;
                    case 1001:
                        mBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                        break;
                    case 1002:
                    case 1003:
                        mBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                        break;
                    case 1005:
                    case 1006:
                    case 1007:
                    case 1011:
                    default:
                        mBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                        break;
                }
            }
        }
    };
}
