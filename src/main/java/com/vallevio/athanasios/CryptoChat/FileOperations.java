package com.vallevio.athanasios.CryptoChat;

import java.io.File;

/**
 * File actions of the Files page that its dialogs call back into.
 */
public interface FileOperations {
    void createFolder(String name);
    void backupDatabase();
    String getStorageRootPath();
    void renameItem(File selFile, String newName);
    void deleteAll();
    void deleteItem(File selFile);
    boolean containsFile(File targetFile);
    boolean fileExists(String targetName);
    void moveItem(String destination, String source);
}
