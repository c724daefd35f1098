package com.vallevio.athanasios.CryptoChat;

/**
 * Told by ConfirmDeleteDialog that the record was stored.
 */
public interface Reloadable {
    void onMessageSaved();
}
