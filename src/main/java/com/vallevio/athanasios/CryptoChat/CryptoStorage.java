package com.vallevio.athanasios.CryptoChat;

import java.io.File;
import java.util.ArrayList;

/**
 * The host activity's side of the pages, dialogs and action bar: the password and crypto engine,
 * the chats, the app folder and the send queues.
 */
public interface CryptoStorage {
    void addChat(String chatName);
    void reloadChats();
    ArrayList<String> getChatNames();
    boolean chatExists(String chatName);
    void saveToChat(String text, boolean fromMe);
    void setPassword(String newPassword);
    File[] listFiles();
    void showOutboxCount();
    File getStorageDir();
    boolean addTextToOutbox(String text);
    boolean addFileToOutbox(String filePath);
    ChatStorage openSession();
    void restoreTextCharset();
    String getCharsetName();
    int getLanguageFlag();
    void openDeleteActivity();
    void openOutbox();
    CryptoEngine getCryptoEngine();
}
