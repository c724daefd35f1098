/*
 * Stand-in for the Mobile Ads listener (see AdView): only the "loaded" callback the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
