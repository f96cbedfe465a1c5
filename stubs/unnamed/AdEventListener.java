// Stand-in for the ad service's listener of an interstitial's events (see Interstitial).
package unnamed;

public interface AdEventListener {
    void onAdClosed();

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();
}
