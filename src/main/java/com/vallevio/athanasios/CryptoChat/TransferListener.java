package com.vallevio.athanasios.CryptoChat;

/**
 * ChatActivity's side of the chat dialogs.
 */
public interface TransferListener {
    void deleteMessage(long rowId);
    void moveToOtherSide(EncryptionRecord record, long rowId);
    void unlockMessage(String password, int position);
}
