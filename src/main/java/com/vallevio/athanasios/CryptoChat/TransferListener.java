package com.vallevio.athanasios.CryptoChat;

/**
 * ChatActivity's side of the chat dialogs.
 */
public interface TransferListener {
    void onBytesSent(long rowId);
    void onFileSent(EncryptionRecord record, long rowId);
    void onTransferStatus(String fileName, int fileProgress);
}
