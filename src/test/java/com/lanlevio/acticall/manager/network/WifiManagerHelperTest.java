/*
 * Checks that WifiManagerHelper turns the Wi-Fi scan results set on Robolectric's WifiManager
 * shadow into a JSON array of "SSID - BSSID" strings, in scan order.
 */
package com.lanlevio.acticall.manager.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.lanlevio.acticall.AppTestSupport;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiManagerHelperTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so the next test starts from AppTestSupport's reset rather than
        // from the state this one leaves behind.
        AppTestSupport.resetApp();
    }

    /** One "SSID - BSSID" per scan result of the device, in its order. */
    @Test
    public void listsTheDevicesScanResults() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The helper reads this shadow's list back. Two results in a fixed order let one assertion
        // check both the string format and the order.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                scan("Bureau", "00:11:22:33:44:55"), scan("Invités", "66:77:88:99:aa:bb")));

        JSONArray wifi = WifiManagerHelper.getWifiJSONArray(app);

        assertEquals("[\"Bureau - 00:11:22:33:44:55\",\"Invités - 66:77:88:99:aa:bb\"]", wifi.toString());
    }

    /**
     * Only the two public fields that the helper's output uses are filled in; every other field of
     * the ScanResult keeps its default.
     */
    private static ScanResult scan(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        return result;
    }
}
