package com.bratedex.wifihotspot;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Switches the WiFi hotspot through WifiManager's hidden soft AP calls and reads the clients from
 * the kernel's ARP table.
 */
public class WifiHotspotManager {
    /** The kernel's ARP table; a setting, so that tests and runs can give a file of their own. */
    static String arpTablePath = "/proc/net/arp";
    private static final int REACHABLE_TIMEOUT_MS = 300;
    private static final String logTag = WifiHotspotManager.class.getSimpleName();
    private WifiManager wifiManager;

    public WifiHotspotManager(Context context){
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    }

    public void openWifiHotspot(String ssid, String password){
        // The radio can't be a client and a hotspot at once.
        wifiManager.setWifiEnabled(false);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.preSharedKey = password;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        try {
            WifiManager.class.getMethod("startSoftAp", WifiConfiguration.class).invoke(wifiManager, config);
        } catch (Exception e) {
            Log.e(logTag, "startSoftAp failed", e);
        }
    }

    public void closeWifiHotspot(){
        try {
            WifiManager.class.getMethod("stopSoftAp").invoke(wifiManager);
        } catch (Exception e) {
            Log.e(logTag, "stopSoftAp failed", e);
        }
    }

    /** Adds one entry per line of the ARP table; its first line is the column header. */
    public void loadArpTable(ArrayList<ArpEntry> clients){
        try (BufferedReader reader = new BufferedReader(new FileReader(arpTablePath))) {
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null){
                // IP address, HW type, Flags, HW address, Mask, Device
                String[] columns = line.trim().split("\\s+");
                ArpEntry entry = new ArpEntry();
                entry.ip = columns[0];
                entry.flags = columns[2];
                entry.hwAddress = columns[3];
                entry.reachable = InetAddress.getByName(entry.ip).isReachable(REACHABLE_TIMEOUT_MS);
                clients.add(entry);
            }
        } catch (IOException e) {
            Log.e(logTag, "reading " + arpTablePath + " failed", e);
        }
    }

    public static class ArpEntry {
        public String ip;
        public String hwAddress;
        public String flags;
        public boolean reachable;
    }
}
