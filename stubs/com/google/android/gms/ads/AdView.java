/*
 * Stand-in for the Mobile Ads banner view, which cannot be had here: a blank view that serves no
 * ads. A load reports "loaded" to the listener at once, so the app's own load cap runs.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;
    private int heightDp;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        heightDp = adSize.heightDp;
    }

    // A banner is as wide as it is let be and as high as its size says
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(heightDp * getResources().getDisplayMetrics().density);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adListener != null)
            adListener.onAdLoaded();
    }

    public void destroy() {
        adListener = null;
    }
}
