/*
 * Runs a single screen that turns a Wi-Fi hotspot on and off and shows attached clients around a
 * ripple animation. Two switch images swap visibility to show the state. Tapping the off image
 * calls startHotspot, which locks the inputs, starts the ripple, opens the hotspot on a background
 * task with the name and password read from PrefsStore, and starts a ClientPollTask. That task
 * reads the ARP table every five seconds and hands each snapshot to
 * TRippleViewGroup.updateClients. The save button only writes the fields to PrefsStore, so an edit
 * reaches the hotspot at the next start and only if it was saved.
 */
package com.bratedex.wifihotspot;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity{
    private TRippleViewGroup rippleGroup;
    private ImageView switchOffView, switchOnView;
    private TextView settingButton;
    private WifiHotspotManager hotspotManager;
    private TextInputLayout networkNameLayout, passwordLayout;
    private TextInputLayout securityTypeLayout;

    private AlertDialog rateUsDialog;
    private PrefsStore prefs;
    private HashMap<String, WifiHotspotManager.ArpEntry> clientMap = new HashMap<>();
    /**
     * The current poll task: a new one is created on each start and cancelled on stop and in
     * onDestroy.
     */
    ClientPollTask pollTask;
    /**
     * This loop flag is written on the main thread and read by ClientPollTask on its background
     * thread. The loop checks it once per pass, so clearing it ends the loop after the current
     * sleep, or sooner when cancel(true) interrupts that sleep.
     */
    private boolean polling = false;

    private static final String logTag = MainActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Asks for any missing network permissions and, when settings cannot be written, opens the
        // system screen for that. The results are not awaited, so the rest of onCreate runs
        // straight away.
        checkPermissions();
        super.onCreate(savedInstanceState);
        prefs = new PrefsStore(this);
        setContentView(R.layout.activity_main);
        rippleGroup = findViewById(R.id.ripple);
        switchOffView = findViewById(R.id.switch_off);
        switchOnView = findViewById(R.id.switch_on);
        settingButton = findViewById(R.id.setting_btn);
        hotspotManager = new WifiHotspotManager(getApplicationContext());
        securityTypeLayout = findViewById(R.id.security_type_ly);
        networkNameLayout = findViewById(R.id.network_name_ly);
        passwordLayout = findViewById(R.id.password_ly);
        // The default texts are shown first, and loadSettings replaces both only when the name,
        // password and type were all saved.
        networkNameLayout.getEditText().setText(getString(R.string.default_network_name));
        passwordLayout.getEditText().setText(getString(R.string.default_password));

        setupSwitches();
        loadSettings();
        securityTypeLayout.setEnabled(false);
        settingButton.setClickable(true);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String network = networkNameLayout.getEditText().getText().toString();
                String password = passwordLayout.getEditText().getText().toString();
                // The type is fixed here and the security field is disabled in onCreate. The
                // stored value only serves as the third key that loadSettings requires before it
                // restores the fields.
                String security = "WPA";
                Log.e(logTag, "networkName="+network+"; security="+security);
                // Each putString commits on its own. These saved values are what startHotspot
                // reads, and nothing is pushed to a hotspot that is already running.
                prefs.putString("SEC_NETWORK_NAME_KEY", network);
                prefs.putString("SEC_PASSWORD_KEY", password);
                prefs.putString("SEC_TYPE_SHA_KEY", security);
                Toast.makeText(getApplicationContext(), getString(R.string.save_succ), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Neither the hotspot nor the poll loop outlives the activity. The close call runs on the
        // main thread, unlike the background calls in startHotspot and stopHotspot.
        if (hotspotManager != null)
            hotspotManager.closeWifiHotspot();
        polling = false;
        if (pollTask != null)
            pollTask.cancel(true);
    }

    @Override
    public void onBackPressed() {
        // Back never goes straight to super, because handleExit decides whether to finish or show
        // the rating dialog.
        handleExit();
    }

    /**
     * Restores both fields only when all three keys exist, so a partial save leaves the default
     * texts in place.
     */
    public void loadSettings(){
        String network = prefs.getString("SEC_NETWORK_NAME_KEY", null);
        String password = prefs.getString("SEC_PASSWORD_KEY", null);
        String security = prefs.getString("SEC_TYPE_SHA_KEY", null);

        if (network != null && password != null && security != null){
            networkNameLayout.getEditText().setText(network);
            passwordLayout.getEditText().setText(password);
        }
    }


    /**
     * Starts in the off state. Each image only handles the move away from the state it shows, and
     * the hidden image receives no taps, so a tap always lands on the one that matches the current
     * state.
     */
    private void setupSwitches(){
        switchOffView.setVisibility(View.VISIBLE);
        switchOnView.setVisibility(View.INVISIBLE);
        switchOnView.setClickable(true);
        switchOnView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                stopHotspot();
            }
        });

        switchOffView.setClickable(true);
        switchOffView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                startHotspot();
            }
        });

    }

    /**
     * Locks the name and password fields and the save button while the hotspot runs. The gray
     * background marks the button as inactive.
     */
    private void setInputsEnabled(boolean on){
        passwordLayout.setEnabled(on);
        networkNameLayout.setEnabled(on);
        settingButton.setClickable(on);
        if (!on)
            settingButton.setBackgroundColor(getResources().getColor(R.color.grayColor));
        else
            settingButton.setBackgroundColor(getResources().getColor(R.color.rippelColor));
    }

    private void startHotspot(){
        switchOnView.setVisibility(View.VISIBLE);
        switchOffView.setVisibility(View.INVISIBLE);
        rippleGroup.startRipple();
        setInputsEnabled(false);

        // Reads the saved values, not the text in the fields, and falls back to the default
        // strings when nothing was saved.
        final String ssid = prefs.getString("SEC_NETWORK_NAME_KEY", getString(R.string.default_network_name));
        final String password = prefs.getString("SEC_PASSWORD_KEY", getString(R.string.default_password));
        // execute() queues tasks on AsyncTask's default serial executor, so the poll task started
        // below only begins after openWifiHotspot returns.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                hotspotManager.openWifiHotspot(ssid, password);
                return null;
            }
        }.execute();
        // polling must be true before execute, because the loop exits at once if its first check
        // reads false.
        polling = true;
        pollTask = new ClientPollTask();
        pollTask.execute();

    }

    private void stopHotspot(){
        switchOnView.setVisibility(View.INVISIBLE);
        switchOffView.setVisibility(View.VISIBLE);
        rippleGroup.stopRipple();
        setInputsEnabled(true);
        // On the serial executor this close task waits behind the still-running poll loop.
        // Clearing polling and cancelling below is what ends that loop and lets the close run.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                hotspotManager.closeWifiHotspot();
                return null;
            }
        }.execute();

        polling = false;
        // cancel(true) interrupts the poll thread's sleep, so the loop rechecks polling and exits
        // without waiting out the rest of the five seconds.
        pollTask.cancel(true);
    }

    private void checkPermissions(){
        ArrayList<String> permissions = new ArrayList<String>(){{
            add(Manifest.permission.CHANGE_NETWORK_STATE);
            add(Manifest.permission.CHANGE_WIFI_STATE);
            add(Manifest.permission.ACCESS_NETWORK_STATE);
            add(Manifest.permission.ACCESS_WIFI_STATE);
            add(Manifest.permission.INTERNET);
        }};
        ArrayList<String> notGrantedPermission  = new ArrayList<String>();

        for (String item : permissions){
            if (ContextCompat.checkSelfPermission(this, item) != PackageManager.PERMISSION_GRANTED){
                notGrantedPermission.add(item);
            }
        }
        if (!notGrantedPermission.isEmpty()){
            // Requests only the missing permissions. Arrays.copyOf turns the Object[] from toArray
            // into the String[] that requestPermissions needs.
            ActivityCompat.requestPermissions(this, Arrays.copyOf(notGrantedPermission.toArray(), notGrantedPermission.toArray().length, String[].class), 0);
        }
        // From API 23 on, writing settings is special access checked with canWrite and granted
        // only on the system screen opened below. Earlier versions use the normal permission
        // check.
        boolean notGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? !Settings.System.canWrite(this) :
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED;
        if (notGranted){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, 0);
            }
            else{
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_SETTINGS }, 0);
            }
        }
    }

    private void handleExit(){
        // isRatingAnswered becomes true after the neutral or positive button, and from then on
        // back exits at once. The negative button leaves it false, so the dialog comes back on the
        // next back press.
        if(prefs.isRatingAnswered()){
            finish();
        }
        else{
            // A dialog left from an earlier back press is dismissed before a new one is built, so
            // only one shows at a time.
            if (rateUsDialog != null && rateUsDialog.isShowing())
                rateUsDialog.dismiss();

            LayoutInflater inflater = getLayoutInflater();

            View layout = inflater.inflate(R.layout.layout_rate_us_dialog_mesg_view,
                    findViewById(R.id.layoute_rate_us_dialog_mesg_view));

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                    .setIcon(0)
                    .setTitle(getResources().getString(R.string.rate_us_dialog_head_text))
                    .setView(layout)
                    .setNegativeButton(getResources().getString(R.string.rate_us_dialog_later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            rateUsDialog.dismiss();
                            finish();
                        }
                    })
                    .setNeutralButton(getResources().getString(R.string.rate_us_dialog_never), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            rateUsDialog.dismiss();
                            prefs.setRatingAnswered(true);
                            finish();
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.rate_us_dialog_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            rateUsDialog.dismiss();
                            prefs.setRatingAnswered(true);
                            openStorePage();
                            finish();
                        }
                    });
            rateUsDialog = builder.create();
            rateUsDialog.show();
        }
    }

    /**
     * Tries the web store page for this package first and, if no app handles it, the market:
     * scheme. Any other failure, including no handler for the second intent, is swallowed, so the
     * finish call in handleExit still runs.
     */
    public void openStorePage(){
        String packageName = getPackageName();
        try {
            try {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            }
        } catch (Exception exc) {

        }
    }

    /**
     * The progress and result types are both lists of ARP entries. Progress goes to the ripple
     * view on the main thread at every pass.
     */
    private class ClientPollTask extends  AsyncTask<Void, ArrayList<WifiHotspotManager.ArpEntry>, ArrayList<WifiHotspotManager.ArpEntry>>{

        @Override
        protected ArrayList<WifiHotspotManager.ArpEntry> doInBackground(Void... voids) {
            // The same list instance is cleared, refilled by loadArpTable and published on every
            // pass.
            ArrayList<WifiHotspotManager.ArpEntry> clients = new ArrayList<>();
            while(polling){
                clients.clear();
                hotspotManager.loadArpTable(clients);
                for (WifiHotspotManager.ArpEntry client:clients){
                    Log.e(logTag, "client attach ip=" + client.ip+" "+client.hwAddress);
                }
                publishProgress(clients);
                try {
                    // Each pass waits 5000 ms. The empty catch absorbs the interrupt from
                    // cancel(true), so the loop goes on to check polling.
                    Thread.sleep(5000);
                }catch (Exception e){

                }
            }
            // Returns the entries loaded on the last pass.
            return clients;
        }

        /**
         * AsyncTask calls this on the main thread only when the task ends without being cancelled.
         */
        @Override
        protected void onPostExecute(ArrayList<WifiHotspotManager.ArpEntry> arpEntries) {
            showClients(arpEntries);
        }

        @Override
        protected void onProgressUpdate(ArrayList<WifiHotspotManager.ArpEntry>... values) {
            updateClientsFromProgress(values);
        }

        /**
         * Each publishProgress call passes one list, so only values[0] is used.
         */
        protected void updateClientsFromProgress(ArrayList<WifiHotspotManager.ArpEntry> ...values){
            if (values.length > 0){
                rippleGroup.updateClients(values[0]);
            }
        }

        protected void showClients(ArrayList<WifiHotspotManager.ArpEntry> clients){
            if (clients != null) {
                rippleGroup.updateClients(clients);
            }
        }
    }
}
