// Stand-in for the ad service's full-screen ad (SatView's stubs/): it keeps the last request it
// was asked to load. No ad is fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdRequest request;

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }
}
