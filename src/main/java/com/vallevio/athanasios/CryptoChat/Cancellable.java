package com.vallevio.athanasios.CryptoChat;

/**
 * Called by CustomView2 when its animation ends.
 */
public interface Cancellable {
    void onAnimationFinished();
}
