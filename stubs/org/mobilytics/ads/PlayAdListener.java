/*
 * Stand-in for the ad network's PlayAdListener, which no registry here serves.
 */
package org.mobilytics.ads;

public interface PlayAdListener {
    void onStart();

    void onAdComplete();

    void onAdError(String s);

    void onAdClose();

    void onAdClick();
}
