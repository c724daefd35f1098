/*
 * Reports whether external storage can be read, querying the state afresh on every isAvailable
 * call; both mounted and read-only mounted count as available, and every other state as
 * unavailable.
 */
package com.vallevio.athanasios.CryptoChat;

import android.os.Environment;

public class StorageUtils {
    private static boolean mediaAvailable;

    private static void refreshState(){
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)
                ||Environment.MEDIA_MOUNTED.equals(state)||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mediaAvailable=true;
        } else {

            mediaAvailable=false;
        }

    }

    public static boolean isAvailable(){
        refreshState();
        return mediaAvailable;
    }


}
