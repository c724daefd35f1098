package com.vallevio.athanasios.CryptoChat;

import java.io.Serializable;

/**
 * One chat message: the sender flag (column "me"), the text (column "text") and the date
 * (column "date").
 */
public class EncryptionRecord implements Serializable {

    private boolean encrypted;
    private String filePath;
    private String hint;

    public EncryptionRecord() {
    }

    public EncryptionRecord(boolean encrypted, String filePath, String hint) {
        this.encrypted = encrypted;
        this.filePath = filePath;
        this.hint = hint;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
