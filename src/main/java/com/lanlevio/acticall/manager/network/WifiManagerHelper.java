/*
 * Reads the Wi-Fi networks from the system's last scan and turns each one into an "SSID - BSSID"
 * string in a JSON array.
 */
package com.lanlevio.acticall.manager.network;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

import org.json.JSONArray;

public class WifiManagerHelper {

    /**
     * Returns the stored results of the most recent scan; it does not start a new scan.
     */
    public static List<ScanResult> getWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        return wifiManager.getScanResults();
    }

    public static JSONArray getWifiJSONArray(Context context) {
        List<ScanResult> result = getWifi(context);
        JSONArray jsonArray = new JSONArray();

        for (ScanResult scanResult : result) {
            jsonArray.put(scanResult.SSID + " - " + scanResult.BSSID);
        }

        return jsonArray;
    }
}
