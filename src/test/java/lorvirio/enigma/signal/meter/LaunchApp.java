package lorvirio.enigma.signal.meter;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceScreen;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
        String receiver = System.getProperty("receiver", "");
        if (!receiver.isEmpty()) {
            ProfileDetailActivity form = Robolectric.buildActivity(ProfileDetailActivity.class,
                    new Intent().putExtra("action", "insert")).setup().get();
            PreferenceScreen screen = form.profileFragment.getPreferenceScreen();
            ((EditTextPreference) screen.findPreference("name")).setText("My receiver");
            ((EditTextPreference) screen.findPreference("ip_address")).setText(receiver.split(":")[0]);
            ((EditTextPreference) screen.findPreference("port_number")).setText(receiver.split(":")[1]);
            shadowOf(form).clickMenuItem(R.id.item_save);
        }

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        for (int i = 0; i < 200 && activity.progressBar.getVisibility() == View.VISIBLE
                || i < 20 && !receiver.isEmpty() && (activity.serviceLists.isEmpty() || activity.serviceLists.get(0).isEmpty()); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        System.out.println("== " + activity.getString(R.string.app_name) + " ==");
        System.out.println("Profile button: " + activity.profileButton.getText());
        for (int i = 0; i < activity.tabLayout.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + activity.tabLayout.getTabAt(i).getText());
        }
        if (!activity.serviceLists.isEmpty()) {
            for (app.signal.meter.ui.model.EventItem item : activity.serviceLists.get(0)) {
                System.out.println("  " + item.name + " | " + item.description);
            }
        }
        System.out.println("Visible texts:");
        print(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
