/*
 * Covers the other screens against ReceiverStub and the real profiles table. Checks the move of
 * old single-receiver preferences into a profile, the signal screen's polling and its stop once
 * closed, signal failures, settings and their result, the profiles list, and the profile form's
 * checks, saving and leave dialog. rows, count and row read the table through DatabaseHelper, so
 * the tests check what was stored and not only what is shown.
 */
package lorvirio.enigma.signal.meter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import app.signal.meter.ui.data.DatabaseHelper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends ReceiverTestBase {

    /**
     * Ordered by id, so the first row is the oldest; the caller closes the cursor.
     */
    static Cursor rows() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT * FROM profiles ORDER BY id", null);
    }

    static long count() {
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(), "profiles");
    }

    static String row(Cursor cursor, String column) {
        // getColumnIndex gives -1 for an unknown column, and reading that index fails.
        return cursor.getString(cursor.getColumnIndex(column));
    }

    @Test
    public void legacySettingsBecomeOneSelectedProfile() throws Exception {
        startStub("root", "secret");
        // Old preference keys, committed before the activity starts so that its move into a
        // profile sees them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ipaddress", "127.0.0.1").putString("portnumber", String.valueOf(stub.port()))
                .putBoolean("usehttps", false).putBoolean("uselogin", true)
                .putString("user", "root").putString("password", "secret").commit();
        MainActivity activity = startMain();

        Cursor cursor = rows();
        // The old keys become exactly one profile row.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("My Lorvirio", row(cursor, "name"));
        assertEquals("root", row(cursor, "username"));
        // The new row's id becomes the selected profile.
        assertEquals(cursor.getInt(cursor.getColumnIndex("id")), activity.prefs.getInt("selected_profile_id", 0));
        cursor.close();
        // The old keys are removed once moved, the password included.
        assertFalse(activity.prefs.contains("ipaddress"));
        assertFalse(activity.prefs.contains("password"));
        assertEquals("My Lorvirio", activity.profileButton.getText().toString());
        // Tabs load only if the moved profile kept its login, because this stub requires
        // credentials.
        waitFor(() -> activity.tabLayout.getTabCount() == 2);
    }

    @Test
    public void theSignalScreenShowsAndPollsTheCurrentServiceUntilClosed() throws Exception {
        startStub(null, null);
        long id = addProfile("Home", false, "", "");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("updateInterval", "4").commit();
        ActivityController<SignalActivity> controller = Robolectric.buildActivity(SignalActivity.class,
                new Intent().putExtra("name", "Erste Welle HD").putExtra("selectedProfileID", (int) id)).setup();
        SignalActivity activity = controller.get();
        assertEquals("Erste Welle HD", activity.getSupportActionBar().getTitle());
        assertEquals("Erste Welle HD", ((TextView) activity.findViewById(R.id.tvName)).getText().toString());

        // The first reading arrives without waiting for an interval.
        waitFor(() -> activity.agcText.getText().toString().equals("65 %"));
        assertEquals("12.5 dB", activity.snrdbText.getText().toString());
        assertEquals("78 %", activity.snrText.getText().toString());
        assertEquals("0", activity.berText.getText().toString());
        // 12.5 dB shows as 13 on the SNR dB bar.
        assertEquals(13, activity.snrdbBar.getProgress());
        assertEquals(78, activity.snrBar.getProgress());
        assertEquals(65, activity.agcBar.getProgress());

        // Changes the SNR on the stub; only the next poll can show it.
        stub.current.snr = "80 %";
        // 5 s of looper time is less than the 10 s interval, so the text must still show 78 %. The
        // sleep and idle that follow let any early reply land before the check.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertEquals("78 %", activity.snrText.getText().toString());
        // waitFor's further looper time passes the 10 s mark, so the next poll brings 80 %.
        waitFor(() -> activity.snrText.getText().toString().equals("80 %"));
        assertEquals(80, activity.snrBar.getProgress());

        // The home button finishes the screen, and after destroy 15 s of looper time must bring no
        // new reading.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        stub.current.snr = "90 %";
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals("80 %", activity.snrText.getText().toString());
    }

    @Test
    public void aFailedSignalRequestToastsAndAnUnknownProfileRequestsNothing() throws Exception {
        startStub(null, null);
        long id = addProfile("Home", false, "", "");
        // Stopping the stub closes its port, so the first signal request fails with an error
        // toast.
        stub.stop();
        Robolectric.buildActivity(SignalActivity.class,
                new Intent().putExtra("name", "X").putExtra("selectedProfileID", (int) id)).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));

        // Clears the recorded toast, so the null check below sees only toasts from the unknown
        // profile.
        ShadowToast.reset();
        SignalActivity unknown = Robolectric.buildActivity(SignalActivity.class,
                new Intent().putExtra("name", "X").putExtra("selectedProfileID", 99)).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Id 99 is not in the table, so no profile is loaded, nothing is requested and no toast
        // appears.
        assertNull(unknown.profile);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsShowTheIntervalOpenProfilesAndReturnOkSoTheMainScreenReloads() throws Exception {
        MainActivity main = startMain();
        // Calls the click handler directly, with no View.
        main.openSettings(null);
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.content_wrapper);
        ListPreference interval = fragment.findPreference("updateInterval");
        // The default interval shows "1 s", and the value "4" shows "10 s".
        assertEquals("1 s", interval.getSummary().toString());
        interval.setValue("4");
        assertEquals("10 s", interval.getSummary().toString());

        fragment.findPreference("btn_profiles").performClick();
        assertEquals(ProfilesActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        // Leaving settings returns RESULT_OK, the signal the main screen reloads on.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        startStub(null, null);
        addProfile("Home", false, "", "");
        // The profile was added after the main screen started, so the button shows "Home" only
        // because RESULT_OK makes it reload profiles and bouquets.
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        assertEquals("Home", main.profileButton.getText().toString());
        waitFor(() -> main.tabLayout.getTabCount() == 2);
    }

    @Test
    public void theProfilesScreenListsAddsOpensAndDeletesProfiles() throws Exception {
        startStub(null, null);
        ActivityController<ProfilesActivity> controller = Robolectric.buildActivity(ProfilesActivity.class).setup();
        ProfilesActivity activity = controller.get();
        // An empty table shows the empty view.
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());

        activity.findViewById(R.id.btn_add_profile).performClick();
        // The add button and the add menu item both open the form with "insert".
        assertEquals("insert", shadowOf(activity).getNextStartedActivity().getStringExtra("action"));
        shadowOf(activity).clickMenuItem(R.id.item_add_new_profile);
        assertEquals("insert", shadowOf(activity).getNextStartedActivity().getStringExtra("action"));

        long id = addProfile("Home", false, "", "");
        // The list is read again from the database on resume, so the row added above appears.
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.listView.getVisibility());
        View first = activity.listView.getChildAt(0);
        assertEquals("Home", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        // The port is not empty, so it is appended to the address.
        assertEquals("127.0.0.1:" + stub.port(), ((TextView) first.findViewById(android.R.id.text2)).getText().toString());

        // A row click opens the form with "update" and that row's database id.
        activity.listView.performItemClick(first, 0, id);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("update", open.getStringExtra("action"));
        assertEquals(id, open.getIntExtra("id", 0));

        activity.listView.showContextMenuForChild(first);
        shadowOf(getMainLooper()).idle();
        // Item 0 of the context menu deletes the profile; the toast, the row count of 0 and the
        // empty view all confirm it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(getMainLooper()).idle();
        assertEquals("Profile deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count());
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());

        activity.onBackPressed();
        // Leaving the profiles screen also returns RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void theProfileFormChecksSavesAndAsksOnBack() throws Exception {
        ProfileDetailActivity form = Robolectric.buildActivity(ProfileDetailActivity.class,
                new Intent().putExtra("action", "insert")).setup().get();
        PreferenceScreen screen = form.profileFragment.getPreferenceScreen();
        EditTextPreference name = screen.findPreference("name");
        EditTextPreference address = screen.findPreference("ip_address");
        // Empty fields show "Not set", the password is never shown, and login starts disabled.
        assertEquals("Not set", name.getSummary().toString());
        assertEquals("Not set", address.getSummary().toString());
        assertEquals("Hidden", screen.findPreference("password").getSummary().toString());
        assertEquals("Disabled", screen.findPreference("use_login").getSummary().toString());

        // Saving with no name toasts the name error, and saving with a name but no address toasts
        // the address error; the form stays open in both cases.
        shadowOf(form).clickMenuItem(R.id.item_save);
        assertEquals(form.getString(R.string.error_empty_profile_name), ShadowToast.getTextOfLatestToast());
        // Runs the change listener first, as the preference UI does, so that the summary updates;
        // setText runs only if the listener accepts the value.
        if (name.callChangeListener("Home")) name.setText("Home");
        assertEquals("Home", name.getSummary().toString());
        shadowOf(form).clickMenuItem(R.id.item_save);
        assertEquals(form.getString(R.string.error_empty_ip_address), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        address.setText("127.0.0.1");
        ((EditTextPreference) screen.findPreference("username")).setText("root");
        SwitchPreference login = screen.findPreference("use_login");
        if (login.callChangeListener(true)) login.setChecked(true);
        assertEquals("Enabled", login.getSummary().toString());
        // Going back with unsaved input asks first; the positive button saves the profile and
        // closes the form.
        form.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(form.isFinishing());
        Cursor cursor = rows();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The username is stored because login is on.
        assertEquals("root", row(cursor, "username"));
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        cursor.close();

        ActivityController<ProfileDetailActivity> editing = Robolectric.buildActivity(ProfileDetailActivity.class,
                new Intent().putExtra("action", "update").putExtra("id", id)).setup();
        ProfileDetailActivity edit = editing.get();
        PreferenceScreen editScreen = edit.profileFragment.getPreferenceScreen();
        assertEquals("127.0.0.1", ((EditTextPreference) editScreen.findPreference("ip_address")).getText());
        ((SwitchPreference) editScreen.findPreference("use_login")).setChecked(false);
        ((EditTextPreference) editScreen.findPreference("name")).setText("Renamed");
        // Stopping and restarting the screen must keep the edited values in the form.
        editing.pause().stop().restart().start().resume();
        shadowOf(edit).clickMenuItem(R.id.item_save);
        cursor = rows();
        cursor.moveToFirst();
        assertEquals(1, cursor.getCount());
        assertEquals("Renamed", row(cursor, "name"));
        // Saving with login off stores an empty username.
        assertEquals("", row(cursor, "username"));
        cursor.close();

        ProfileDetailActivity discard = Robolectric.buildActivity(ProfileDetailActivity.class,
                new Intent().putExtra("action", "insert")).setup().get();
        ((EditTextPreference) discard.profileFragment.getPreferenceScreen().findPreference("name")).setText("Other");
        discard.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(discard.isFinishing());
        assertEquals(1, count());
    }
}
