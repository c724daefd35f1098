/*
 * Plain holder for a file count and byte total, filled by FileBrowser.measure.
 */
package com.vallevio.athanasios.CryptoChat.files;

public class FolderStats {

    public int fileCount;
    public long totalBytes;

}
