package lorvirio.enigma.signal.meter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import app.signal.meter.ui.adapter.EventListAdapter;
import app.signal.meter.ui.data.DatabaseHelper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import receiver.ReceiverStub;

/**
 * Starts the receiver stand-in on a free port of 127.0.0.1 and enters it as a profile.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReceiverTestBase {
    /**
     * Null until startStub runs; addProfile reads its port, so startStub has to come first.
     */
    public ReceiverStub stub;

    public void startStub(String user, String password) throws Exception {
        // Null user and password, as startHome passes, give a stub without login; tests that pass
        // credentials make the stub require them.
        stub = new ReceiverStub(0, user, password);
    }

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
        // Each test gets a new application, but the static helper would keep the old one; clearing
        // it makes getInstance build a new helper.
        DatabaseHelper.instance = null;
    }

    public long addProfile(String name, boolean useLogin, String user, String password) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("ip_address", "127.0.0.1");
        values.put("port_number", String.valueOf(stub.port()));
        values.put("use_https", 0);
        values.put("use_login", useLogin ? 1 : 0);
        values.put("username", user);
        values.put("password", password);
        // Returns the new row's id, or -1 when the insert fails; in a fresh table the first id is
        // 1.
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .getWritableDatabase().insert("profiles", null, values);
    }

    public static void setListType(int category) {
        // commit writes the value synchronously, so an activity started next reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("category", category).commit();
    }

    public MainActivity startMain() {
        // setup takes the activity through create, start and resume, so its first load has already
        // been started when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the main screen on a stand-in without login, entered as the profile "Home". */
    public MainActivity startHome() throws Exception {
        startStub(null, null);
        addProfile("Home", false, "", "");
        return startMain();
    }

    /** Runs the main looper while Volley's threads answer, until done holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds, each 20 ms of looper time and 10 ms of sleep, so roughly 6 s of
        // looper time; the loop stops as soon as done holds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Fails the test when the time runs out before done holds.
        assertTrue(done.getAsBoolean());
    }

    /** The adapter of the list that the page at this position shows. */
    public static EventListAdapter shown(MainActivity activity, int position) {
        // Returns null while the pager or that page does not exist yet, so that callers polling
        // through waitFor see "" instead of an exception.
        return activity.pagerAdapter == null || activity.pagerAdapter.getRegisteredFragment(position) == null ? null
                : (EventListAdapter) ((ListView) activity.pagerAdapter.getRegisteredFragment(position).getView()
                .findViewById(R.id.list)).getAdapter();
    }

    public static String names(EventListAdapter adapter) {
        StringBuilder text = new StringBuilder();
        // A null adapter gives an empty string.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            text.append(adapter.getItem(i).name).append('|').append(adapter.getItem(i).description).append(';');
        }
        return text.toString();
    }
}
