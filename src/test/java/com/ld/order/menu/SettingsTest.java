/*
 * Robolectric checks of the settings screen reached from the side menu: the auto-sync switch, the
 * update check, the about page and logout. openSettings taps the menu entry, takes the intent that
 * MainActivity started for a result, keeps it in settingsIntent and builds SettingActivity from
 * it, so every test goes through the real menu path. The logout test needs the local server and
 * stored credentials so that the app logs in at start. After the logout is confirmed, the test
 * feeds the settings result back to MainActivity by hand, because Robolectric does not pass
 * results between activities itself.
 */
package com.ld.order.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ld.order.LocalServer;
import com.ld.order.MainActivity;
import com.ld.order.R;
import com.ld.order.Wait;
import com.ld.order.data.UserApi;
import com.ld.order.data.UserSession;
import com.ld.order.data.model.User;
import com.ld.order.setting.AboutUsActivity;
import com.ld.order.setting.SettingActivity;
import com.ld.order.util.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static com.ld.order.menu.SideMenu.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Intent from the most recent openSettings call; receiveResult needs it to match the result to
     * the request MainActivity made.
     */
    private Intent settingsIntent;

    /** Opens the settings from the menu. */
    private SettingActivity openSettings(MainActivity activity) {
        SideMenu.click(activity, SideMenu.SETTINGS);
        // Settings is started for a result, so its intent is taken from the for-result record.
        settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), settingsIntent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup().get();
    }

    @Test
    public void autoSyncSwitchIsStored() {
        MainActivity activity = SideMenu.start().get();
        SettingActivity settings = openSettings(activity);
        // Auto-sync is on by default.
        assertTrue(((CheckBox) settings.findViewById(R.id.cb_sync_option)).isChecked());

        // Tapping the whole row toggles the checkbox and writes the preference.
        settings.findViewById(R.id.rlayout_auto_sync).performClick();
        assertFalse(((CheckBox) settings.findViewById(R.id.cb_sync_option)).isChecked());
        assertFalse(UserPreferences.getInstance().isAutoSync());
        // A second, fresh SettingActivity shows the stored off state, which proves the switch is
        // read back from preferences rather than kept only in the first screen.
        assertFalse(((CheckBox) openSettings(activity).findViewById(R.id.cb_sync_option)).isChecked());
    }

    @Test
    public void updateCheckSaysTheVersionIsLatest() {
        SettingActivity settings = openSettings(SideMenu.start().get());
        settings.findViewById(R.id.tv_check_update).performClick();
        // Idling the main looper runs whatever the click queued before the test looks for the
        // dialog.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("当前版本已是最新版本！", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aboutUsShowsTheVersion() {
        SettingActivity settings = openSettings(SideMenu.start().get());
        settings.findViewById(R.id.tv_about_us).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), intent.getComponent().getClassName());
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, intent).setup().get();
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void logoutClearsTheSessionAndShowsTheLoginPanel() throws Exception {
        LocalServer.start();
        // Stored credentials of a former login: the app logs the user in at start.
        UserPreferences.getInstance().saveUser(
                UserApi.getInstance().register("小米", "13808000002", "secret", "imei").user);
        ActivityController<MainActivity> controller = SideMenu.start();
        MainActivity activity = controller.get();
        Wait.until(() -> shows(SideMenu.accountRow(activity), R.id.tv_user_name));

        SettingActivity settings = openSettings(activity);
        settings.findViewById(R.id.tv_logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定注销该帐号？", shadowOf(dialog).getMessage().toString());
        // Confirming clears the session and the stored phone and password, and finishes settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(settings.isFinishing());
        assertNull(UserSession.getInstance().getUser());
        assertNull(UserPreferences.getInstance().getPhone());
        assertNull(UserPreferences.getInstance().getPassword());
        // The settings result is handed to MainActivity by hand and the looper is idled, so the
        // main screen can switch to the logged-out panel.
        shadowOf(activity).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        shadowOf(getMainLooper()).idle();
        assertTrue(SideMenu.loggedOut(activity));
        assertTrue(activity.findViewById(R.id.btn_login).isShown());

        // Back in the app, no auto-login brings the user back.
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertTrue(SideMenu.loggedOut(activity));
        assertNull(UserSession.getInstance().getUser());
    }

    @Test
    public void logoutNeedsAUserAndTheConfirmation() {
        SettingActivity settings = openSettings(SideMenu.start().get());
        settings.findViewById(R.id.tv_logout).performClick();
        // With no user in the session, the logout tap shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        User user = new User();
        user.phone = "13808000003";
        user.password = "x";
        // A user set straight into the session, with no server involved, is enough to enable
        // logout.
        UserSession.getInstance().setUser(user);
        settings.findViewById(R.id.tv_logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Cancelling must leave the session, the stored phone and the open settings screen as they
        // were.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(settings.isFinishing());
        assertEquals(user, UserSession.getInstance().getUser());
        assertEquals("13808000003", UserPreferences.getInstance().getPhone());
    }
}
