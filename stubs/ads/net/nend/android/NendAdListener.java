package net.nend.android;

/**
 * Stand-in for the Nend ad SDK's listener (no ad network here): the reports that the stand-in
 * NendAdView makes.
 */
public interface NendAdListener {
    void onReceiveAd(NendAdView adView);

    void onFailedToReceiveAd(NendAdView adView);

    void onClick(NendAdView adView);
}
