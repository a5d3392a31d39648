/*
 * Runs MainActivity under Robolectric with the shadowed WifiManager and a temporary ARP file. The
 * tests check that the switches start and stop the soft AP with saved or default settings, that
 * destroying the screen stops it, and that reachable ARP entries turn into clickable circles.
 * setUp writes the file and points WifiHotspotManager.arpTablePath at it before the activity is
 * built. Work done on background threads reports back through the main looper, so waitFor
 * alternates short sleeps with idling that looper.
 */
package com.bratedex.wifihotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Switching the hotspot on and off, and the clients it shows, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HotspotTest {
    /**
     * A header line plus three rows: two with flags 0x2 and one with flags 0x0, so loadArpTable
     * should give three entries and the screen two circles.
     */
    private static final String ARP_TABLE =
            "IP address       HW type     Flags       HW address            Mask     Device\n"
            + "127.0.0.2        0x1         0x2         aa:bb:cc:00:00:02     *        wlan0\n"
            + "127.0.0.3        0x1         0x2         aa:bb:cc:00:00:03     *        wlan0\n"
            + "127.0.0.4        0x1         0x0         00:00:00:00:00:00     *        wlan0\n";

    /**
     * A new folder per test, removed afterwards, so each test gets its own ARP file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowHotspotWifiManager radio;

    @Before
    public void setUp() throws Exception {
        // Only loopback addresses are probed.
        File table = folder.newFile("arp");
        Files.write(table.toPath(), ARP_TABLE.getBytes());
        // The path is static and outlives the test, so every setUp must set it again before the
        // activity is built.
        WifiHotspotManager.arpTablePath = table.getPath();
        // setup() drives create, start and resume; the idle after it runs what those steps posted
        // to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // The extracted shadow gives access to isWifiApEnabled, which the tests use to see whether
        // the soft AP is on.
        radio = Shadow.extract(activity.getSystemService(Context.WIFI_SERVICE));
    }

    @After
    public void tearDown() {
        // A poll loop left running would hold up the serial AsyncTask executor for later tests.
        if (activity.findViewById(R.id.switch_on).getVisibility() == View.VISIBLE)
            activity.findViewById(R.id.switch_on).performClick();
        // pollTask is null when the hotspot was never switched on in this test.
        waitFor(() -> activity.pollTask == null || pollFinished());
    }

    private boolean pollFinished() {
        // FINISHED is set only after the task's completion callback has run, and that callback is
        // posted to the main looper, so callers must keep idling it.
        return ((AsyncTask<?, ?, ?>) activity.pollTask).getStatus() == AsyncTask.Status.FINISHED;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background tasks have brought the condition about. */
    private static void waitFor(BooleanSupplier condition) {
        // A ten-second deadline; the assertion below fails the test once it passes rather than
        // letting it hang.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The pause gives background threads time to work before the looper is drained
                // again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        // One more drain after the condition holds, so anything posted meanwhile has run before
        // the caller asserts.
        idle();
    }

    private void switchOn() {
        // switch_off is the control shown while the hotspot is off; clicking it turns the hotspot
        // on.
        activity.findViewById(R.id.switch_off).performClick();
        // waitFor returns at once if the soft AP is already on; otherwise it idles the looper
        // until the shadow reports it on.
        waitFor(radio::isWifiApEnabled);
    }

    /**
     * Children that are not CircleView are skipped, so the count covers client circles only.
     */
    private ArrayList<CircleView> circles() {
        TRippleViewGroup ripple = activity.findViewById(R.id.ripple);
        ArrayList<CircleView> circles = new ArrayList<>();
        for (int i = 0; i < ripple.getChildCount(); i++)
            if (ripple.getChildAt(i) instanceof CircleView)
                circles.add((CircleView) ripple.getChildAt(i));
        return circles;
    }

    @Test
    public void switchOnStartsTheHotspotWithTheSavedNameAndPassword() {
        ((TextInputLayout) activity.findViewById(R.id.network_name_ly)).getEditText().setText("Office");
        ((TextInputLayout) activity.findViewById(R.id.password_ly)).getEditText().setText("secret-pass");
        // Saving before switching on makes the hotspot use the typed values instead of the
        // defaults.
        activity.findViewById(R.id.setting_btn).performClick();
        switchOn();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.switch_on).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.switch_off).getVisibility());
        assertFalse(activity.findViewById(R.id.network_name_ly).isEnabled());
        assertFalse(activity.findViewById(R.id.password_ly).isEnabled());
        assertFalse(activity.findViewById(R.id.setting_btn).isClickable());
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // Client WiFi is expected off, since openWifiHotspot disables it before starting the soft
        // AP.
        assertFalse(wifi.isWifiEnabled());
        // The shadow's startSoftAp stored the configuration it received, so this reads back
        // exactly what the app passed.
        WifiConfiguration config = wifi.getWifiApConfiguration();
        assertEquals("Office", config.SSID);
        assertEquals("secret-pass", config.preSharedKey);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }

    @Test
    public void switchOnBeforeAnySaveUsesTheDefaults() {
        switchOn();
        WifiConfiguration config = ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).getWifiApConfiguration();
        assertEquals(activity.getString(R.string.default_network_name), config.SSID);
        assertEquals(activity.getString(R.string.default_password), config.preSharedKey);
    }

    @Test
    public void switchOffStopsTheHotspotAndThePolling() {
        switchOn();
        activity.findViewById(R.id.switch_on).performClick();
        // Both must hold: the soft AP is off and the poll task has reached FINISHED.
        waitFor(() -> !radio.isWifiApEnabled() && pollFinished());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.switch_off).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.switch_on).getVisibility());
        assertTrue(activity.findViewById(R.id.network_name_ly).isEnabled());
        assertTrue(activity.findViewById(R.id.password_ly).isEnabled());
        assertTrue(activity.findViewById(R.id.setting_btn).isClickable());
    }

    @Test
    public void destroyingTheScreenTurnsTheHotspotOff() {
        switchOn();
        controller.pause().stop().destroy();
        // Checked without waiting, so the hotspot must already be off when destroy returns.
        assertFalse(radio.isWifiApEnabled());
        // The poll task may still be winding down, so the test waits for it before tearDown runs.
        waitFor(this::pollFinished);
    }

    @Test
    public void clientsShowAsCirclesThatTellTheirMacAndIp() {
        switchOn();
        // Two circles for the two rows with flags 0x2; the 0x0 row gets none.
        waitFor(() -> circles().size() == 2);

        Set<String> told = new HashSet<>();
        for (CircleView circle : circles()) {
            circle.performClick();
            // Each click is expected to open a new dialog, so the latest one belongs to this
            // circle.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.client_info_popup_title), shadowOf(dialog).getTitle().toString());
            told.add(shadowOf(dialog).getMessage().toString());
        }
        Set<String> expected = new HashSet<>();
        expected.add("MAC: aa:bb:cc:00:00:02\nIP: 127.0.0.2");
        expected.add("MAC: aa:bb:cc:00:00:03\nIP: 127.0.0.3");
        // A set is used because the test does not fix the order of the circles in the ripple
        // group.
        assertEquals(expected, told);

        activity.findViewById(R.id.switch_on).performClick();
        // Checked straight after the click, so the circles must be removed synchronously when the
        // hotspot is switched off.
        assertEquals(0, circles().size());
    }

    private static WifiHotspotManager.ArpEntry entry(String ip, String mac, String flags, boolean reachable) {
        WifiHotspotManager.ArpEntry entry = new WifiHotspotManager.ArpEntry();
        entry.ip = ip;
        entry.hwAddress = mac;
        entry.flags = flags;
        entry.reachable = reachable;
        return entry;
    }

    private static ArrayList<WifiHotspotManager.ArpEntry> list(WifiHotspotManager.ArpEntry... entries) {
        return new ArrayList<>(Arrays.asList(entries));
    }

    @Test
    public void updateClientsRules() {
        // Calls updateClients directly on the main thread, with no ARP file or polling involved.
        TRippleViewGroup ripple = activity.findViewById(R.id.ripple);
        WifiHotspotManager.ArpEntry client = entry("10.0.0.2", "aa:00:00:00:00:01", "0x2", true);
        ripple.updateClients(list(client));
        assertEquals("nothing is added while the ripple is stopped", 0, circles().size());

        ripple.startRipple();
        ripple.updateClients(list(client, entry("192.168.3.1", "aa:00:00:00:00:09", "0x2", true)));
        assertEquals("the phone's own address gets no circle", 1, circles().size());

        ripple.updateClients(list(entry("10.0.0.2", "aa:00:00:00:00:01", "0x0", true)));
        assertEquals("flags 0x0 lose the circle", 0, circles().size());

        // Each check below first restores the circle, so the second call alone is what removes it.
        ripple.updateClients(list(client));
        ripple.updateClients(list(entry("10.0.0.2", "aa:00:00:00:00:01", "0x2", false)));
        assertEquals("an unreachable client loses the circle", 0, circles().size());

        ripple.updateClients(list(client));
        ripple.updateClients(list());
        assertEquals("a MAC that leaves the list loses the circle", 0, circles().size());
        ripple.updateClients(list(client));
        assertEquals("and gets it back when it returns", 1, circles().size());
        // Stopped again so the ripple is left as the test found it.
        ripple.stopRipple();
    }

    @Test
    public void loadArpTableSkipsTheHeaderAndReadsEachEntry() {
        ArrayList<WifiHotspotManager.ArpEntry> clients = new ArrayList<>();
        new WifiHotspotManager(RuntimeEnvironment.getApplication()).loadArpTable(clients);

        // Three entries: the header line is dropped and every following row is kept, whatever its
        // flags.
        assertEquals(3, clients.size());
        WifiHotspotManager.ArpEntry first = clients.get(0);
        assertEquals("127.0.0.2", first.ip);
        assertEquals("aa:bb:cc:00:00:02", first.hwAddress);
        assertEquals("0x2", first.flags);
        assertTrue(first.reachable);
        // The flags 0x0 row is still loaded; dropping it is left to updateClients.
        assertEquals("0x0", clients.get(2).flags);
    }
}
