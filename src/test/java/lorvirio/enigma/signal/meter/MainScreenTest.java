/*
 * Drives MainActivity against a ReceiverStub on 127.0.0.1. Covers bouquet and satellite tabs, the
 * error view and retry, the profile dialog, the list-type choice, pull to refresh, search, zapping
 * and basic auth. Each test starts the stub, stores a profile and starts the activity, then polls
 * with waitFor, because replies arrive on Volley threads and are handed over through the main
 * looper. shown and names turn a page's adapter into "name|description;" text that is compared
 * with expected strings.
 */
package lorvirio.enigma.signal.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends ReceiverTestBase {
    /**
     * The shown text of the favourites bouquet in the stub's order. "Café" carries a non-ASCII
     * character, so decoding the reply with the wrong charset would change the string.
     */
    static final String FAVOURITES = "Erste Welle HD|Tagesschau;Zweites Bild HD|Heute Journal;Café Kultur|Kunst & Klang;";

    @Test
    public void bouquetsBecomeTabsAndTheFirstTabListsServicesWithNowEvents() throws Exception {
        MainActivity activity = startHome();

        // Before page 0 is registered, shown returns null and names gives "", so waitFor keeps
        // polling rather than failing.
        waitFor(() -> names(shown(activity, 0)).equals(FAVOURITES));
        // One tab per bouquet the stub lists: the favourites and "News".
        assertEquals(2, activity.tabLayout.getTabCount());
        assertEquals("News", activity.tabLayout.getTabAt(1).getText().toString());
        assertEquals(View.VISIBLE, activity.viewPager.getVisibility());

        // Selecting tab 1 makes page 1 the current page, whose list holds the News bouquet.
        // "Zweites Bild HD" appears there too, because the stub lists it in both bouquets.
        activity.tabLayout.getTabAt(1).select();
        waitFor(() -> names(shown(activity, 1)).equals("Zweites Bild HD|Heute Journal;Nachrichten 24|Weltspiegel;"));
    }

    @Test
    public void aSingleProviderIsOneTab() throws Exception {
        // Stores category 1 before start, so the first load asks for providers; this stub offers
        // one, so there is one tab.
        setListType(1);
        MainActivity activity = startHome();

        // Checks only a prefix, because the provider lists more services than the favourites start
        // with.
        waitFor(() -> names(shown(activity, 0)).startsWith("Erste Welle HD|Tagesschau;Zweites Bild HD"));
        assertEquals(1, activity.tabLayout.getTabCount());
        assertEquals("Public", activity.tabLayout.getTabAt(0).getText().toString());
    }

    @Test
    public void satelliteTabsSkipProviderEntriesAndAskForTheirOwnSatellite() throws Exception {
        // Category 2 asks for satellites; provider entries in the reply must not become tabs.
        setListType(2);
        MainActivity activity = startHome();

        // Exactly two tabs must appear even though the reply also holds provider entries.
        waitFor(() -> activity.tabLayout.getTabCount() == 2);
        assertEquals("Hot Bird 13.0°E", activity.tabLayout.getTabAt(1).getText().toString());
        activity.tabLayout.getTabAt(1).select();
        // Page 1 shows only that satellite's service, so its list request has to use the
        // satellite's own reference.
        waitFor(() -> names(shown(activity, 1)).equals("Nachrichten 24|Weltspiegel;"));
    }

    @Test
    public void failuresShowTheErrorViewAndRetryAndRefreshReload() throws Exception {
        // The stub is started only to get a port and is then stopped, so the saved profile points
        // at a closed port and the first load fails.
        startStub(null, null);
        addProfile("Home", false, "", "");
        stub.stop();
        MainActivity activity = startMain();
        waitFor(() -> activity.errorInfo.getVisibility() == View.VISIBLE);
        assertTrue(activity.errorMessage.getText().toString().startsWith("Error: "));

        // a reply without groups is a bad reply
        startStub(null, null);
        // The new stub listens on another port; changing currentProfile in memory sends the next
        // request there without touching the database.
        activity.currentProfile.portNumber = String.valueOf(stub.port());
        // With every bouquet group removed, the reply has no groups, which the activity must treat
        // as an error and not as zero tabs.
        stub.groups.removeIf(group -> group.kind.equals("bouquet"));
        // Calls the retry handler directly, with no View, as the error view's button would.
        activity.retry(null);
        // Also waits for the progress bar to go, so the check sees the result of this retry and
        // not the error still shown from the first failure.
        waitFor(() -> activity.errorInfo.getVisibility() == View.VISIBLE && activity.progressBar.getVisibility() == View.GONE);
        assertEquals(0, activity.tabLayout.getTabCount());

        // Puts one bouquet back in front with the favourites reference, so the next load succeeds
        // with exactly one tab.
        stub.groups.add(0, new receiver.ReceiverStub.Group());
        stub.groups.get(0).kind = "bouquet";
        stub.groups.get(0).key = "fav";
        stub.groups.get(0).name = "Mine";
        stub.groups.get(0).reference = "1:7:1:0:0:0:0:0:0:0:FROM BOUQUET \"userbouquet.favourites.tv\" ORDER BY bouquet";
        ((android.view.ViewGroup) activity.errorInfo).getChildAt(1).performClick();
        waitFor(() -> names(shown(activity, 0)).equals(FAVOURITES));
        assertEquals(View.GONE, activity.errorInfo.getVisibility());

        // The new name exists only on the stub, so the label can change only if the refresh item
        // reloads the bouquets.
        stub.groups.get(0).name = "Renamed";
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> activity.tabLayout.getTabCount() == 1 && activity.tabLayout.getTabAt(0).getText().toString().equals("Renamed"));
    }

    @Test
    public void theProfileDialogSelectsAProfileAndOpensTheProfilesScreen() throws Exception {
        startStub(null, null);
        addProfile("Home", false, "", "");
        long other = addProfile("Other", false, "", "");
        MainActivity activity = startMain();
        // With no profile selected yet, the button shows "Other", the row inserted last.
        assertEquals("Other", activity.profileButton.getText().toString());

        activity.profileButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = activity.profileListView;
        assertEquals(2, list.getAdapter().getCount());
        // Row 1, "Other", must come back checked, which needs a row layout whose text1 is
        // Checkable.
        assertTrue(((android.widget.Checkable) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1)).isChecked());
        // Clicking position 0 picks "Home".
        list.performItemClick(null, 0, 0);

        assertEquals("Home", activity.profileButton.getText().toString());
        // Ids autoincrement from a fresh table, so Home is 1 and Other is 2; other - 1 is Home's
        // id.
        assertEquals(other - 1, activity.prefs.getInt("selected_profile_id", 0));
        // Choosing a profile closes the dialog.
        assertTrue(!dialog.isShowing());
        waitFor(() -> names(shown(activity, 0)).equals(FAVOURITES));

        activity.profileButton.performClick();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The start of ProfilesActivity may be posted, so the test waits for it instead of reading
        // at once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfilesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theProfileDialogShowsItsEmptyView() {
        MainActivity activity = startMain();
        activity.profileButton.performClick();
        // With no profiles, the dialog shows its empty view and hides the list.
        assertEquals(View.VISIBLE, activity.profileEmptyView.getVisibility());
        assertEquals(View.GONE, activity.profileListView.getVisibility());
    }

    @Test
    public void theListTypeDialogStoresAllChannelsAndListsEveryService() throws Exception {
        MainActivity activity = startHome();
        waitFor(() -> activity.tabLayout.getTabCount() == 2);

        shadowOf(activity).clickMenuItem(R.id.action_list_type);
        // Item 3 of the list-type dialog is "All Channels", stored as category 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);

        assertEquals(3, activity.prefs.getInt("category", 0));
        // The single tab exists right after the click, before any reply arrives.
        assertEquals(1, activity.tabLayout.getTabCount());
        assertEquals("All Channels", activity.tabLayout.getTabAt(0).getText().toString());
        // Every service appears once: the favourites plus "Nachrichten 24", while "Zweites Bild
        // HD" is not repeated from the News bouquet.
        waitFor(() -> names(shown(activity, 0)).equals(FAVOURITES + "Nachrichten 24|Weltspiegel;"));
    }

    @Test
    public void pullToRefreshReloadsTheTabAndAFailureToasts() throws Exception {
        MainActivity activity = startHome();
        waitFor(() -> names(shown(activity, 0)).equals(FAVOURITES));

        // Changes one service's event on the stub only, so the new title shows only after a
        // reload.
        stub.services.get("1:0:19:283D:3FB:1:C00000:0:0:0:").event = "Sportschau";
        SwipeRefreshLayout swipe = activity.pagerAdapter.getRegisteredFragment(0).getView().findViewById(R.id.swipe_refresh);
        // Reads the private mListener field of SwipeRefreshLayout to trigger a refresh as a swipe
        // would. The lookup depends on that library field keeping its name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Also waits for the spinner to stop, so a finished refresh must clear the refreshing
        // state.
        waitFor(() -> names(shown(activity, 0)).startsWith("Erste Welle HD|Sportschau;") && !swipe.isRefreshing());

        stub.stop();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !swipe.isRefreshing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
    }

    @Test
    public void searchFiltersTheShownTabAndAPageChangeReappliesIt() throws Exception {
        MainActivity activity = startHome();
        waitFor(() -> names(shown(activity, 0)).equals(FAVOURITES));
        activity.tabLayout.getTabAt(1).select();
        waitFor(() -> names(shown(activity, 1)).contains("Weltspiegel"));

        activity.searchView.setIconified(false);
        // The upper-case query has to match regardless of case. Page 1 holds no "Kultur" service,
        // so it ends up empty.
        activity.searchView.setQuery("KULTUR", false);
        waitFor(() -> names(shown(activity, 1)).isEmpty());
        // Filtering narrows only the adapter's shown list; the loaded list of page 0 keeps all 3
        // services.
        assertEquals(3, activity.serviceLists.get(0).size());

        activity.tabLayout.getTabAt(0).select();
        // Changing page applies the current query to the page now shown.
        waitFor(() -> names(shown(activity, 0)).equals("Café Kultur|Kunst & Klang;"));

        activity.searchView.setQuery("", false);
        // An empty query brings back every service.
        waitFor(() -> names(shown(activity, 0)).equals(FAVOURITES));
    }

    @Test
    public void aClickZapsAndOpensTheSignalScreenOrToastsTheZapError() throws Exception {
        startStub(null, null);
        long id = addProfile("Home", false, "", "");
        MainActivity activity = startMain();
        waitFor(() -> names(shown(activity, 0)).equals(FAVOURITES));
        ListView list = activity.pagerAdapter.getRegisteredFragment(0).getView().findViewById(R.id.list);

        // Position 1 is "Zweites Bild HD".
        list.performItemClick(null, 1, 1);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignalActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Zweites Bild HD", next.getStringExtra("name"));
        assertEquals(id, next.getIntExtra("selectedProfileID", 0));
        // The stub's current service changed, so the zap request reached it before the signal
        // screen opened.
        assertEquals("Zweites Bild HD", stub.current.name);

        // Deletes, on the stub, the service at position 2, so zapping to it fails and the activity
        // has to toast the error and open nothing.
        stub.services.remove("1:0:1:6D66:437:1:C00000:0:0:0:");
        list.performItemClick(null, 2, 2);
        waitFor(() -> "Error: Zap failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withLoginEveryRequestCarriesBasicAuth() throws Exception {
        // This stub asks for credentials on every request.
        startStub("root", "dreambox");
        long id = addProfile("Home", true, "root", "dreambox");
        MainActivity activity = startMain();
        waitFor(() -> names(shown(activity, 0)).equals(FAVOURITES));

        ((ListView) activity.pagerAdapter.getRegisteredFragment(0).getView().findViewById(R.id.list)).performItemClick(null, 2, 2);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Builds the signal screen from the very intent that was started, so it loads the same
        // profile with login.
        SignalActivity signal = org.robolectric.Robolectric.buildActivity(SignalActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The reading arrives only if the signal requests also send the credentials.
        waitFor(() -> signal.snrdbText.getText().toString().equals("9.4 dB"));
    }

    @Test
    public void withoutLoginTheReceiverRefuses() throws Exception {
        startStub("root", "dreambox");
        // The credentials are stored but use_login is off, so none are sent, the stub refuses, and
        // the main screen shows its error view.
        addProfile("Home", false, "root", "dreambox");
        MainActivity activity = startMain();
        waitFor(() -> activity.errorInfo.getVisibility() == View.VISIBLE);
        assertTrue(activity.errorMessage.getText().toString().startsWith("Error: "));
    }
}
