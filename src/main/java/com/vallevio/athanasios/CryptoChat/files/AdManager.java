/*
 * Wraps one AdMob banner together with AdCounterDatabase. Callers place getAdView() in a layout,
 * call maybeShowAd() to request ads, and call destroy() to release both the view and the database.
 */
package com.vallevio.athanasios.CryptoChat.files;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Shows one banner and loads it on roughly one call in three; the loaded-ad count kept in
 * AdCounterDatabase rises by one each time onAdLoaded() fires.
 */
public class AdManager {

    private AdView adView = null;
    private AdRequest adRequest = null;
    private AdCounterDatabase adCounter;
    private AdListener adListener;
    private long currentTime;

    public AdManager(Context context) {


        // Initialize banner
        adView = new AdView(context);

        adView.setAdSize(AdSize.BANNER);
        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

        adCounter = new AdCounterDatabase(context);

        // The reset is tried only when the flag is already set. While the count stays under the
        // limit, the stored window start is not moved, so hits keep adding up across windows.
        if (adCounter.isLimitReached()) {
            adCounter.resetIfExpired(System.currentTimeMillis());
        }


        adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                adCounter.incrementHits();

            }
        };
        adView.setAdListener(adListener);
    }

    public AdView getAdView() {
        return adView;
    }

    public boolean maybeShowAd() {
        currentTime = System.currentTimeMillis();

        // True when the current millisecond count is divisible by 3; for example, 1002 gives true
        // and 1003 gives false. The limit flag is not consulted here.
        boolean showAd = (currentTime % 3) == 0;

        if (showAd) {

            // Built on the first load and reused for every later loadAd.
            if (adRequest == null) {
                adRequest = new AdRequest.Builder().build();
            }

            adView.loadAd(adRequest);
        }

        return showAd;
    }

    public boolean isLimitReached() {
        return adCounter.isLimitReached();
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Closes the helper; if the database is used again, the reopen checks in AdCounterDatabase
        // open it once more.
        adCounter.close();
    }
}
