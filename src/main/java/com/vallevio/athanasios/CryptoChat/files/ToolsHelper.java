/*
 * Checks a fixed list of Android permissions for the given activity and asks the user for any that
 * are not granted, returning whether all of them were already held. The storage permissions, which
 * Android 13 and later no longer grant, are left out there.
 */
package com.vallevio.athanasios.CryptoChat.files;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class ToolsHelper{

    private String[] permissions = {"android.permission.INTERNET",
                                    "android.permission.BLUETOOTH",
                                    "android.permission.BLUETOOTH_ADMIN",
                                    "android.permission.BLUETOOTH_CONNECT",
                                    "android.permission.ACCESS_WIFI_STATE",
                                    "android.permission.CHANGE_WIFI_STATE",
                                    "android.permission.ACCESS_NETWORK_STATE",
                                    "android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.WRITE_EXTERNAL_STORAGE"};
    private AppCompatActivity activity;

    public ToolsHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    public boolean checkPermissions() {

        List<String> permissionsList = new ArrayList<>();

        for(String permission: this.permissions) {
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permission.endsWith("_EXTERNAL_STORAGE"))
               continue;
           // Only missing permissions are collected, so the system dialog never asks again for
           // ones already granted.
           if (ContextCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED) {
               permissionsList.add(permission);
           }
        }

        Log.v("Permission", String.valueOf(permissionsList.size()));

        if (!permissionsList.isEmpty()) {
            // An empty array makes toArray allocate a String[] of the right size.
            String[] permissions = new String[]{};
            // The request is asynchronous and its answer goes to the activity's
            // onRequestPermissionsResult with request code 100, so false here means not yet
            // granted rather than refused.
            ActivityCompat.requestPermissions(this.activity, permissionsList.toArray(permissions), 100);
            return false;
        }

        return true;
    }
}
