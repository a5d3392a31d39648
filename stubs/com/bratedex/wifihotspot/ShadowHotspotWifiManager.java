/*
 * Stand-in for the phone's WiFi radio: a Robolectric shadow of WifiManager that adds the hidden
 * soft AP (hotspot) calls, which Robolectric itself answers with false. startSoftAp keeps the
 * given configuration as the hotspot's and turns the hotspot on; stopSoftAp turns it off. The
 * rest of WifiManager's state (WiFi on/off, the AP configuration) is Robolectric's own.
 * Applied to every test and to the start through robolectric.properties.
 */
package com.bratedex.wifihotspot;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowHotspotWifiManager extends ShadowWifiManager {
    private volatile boolean apEnabled;

    @Implementation
    protected boolean startSoftAp(WifiConfiguration config) {
        setWifiApConfiguration(config);
        apEnabled = true;
        return true;
    }

    @Implementation
    protected boolean stopSoftAp() {
        apEnabled = false;
        return true;
    }

    @Implementation
    protected boolean isWifiApEnabled() {
        return apEnabled;
    }
}
