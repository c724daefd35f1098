package com.vallevio.athanasios.CryptoChat;

import java.io.Serializable;

/**
 * One chat message: the sender flag (column "me"), the text (column "text") and the date
 * (column "date").
 */
public class EncryptionRecord implements Serializable {

    private boolean fromMe;
    private String text;
    private String date;

    public EncryptionRecord() {
    }

    public EncryptionRecord(boolean fromMe, String text, String date) {
        this.fromMe = fromMe;
        this.text = text;
        this.date = date;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public void setFromMe(boolean fromMe) {
        this.fromMe = fromMe;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
