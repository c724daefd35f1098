/*
 * Shares chat text and file attachments through the system chooser, optionally switching Bluetooth
 * and Wi-Fi to requested states first. setContent must be called before shareWithConnectivity,
 * because launchShare reads both lists. When either radio flag is true, a non-cancellable spinner
 * is shown, the radio changes are posted, and the chooser opens after a fixed wait; otherwise the
 * chooser opens at once.
 */
package com.vallevio.athanasios.CryptoChat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class ConnectionController {
    private Activity activity;
    private ProgressDialog progressDialog;
    private ArrayList<String> texts;
    private ArrayList<Uri> attachments;
    private String bluetoothMessage;
    private String wifiMessage;
    private String bothMessage;
    private String sendTitle;
   


    
    public ConnectionController(Activity activity) {
        this.activity=activity;
        final Handler handler = new Handler();
        // The user-visible strings are loaded once here, so the activity's resources are needed
        // only at construction.
        sendTitle = activity.getResources().getString(R.string.send_via);
        bothMessage=activity.getString(R.string.string106);
        wifiMessage=activity.getString(R.string.string107);
        bluetoothMessage=activity.getString(R.string.string108);
    }
    
    /**
     * Joins the lines, ending each with a newline, so ["a","b"] becomes "a\nb\n". With no
     * attachments it sends plain text; otherwise it sends content URIs for every file. It returns
     * without any notice when no app can handle the intent.
     */
    private void launchShare() {
        Intent intent;
        ArrayList<Uri> files = new ArrayList<Uri>();
        File file;
        Uri uri;
        String text = "";
        for (String line : texts) {
            text = text + line + "\n";
        }
        // attachments and texts must be non-null; an empty attachment list selects the single-send
        // path.
        if (attachments.size()==0){
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
            intent.putExtra(Intent.EXTRA_SUBJECT, "CryptoChat");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                return;
            }
        }
        else{
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            for (int i=0;i<attachments.size();i++) {
                // Each Uri's path becomes a File exposed through the package-name ".provider"
                // authority; getUriForFile throws IllegalArgumentException for a file outside that
                // provider's configured paths.
                file = new File(attachments.get(i).getPath());
                uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
                files.add(uri);
            }
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
            intent.putExtra(Intent.EXTRA_SUBJECT, "CryptoChat");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            // Grants the receiving app read access to the content URIs for the duration of the
            // share.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.putExtra(Intent.EXTRA_TEXT, text);
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                return;
            }


        }
            // Both branches reach this point only when some activity resolved the intent.
            activity.startActivity(Intent.createChooser(intent, sendTitle));
    }
    
    public void shareWithConnectivity(final boolean isBluetoothActive,final boolean isWifiActive){
        progressDialog=new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(true);
        // The spinner message names whichever radios were requested as on: both, Wi-Fi only or
        // Bluetooth only.
        if (isBluetoothActive||isWifiActive) {
            if (isBluetoothActive && isWifiActive) {
                progressDialog.setMessage(bothMessage);
            } else {
                if (isWifiActive) {
                    progressDialog.setMessage(wifiMessage);
                } else {
                    if (isBluetoothActive) {
                        progressDialog.setMessage(bluetoothMessage);
                    
                    }
                }
            }
            progressDialog.show();
            // Even with zero delay the toggle is posted, so it runs after show() has returned.
            final long DELAY = 0;
            final Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                public void run() {
                    setBluetoothEnabled(isBluetoothActive);
                    setWifiEnabled(isWifiActive);
                }
            }, DELAY);
            // After 3000 ms the spinner closes and the share starts, whether or not the radios
            // have finished switching.
            final long DELAY2 = 3000;
            final Handler handler2 = new Handler();
            handler2.postDelayed(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                    launchShare();
                }
            }, DELAY2);

        }
        else
            launchShare();
    }
    
    
    /**
     * Returns true when the device has no Bluetooth adapter or the adapter is already in the
     * requested state; otherwise it returns the result of the enable or disable request.
     */
    public boolean setBluetoothEnabled(boolean enabled) {
        boolean isEnabled=true;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter!=null){
            boolean isBluetoothEnabled  = bluetoothAdapter.isEnabled();

            if (enabled&&!isBluetoothEnabled){
                isEnabled=bluetoothAdapter.enable();
            }
            else{
                if (!enabled&&isBluetoothEnabled){
                    isEnabled =  bluetoothAdapter.disable();
                }
            }

        }
        return isEnabled;
    }


    /**
     * Stores the caller's lists themselves, so later changes to them affect the next share.
     */
    public void setContent(ArrayList<String> texts, ArrayList<Uri> attachments) {
        this.texts=texts;
        this.attachments=attachments;
    }

    /**
     * From Android Q on, nothing is toggled and true is returned. Below Q it returns false when
     * Wi-Fi is already in the requested state, and otherwise the result of the toggle request.
     */
    public boolean setWifiEnabled(boolean enabled) {
        boolean isEnabled=true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { 
            isEnabled=false;
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            boolean isWifiEnabled  = wifiManager.isWifiEnabled();
            if (enabled&&!isWifiEnabled){
                isEnabled = wifiManager.setWifiEnabled(true);
            }
            else{
                if (!enabled&&isWifiEnabled){
                    isEnabled = wifiManager.setWifiEnabled(false);
                }
            }
        }
        return isEnabled;
    }
}
