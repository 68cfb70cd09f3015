/* Stand-in for the ad SDK: not the real SDK, which no registry serves. */
package com.zalteza.zapr.basesdk;

import com.zalteza.zapr.basesdk.model.UserInfo;

/** The setters that the three stand-in ads share; each keeps its values in its AdSettings. */
public interface ConfigurableAd {

    AdSettings settings();

    default void setAdUnitId(String adUnitId) {
        settings().adUnitId = adUnitId;
    }

    default void setAdServerUrl(String adServerUrl) {
        settings().adServerUrl = adServerUrl;
    }

    default void setTestModeEnabled(boolean enabled) {
        settings().testMode = enabled;
    }

    default void setLocationDetectionEnabled(boolean enabled) {
        settings().locationDetection = enabled;
    }

    default void setRequestForPermissionsEnabled(boolean enabled) {
        settings().permissionRequest = enabled;
    }

    default void setUseInAppBrowser(boolean enabled) {
        settings().inAppBrowser = enabled;
    }

    default void setUserInfo(UserInfo userInfo) {
        settings().userInfo = userInfo;
    }
}
