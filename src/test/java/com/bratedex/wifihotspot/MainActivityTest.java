/*
 * Launches MainActivity under Robolectric and checks its start-up state, the saving of network
 * name and password, and the rate-us dialog shown on back. Robolectric gives each test a fresh
 * application, so what one launch stores is seen only by later launches in the same test. The
 * tests rely on this to check persistence and whether the dialog appears again.
 */
package com.bratedex.wifihotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static MainActivity launch() {
        // setup() runs create, start and resume; the idle then runs the work those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The intent of the started activity with this action, or null. */
    private static Intent started(Activity activity, String action) {
        // getNextStartedActivity consumes the queue, so intents with other actions are dropped and
        // a second call for the same action finds nothing.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }

    private static String text(Activity activity, int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getEditText().getText().toString();
    }

    @Test
    public void openTheScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // The user has not yet let this app write settings.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        // With write-settings denied, the activity is expected to send the user to the system
        // screen for granting it, as checked below.
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.default_network_name), text(activity, R.id.network_name_ly));
        assertEquals(activity.getString(R.string.default_password), text(activity, R.id.password_ly));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.switch_off).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.switch_on).getVisibility());
        TextInputLayout security = activity.findViewById(R.id.security_type_ly);
        // Both the layout and its edit text are expected to be disabled, so the security type
        // cannot be changed.
        assertFalse(security.isEnabled());
        assertFalse(security.getEditText().isEnabled());

        // containsAll ignores order and allows further permissions in the same request.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.INTERNET)));
        Intent settings = started(activity, Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The data is a package URI naming this app, so the settings screen opens on its own
        // entry.
        assertEquals("package:com.bratedex.wifihotspot", settings.getDataString());
    }

    @Test
    public void saveKeepsNameAndPasswordForTheNextStart() {
        MainActivity activity = launch();
        ((TextInputLayout) activity.findViewById(R.id.network_name_ly)).getEditText().setText("Office");
        ((TextInputLayout) activity.findViewById(R.id.password_ly)).getEditText().setText("secret-pass");
        activity.findViewById(R.id.setting_btn).performClick();
        // The toast text confirms that the save went through.
        assertEquals(activity.getString(R.string.save_succ), ShadowToast.getTextOfLatestToast());

        // A second launch in the same test shares stored state with the first, so it must show the
        // saved values.
        MainActivity next = launch();
        assertEquals("Office", text(next, R.id.network_name_ly));
        assertEquals("secret-pass", text(next, R.id.password_ly));
    }

    @Test
    public void savedValuesWithAKeyMissingLeaveTheDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the name and password keys are written; the test expects the activity to keep its
        // defaults when the saved set is incomplete.
        PrefsStore prefs = new PrefsStore(context);
        prefs.putString("SEC_NETWORK_NAME_KEY", "Office");
        prefs.putString("SEC_PASSWORD_KEY", "secret-pass");

        MainActivity activity = launch();
        assertEquals(context.getString(R.string.default_network_name), text(activity, R.id.network_name_ly));
        assertEquals(context.getString(R.string.default_password), text(activity, R.id.password_ly));
    }

    private static AlertDialog pressBack(MainActivity activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is taken to be the one back just opened, and isShowing confirms it is
        // up.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        // Clicking the button runs its listener; idling then delivers anything the listener
        // posted.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backLaterFinishesAndAsksAgainNextTime() {
        MainActivity activity = launch();
        AlertDialog dialog = pressBack(activity);
        assertEquals(activity.getString(R.string.rate_us_dialog_head_text),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertNotNull(dialog.findViewById(R.id.layoute_rate_us_dialog_mesg_view));
        assertEquals(activity.getString(R.string.rate_us_dialog_later), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(activity.getString(R.string.rate_us_dialog_never), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(activity.getString(R.string.rate_us_dialog_yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Later finishes the screen, and as the next launch shows, back still asks again
        // afterwards.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        MainActivity next = launch();
        // A different dialog object proves that a new prompt was shown, not the old one found
        // again.
        assertFalse(pressBack(next) == dialog);
        // While the prompt shows, back does not finish the screen.
        assertFalse(next.isFinishing());
    }

    @Test
    public void backNeverFinishesAndStopsAsking() {
        click(pressBack(launch()), DialogInterface.BUTTON_NEUTRAL);

        MainActivity next = launch();
        // Remembered so the test can show that back opens no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        next.onBackPressed();
        // After Never, back finishes the screen at once.
        assertTrue(next.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void backYesOpensTheStorePageAndFinishes() {
        MainActivity activity = launch();
        click(pressBack(activity), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // The view intent is expected to carry the app's store page address, built from its
        // package name.
        assertEquals("https://play.google.com/store/apps/details?id=com.bratedex.wifihotspot",
                started(activity, Intent.ACTION_VIEW).getDataString());
    }
}
