/*
 * Adapts the ZaprRewardedVideoAd object to the MediationRewardedVideoAdAdapter interface, so a
 * mediation layer can drive a rewarded video through it. initialize reads a JSON config from the
 * serverParameters entry "parameter", builds and configures the ad object, and reports success or
 * failure to the mediation listener. loadAd attaches the internal event listener, maps the
 * request's birthday and gender into UserInfo and starts a pre-cached load. showVideo plays only
 * after the event listener's onAdReady has set the ready flag. The event listener turns SDK
 * callbacks into mediation callbacks and shares the ready, finished and reward fields with the
 * adapter, so initialize must precede loadAd, which must precede showVideo.
 */
package com.zalteza.zapr.mediation.admob;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.model.UserInfo;
import com.zalteza.zapr.videosdk.ZaprRewardedVideoAd;
import com.zalteza.zapr.videosdk.ZaprRewardedVideoAdEventListener;
import com.zalteza.zapr.videosdk.net.VideoAdResponse;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoAdapter implements MediationRewardedVideoAdAdapter {

    /**
     * Keys for parsing the serverParameter string
     */
    private static final String JSON_KEY_AD_UNIT_ID = "adUnitId";
    private static final String JSON_KEY_AD_SERVER_URL = "adServerUrl";
    private static final String JSON_KEY_LOG_LEVEL = "logLevel";
    private static final String JSON_KEY_ENABLE_TEST_ADS = "testAds";
    private static final String JSON_KEY_ENABLE_LOCATION_DETECTION = "detectLocation";
    private static final String JSON_KEY_RUNTIME_PERMISSION_REQUEST = "permissionRequest";
    private static final String JSON_KEY_USE_IN_APP_BROWSER = "useInAppBrowser";
    /**
     * These two values build the RewardItem handed over at video finish when the onVideoCompleted
     * path fails with NoSuchMethodError.
     */
    private static final String JSON_KEY_REWARD_AMOUNT = "rewardAmount";
    private static final String JSON_KEY_REWARD_NAME = "rewardName";

    /**
     * Constant used for logging
     */
    private static final String TAG = VideoAdapter.class.getSimpleName();

    /**
     * Instance variables
     */
    private MediationRewardedVideoAdListener mMediationRewardedVideoAdListener;
    /**
     * Created only when initialize finds a non-empty ad unit id; while null, loadAd and onDestroy
     * do nothing and showVideo only logs.
     */
    private ZaprRewardedVideoAd mZaprRewardedVideoAd;
    private boolean mIsInitialized;
    /**
     * Set by onAdReady and cleared by loadAd, load errors and player close, so showVideo plays
     * only an ad that finished loading and was not yet closed.
     */
    private boolean mIsAdReady;
    /**
     * Keeps completion or reward from being reported twice for one playback; showVideo and errors
     * reset it.
     */
    private boolean mIsVideoFinished;
    /**
     * True once onVideoCompleted has been delivered; onVideoAdRewardGratified grants a reward only
     * in that case, because otherwise the reward was already sent at finish.
     */
    private boolean isAdmobOnVideoCompletedMethodPresent = false;
    /**
     * Filled from the JSON config, and later replaced by the SDK's values in
     * onVideoAdRewardGratified.
     */
    private String mRewardName = "";
    private int mRewardAmount = 0;

    /**
     * Initialize the SDK instance.
     *
     * Note:
     * 1. Following parameters can be obtained by the adapter from config required from
     * its serverParameters Bundle:
     * a. AdUnit ID
     * b. LogLevel
     * c. EnableTestMode
     */
    @Override
    public void initialize(Context context, MediationAdRequest mediationAdRequest,
                           String str, MediationRewardedVideoAdListener mediationRewardedVideoAdListener,
                           Bundle serverParameters, Bundle mediationExtras) {
        mMediationRewardedVideoAdListener = mediationRewardedVideoAdListener;
        String adUnitId = null;
        Log.LOG_LEVEL logLevel = Log.LOG_LEVEL.none;
        String adServerUrl = null;
        String permRequestStr = null;
        String useInAppBrowserStr = null;

        //By default, test mode is disabled and location detection is enabled.
        boolean isTestModeEnabled = false;
        boolean isLocationDectionEnabled = true;

        // The whole config arrives as one JSON string under the key "parameter".
        String serverParameter = serverParameters.getString("parameter");

        if (!TextUtils.isEmpty(serverParameter)) {
            try {
                JSONObject jsonObject = new JSONObject(serverParameter);
                // A missing key yields "", which the empty check below treats as a failed
                // initialization.
                adUnitId = jsonObject.optString(JSON_KEY_AD_UNIT_ID);
                // The null fallback keeps an absent URL null, so the setAdServerUrl call below is
                // skipped and the SDK's own setting stays.
                adServerUrl = jsonObject.optString(JSON_KEY_AD_SERVER_URL, null);
                permRequestStr = jsonObject.optString(JSON_KEY_RUNTIME_PERMISSION_REQUEST);
                useInAppBrowserStr = jsonObject.optString(JSON_KEY_USE_IN_APP_BROWSER);
                isTestModeEnabled = jsonObject.optBoolean(JSON_KEY_ENABLE_TEST_ADS, false);
                isLocationDectionEnabled = jsonObject.optBoolean(JSON_KEY_ENABLE_LOCATION_DETECTION, true);
                mRewardName =  jsonObject.optString(JSON_KEY_REWARD_NAME, "");
                // optInt yields 0 when the key is missing or not numeric.
                mRewardAmount = jsonObject.optInt(JSON_KEY_REWARD_AMOUNT);
                // The default "none" must match a LOG_LEVEL constant name exactly, because valueOf
                // is case-sensitive: "NONE" would throw and end parsing.
                String logLevelStr = jsonObject.optString(JSON_KEY_LOG_LEVEL, "none");
                if (!TextUtils.isEmpty(logLevelStr)) {
                    // valueOf throws IllegalArgumentException for a name that is not a LOG_LEVEL
                    // constant. Parsing then stops here, so the ad unit id and the reward are
                    // kept and the log level stays none.
                    logLevel = Log.LOG_LEVEL.valueOf(logLevelStr);
                }
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                // Execution continues after logging, so malformed JSON leaves adUnitId null and
                // the empty check below reports the failure.
                Log.e(TAG, "Error while parsing serverParameter string received" +
                        " from adMob. ServerParameter string received: " + serverParameter);
                Log.printStackTrace(e);
            }
        } else {
            // A missing or empty config fails at once, without reaching the ad unit id check.
            if (null != mMediationRewardedVideoAdListener) {
                mMediationRewardedVideoAdListener.onInitializationFailed(this, AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
            return;
        }
        //Handle invalid ad unit id
        if (TextUtils.isEmpty(adUnitId)) {
            if (null != mMediationRewardedVideoAdListener) {
                mMediationRewardedVideoAdListener.onInitializationFailed(this, AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
        } else {
            mZaprRewardedVideoAd = new ZaprRewardedVideoAd(context);
            // The log level is set through the static Log class, so it affects all logging through
            // that class, not just this ad.
            Log.setLogLevel(logLevel);
            mZaprRewardedVideoAd.setAdUnitId(adUnitId);
            mZaprRewardedVideoAd.setTestModeEnabled(isTestModeEnabled);
            mZaprRewardedVideoAd.setLocationDetectionEnabled(isLocationDectionEnabled);
            if (adServerUrl != null) {
                mZaprRewardedVideoAd.setAdServerUrl(adServerUrl);
            }
            // Only the word "false" disables permission requests, ignoring case and surrounding
            // spaces: " FALSE " trims and lowercases to "false" and disables, while a missing
            // value or "no" leaves them enabled.
            if (!TextUtils.isEmpty(permRequestStr) &&
                    TextUtils.equals(permRequestStr.trim().toLowerCase(), "false")) {
                mZaprRewardedVideoAd.setRequestForPermissionsEnabled(false);
            } else {
                mZaprRewardedVideoAd.setRequestForPermissionsEnabled(true);
            }
            // Same rule as the permission flag: only "false" turns the in-app browser off.
            if (!TextUtils.isEmpty(useInAppBrowserStr) &&
                    TextUtils.equals(useInAppBrowserStr.trim().toLowerCase(), "false")) {
                mZaprRewardedVideoAd.setUseInAppBrowser(false);
            } else {
                mZaprRewardedVideoAd.setUseInAppBrowser(true);
            }
            mIsInitialized = true;
            // Success is reported only after every setting has been applied to the ad object.
            mMediationRewardedVideoAdListener.onInitializationSucceeded(this);
        }
    }

    /**
     * Load the Ad.
     */
    @Override
    public void loadAd(MediationAdRequest mediationAdRequest, Bundle serverParameters, Bundle mediationExtras) {
        if (null != mZaprRewardedVideoAd) {
            // The listener is attached on each load, so SDK callbacks reach this adapter only
            // after loadAd has run.
            mZaprRewardedVideoAd.setZaprRewardedVideoAdEventListener(mZaprVideoAdEventListener);
            // The request's testing flag overrides the testAds value that initialize applied.
            mZaprRewardedVideoAd.setTestModeEnabled(mediationAdRequest.isTesting());
            UserInfo userInfo = new UserInfo();

            //Map user's yob, if present
            if (null != mediationAdRequest.getBirthday()) {
                // Only the year is kept: a birthday in 1990 gives a yob of 1990.
                Calendar cal = Calendar.getInstance();
                cal.setTime(mediationAdRequest.getBirthday());
                userInfo.setYob(cal.get(Calendar.YEAR));
            }

            //Map user's sex
            int gender = mediationAdRequest.getGender();
            // Any gender other than male or female leaves the gender unset on UserInfo.
            switch (gender) {
                case AdRequest.GENDER_MALE:
                    userInfo.setGender("M");
                    break;
                case AdRequest.GENDER_FEMALE:
                    userInfo.setGender("F");
                    break;
                default:
                    //Do nothing.
            }

            mZaprRewardedVideoAd.setUserInfo(userInfo);
            //When preCaching is enabled, the SDK will download the video ad when loadAd method is
            //called.
            mZaprRewardedVideoAd.setPreCachingEnabled(true);
            // Cleared before loading, so showVideo cannot replay an earlier ad until onAdReady
            // fires for this load.
            mIsAdReady = false;
            mZaprRewardedVideoAd.loadAd();
        }
    }

    /**
     * Displays the ad if the ad object exists and the ad is ready.
     */
    @Override
    public void showVideo() {
        // Reset so that finishing this playback can report completion again; when the ad is not
        // ready, the call only logs and sends no callback to the listener.
        mIsVideoFinished = false;
        if (null != mZaprRewardedVideoAd && mIsAdReady) {
            mZaprRewardedVideoAd.showVideoAd();
        }  else {
            android.util.Log.e(TAG, "#ZAPR# Video ad not ready to play. Try calling showVideo after some time.");
        }
    }

    /**
     * Returns whether the SDK has been initalized or not.
     */
    @Override
    public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override
    public void onDestroy() {
        if (null != mZaprRewardedVideoAd) {
            // The initialized flag is cleared only when an ad object exists; after a failed
            // initialize it was never set.
            mIsInitialized = false;
            mZaprRewardedVideoAd.destroy();
        }
    }


    /**
     * The Zapr SDK will do nothing when this method is called.
     */
    @Override
    public void onPause() {
    }

    /**
     *  The Zapr SDK will do nothing when this method is called.
     */
    @Override
    public void onResume() {
    }

    /**
     * Implement a RewardItem
     */
    private class ZaprReward implements RewardItem {

        @Override
        public String getType() {
            // Never returns null: mRewardName can become null via rewardType in the gratification
            // callback, and isEmpty(null) is true, so "" is returned.
            return TextUtils.isEmpty(mRewardName) ? "" : mRewardName;
        }

        @Override
        public int getAmount() {
            // Reads the outer field when called, not when the item was created, so it reflects the
            // latest reward values.
            return mRewardAmount;
        }
    }

    /**
     * Implement ZaprRewardedVideoListener and its callback methods.
     */
    private ZaprRewardedVideoAdEventListener mZaprVideoAdEventListener = new ZaprRewardedVideoAdEventListener() {
        @Override
        public void onResponseReceived(VideoAdResponse videoAdResponse) {
            Log.i(TAG, "Video ad response received.");
        }

        @Override
        public void onAdReady(VideoAdResponse vastResponse, String vastXml) {
            // The flag is set before notifying, so a showVideo made from within onAdLoaded already
            // sees the ad as ready.
            mIsAdReady = true;
            if (null != mMediationRewardedVideoAdListener) {
                mMediationRewardedVideoAdListener.onAdLoaded(VideoAdapter.this);
            }
        }

        @Override
        public void onVideoAdError(int errorCode, String errorMessage) {
            mIsAdReady = false;
            mIsVideoFinished = false;
            if (null != mMediationRewardedVideoAdListener) {
                //Map Zapr error codes to AdMob error codes
                switch (errorCode) {
                    // Any code not listed falls back to an internal error.
                    case 1001:
                        mMediationRewardedVideoAdListener.onAdFailedToLoad(VideoAdapter.this, AdRequest.ERROR_CODE_NO_FILL);
                        break;
                    case 1002:
                    case 1003:
                        mMediationRewardedVideoAdListener.onAdFailedToLoad(VideoAdapter.this, AdRequest.ERROR_CODE_NETWORK_ERROR);
                        break;
                    case 1004:
                    case 1009:
                        mMediationRewardedVideoAdListener.onAdFailedToLoad(VideoAdapter.this, AdRequest.ERROR_CODE_INVALID_REQUEST);
                        break;
                    case 1005:
                    case 1006:
                    case 1007:
                    case 1011:
                        mMediationRewardedVideoAdListener.onAdFailedToLoad(VideoAdapter.this, AdRequest.ERROR_CODE_INTERNAL_ERROR);
                        break;
                    default:
                        // Any code not listed above is reported the same way as the listed
                        // internal-error codes.
                        mMediationRewardedVideoAdListener.onAdFailedToLoad(VideoAdapter.this, AdRequest.ERROR_CODE_INTERNAL_ERROR);
                        break;
                }
            }
        }

        @Override
        public void onVideoAdStarted() {
            if (null != mMediationRewardedVideoAdListener) {
                mMediationRewardedVideoAdListener.onVideoStarted(VideoAdapter.this);
            }
        }

        @Override
        public void onVideoAdClicked() {
            if (null != mMediationRewardedVideoAdListener) {
                mMediationRewardedVideoAdListener.onAdClicked(VideoAdapter.this);
            }
        }

        @Override
        public void onVideoAdFinished() {
            try {
                // If the listener's runtime class has no onVideoCompleted method, the JVM throws
                // NoSuchMethodError here, and the catch below grants the reward directly instead.
                if (!mIsVideoFinished && mMediationRewardedVideoAdListener != null) {
                    mMediationRewardedVideoAdListener.onVideoCompleted(VideoAdapter.this);
                    isAdmobOnVideoCompletedMethodPresent = true;
                }
                mIsVideoFinished = true;
            }
            catch (NoSuchMethodError e) {
                if (!mIsVideoFinished && mMediationRewardedVideoAdListener != null) {
                    // Fallback reward built from the name and amount in the JSON config, since the
                    // gratification callback will not report one with the flag false.
                    mMediationRewardedVideoAdListener.onRewarded(VideoAdapter.this, new ZaprReward());
                    isAdmobOnVideoCompletedMethodPresent = false;
                }
                mIsVideoFinished = true;
            }
            catch (Exception | Error e) {
                // Any other failure is only logged; mIsVideoFinished keeps its earlier value, so a
                // later finish callback can still report.
                Log.printStackTrace(e);
            }
        }

        @Override
        public void onVideoAdRewardGratified(String rewardType, double rewardAmount) {
            try {
                // Granting here only after onVideoCompleted succeeded keeps the reward from being
                // sent twice, once here and once by the fallback at finish.
                if (isAdmobOnVideoCompletedMethodPresent && mMediationRewardedVideoAdListener != null) {
                    mRewardName = rewardType;
                    try {
                        // The cast drops the fraction, so 2.9 becomes 2; values beyond the int
                        // range are clamped to Integer.MIN_VALUE or MAX_VALUE.
                        mRewardAmount = (int) rewardAmount;
                    }
                    catch (Exception | Error e) {
                    }
                    mMediationRewardedVideoAdListener.onRewarded(VideoAdapter.this, new ZaprReward());
                }
            } catch (Exception | Error e) {
                Log.printStackTrace(e);
            }
        }

        @Override
        public void onVideoPlayerClosed() {
            // After closing, the ad counts as no longer ready, so another loadAd and onAdReady are
            // needed before the next showVideo.
            mIsAdReady = false;
            if (null != mMediationRewardedVideoAdListener) {
                mMediationRewardedVideoAdListener.onAdClosed(VideoAdapter.this);
            }
        }
    };
}
