package com.vallevio.athanasios.CryptoChat;

/**
 * DeleteActivity's side of its trash icon and InfoDialog.
 */
public interface Refreshable {
    void confirmDelete();
    void deleteChecked();
}
