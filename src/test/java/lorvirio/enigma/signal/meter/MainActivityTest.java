/*
 * Starts MainActivity with no profile stored. Checks that it shows the start view instead of tabs,
 * labels the profile button as not selected, and that the start view's second child opens
 * SettingsActivity.
 */
package lorvirio.enigma.signal.meter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheStartViewWithoutProfileAndOpensSettings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(View.VISIBLE, activity.startInfo.getVisibility());
        assertEquals(View.GONE, activity.tabLayout.getVisibility());
        assertEquals(activity.getString(R.string.not_selected_profile), activity.profileButton.getText().toString());

        LinearLayout startInfo = activity.findViewById(R.id.start_info);
        // Child 1 of start_info is the view whose click opens settings.
        startInfo.getChildAt(1).performClick();
        // getNextStartedActivity removes the recorded intent, so a later call would see the next
        // start.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
