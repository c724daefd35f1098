package com.vallevio.athanasios.CryptoChat;

/**
 * MessageActivity's side of its trash icon and ExitConfirmDialog.
 */
public interface MessageListener {
    void confirmEmptyOutbox();
    void emptyOutbox();
}
