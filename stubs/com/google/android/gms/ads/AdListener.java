// Stand-in for the ad service's listener of an interstitial's events (see InterstitialAd).
package com.google.android.gms.ads;

public interface AdListener {
    void onAdClosed();

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();
}
