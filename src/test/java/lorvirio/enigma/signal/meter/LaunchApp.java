/*
 * Starts MainActivity under Robolectric with native graphics. When a receiver address is given, it
 * first saves a profile through ProfileDetailActivity's form. It then lets looper time and real
 * time pass for about three seconds. Finally it prints the app name, the profile button, the tab
 * labels, the first list's services and every visible non-empty text, and writes a PNG of the
 * window.
 */
package lorvirio.enigma.signal.meter;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceScreen;

import app.signal.meter.ui.model.EventItem;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the app in its host, Robolectric, as a launcher starts it, and prints
 * what its screen shows. With -Dreceiver=HOST:PORT the receiver is first entered through the
 * app's own profile form, as a user enters it.
 * Run: mvn -B -ntp test -Dtest=LaunchApp [-Dreceiver=127.0.0.1:PORT]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The empty default skips the form, so the app starts with whatever profiles the fresh
        // database holds.
        String receiver = System.getProperty("receiver", "");
        if (!receiver.isEmpty()) {
            ProfileDetailActivity form = Robolectric.buildActivity(ProfileDetailActivity.class,
                    new Intent().putExtra("action", "insert")).setup().get();
            PreferenceScreen screen = form.profileFragment.getPreferenceScreen();
            ((EditTextPreference) screen.findPreference("name")).setText("My receiver");
            ((EditTextPreference) screen.findPreference("ip_address")).setText(receiver.split(":")[0]);
            ((EditTextPreference) screen.findPreference("port_number")).setText(receiver.split(":")[1]);
            // Saving through the form's menu item stores the profile before MainActivity is built,
            // so its first load already uses it.
            shadowOf(form).clickMenuItem(R.id.item_save);
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits about three seconds for the receiver's replies.
        for (int i = 0; i < 60; i++) {
            // Both steps are needed: idleFor runs the main-looper tasks that have come due, and
            // sleep gives network threads real time to answer. Sixty rounds of 50 ms cover both
            // clocks.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        System.out.println("== " + activity.getString(R.string.app_name) + " ==");
        System.out.println("Profile button: " + activity.profileButton.getText());
        for (int i = 0; i < activity.tabLayout.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + activity.tabLayout.getTabAt(i).getText());
        }
        // The guard avoids get(0) when no service list has been loaded.
        if (!activity.serviceLists.isEmpty()) {
            for (EventItem item : activity.serviceLists.get(0)) {
                System.out.println("  " + item.name + " | " + item.description);
            }
        }
        System.out.println("Visible texts:");
        print(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // createBitmap needs a positive width and height, so this relies on setup having laid the
        // window out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all its children, because they
        // cannot be seen either.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views with empty text are skipped so the output lists only texts that appear on screen.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
