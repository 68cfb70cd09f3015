/* Stand-in for the ad SDK: not the real SDK, which no registry serves. */
package com.zalteza.zapr.basesdk;

import com.zalteza.zapr.basesdk.model.UserInfo;

/** The settings that each stand-in ad keeps, where the example and tests can read them back. */
public class AdSettings {
    public String adUnitId;
    public String adServerUrl;
    public boolean testMode;
    public boolean locationDetection;
    public boolean permissionRequest;
    public boolean inAppBrowser;
    public UserInfo userInfo;
}
