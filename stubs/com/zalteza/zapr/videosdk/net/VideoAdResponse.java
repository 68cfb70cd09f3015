/* Stand-in for the ad SDK's ad server response: not the real SDK, which no registry serves. */
package com.zalteza.zapr.videosdk.net;

/** Carries nothing: no ad server is here to answer. */
public class VideoAdResponse {
}
