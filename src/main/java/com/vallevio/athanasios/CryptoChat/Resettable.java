package com.vallevio.athanasios.CryptoChat;

/**
 * Stops the copy that a ProgressDialog shows.
 */
public interface Resettable {
    void reset();
}
