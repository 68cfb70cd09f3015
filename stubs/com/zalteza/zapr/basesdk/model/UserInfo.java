/* Stand-in for the ad SDK's user targeting: not the real SDK, which no registry serves. */
package com.zalteza.zapr.basesdk.model;

/** Keeps the year of birth and the gender that an adapter sets. */
public class UserInfo {

    private int mYob;
    private String mGender;

    public void setYob(int yob) {
        mYob = yob;
    }

    public int getYob() {
        return mYob;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    public String getGender() {
        return mGender;
    }
}
