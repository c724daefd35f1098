package com.vallevio.athanasios.CryptoChat;

/**
 * Told by FileBrowser how a copy ended.
 */
public interface ConnectionListener {
    void showOperationResult(boolean moved, boolean isFolder);
}
