/*
 * Starts ad loads through the Google Mobile Ads SDK, adding every given keyword to the request,
 * for a banner AdView or for an interstitial.
 */
package pl.sylafen.satview;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Constants {
    /**
     * Does nothing for a null adView; adKeywords must not be null, and an empty array gives a
     * request with no keywords.
     */
    public static void showAd(Context context, final AdView adView, final String[] adKeywords){
        // check whether AdView exists;
        if (adView != null) {
            AdRequest.Builder builder = new AdRequest.Builder();
            for (String keyword : adKeywords) {
                builder.addKeyword(keyword);
            }
            adView.loadAd(builder.build());
        }
    }


    public static void requestInterstitialAd(Context context, final InterstitialAd ad, final String[] adKeywords) {
        if (ad != null) {
            AdRequest.Builder builder = new AdRequest.Builder();
            for (String keyword : adKeywords) {
                builder.addKeyword(keyword);
            }
            ad.loadAd(builder.build());
        }
    }
}
