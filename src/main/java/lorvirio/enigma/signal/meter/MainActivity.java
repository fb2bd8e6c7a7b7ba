/*
 * Lets the user pick a stored connection profile, fetches that host's list of service groups over
 * HTTP, shows each group as a tab, and loads a tab's services when it is opened. onCreate moves
 * old flat preference keys into a profile row, loads the selected profile into currentProfile,
 * then calls loadBouquets. Its reply fills bouquets, populateTabs adds one tab and one empty
 * serviceLists entry per bouquet, and loadServices fills a page's adapter and then calls
 * requestEpgNow for that page. bouquets, serviceLists and the tabs share indices, so position n in
 * each means the same group. Every request is tagged with the activity, so a reload or onDestroy
 * cancels all of them at once.
 */
package lorvirio.enigma.signal.meter;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import app.signal.ui.BasicAuthRequest;
import app.signal.ui.BasicAuthStringRequest;
import app.signal.ui.CategoryClickListener;
import app.signal.ui.EventListListener;
import app.signal.ui.OpenProfilesClickListener;
import app.signal.ui.ProfileClickListener;
import app.signal.ui.SearchFilterRunnable;
import app.signal.ui.SectionFragment;
import app.signal.ui.ShowErrorHandler;
import app.signal.ui.ShowErrorListener;
import app.signal.ui.Utf8Reply;
import app.signal.ui.ZapResponseListener;
import app.signal.meter.ui.adapter.EventListAdapter;
import app.signal.meter.ui.adapter.EventListAdapter.EventFilter;
import app.signal.meter.ui.adapter.ProfileAdapter;
import app.signal.meter.ui.adapter.SectionsPagerAdapter;
import app.signal.meter.ui.model.Bouquet;
import app.signal.meter.ui.model.EventItem;
import app.signal.meter.ui.model.Profile;
import app.signal.meter.ui.data.DatabaseHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class MainActivity extends AppCompatActivity {
    /**
     * Marks "no profile selected"; selectedProfileId is only treated as real when it is greater
     * than this value.
     */
    public static final int NONE = 0;

    public FragmentManager fragmentManager;
    public SharedPreferences prefs;
    public Profile currentProfile;
    /**
     * Mirrors the "selected_profile_id" preference and is kept in step with it by
     * loadSelectedProfile.
     */
    public int selectedProfileId = NONE;

    /**
     * Cleared and refilled from the database on each profile button click; ProfileAdapter is given
     * this same list object, so notifyDataSetChanged is enough to refresh the dialog.
     */
    public final List<Profile> profiles = new ArrayList<>();

    public Button profileButton;
    public ListView profileListView;
    public ProfileAdapter profileAdapter;
    public LinearLayout profileEmptyView;

    /**
     * Both dialogs are built on first use and reused after that.
     */
    public AlertDialog profileDialog;
    public AlertDialog listTypeDialog;

    public TabLayout tabLayout;
    public ViewPager viewPager;
    public LinearLayout startInfo;
    public LinearLayout errorInfo;
    public TextView errorMessage;
    public ProgressBar progressBar;

    public SectionsPagerAdapter pagerAdapter;
    public SearchView searchView;

    public RequestQueue requestQueue;
    public DatabaseHelper dbHelper;

    /**
     * Holds the handler from the latest populateTabs; loadBouquets clears its pending callbacks so
     * a delayed first-page load from an older tab set cannot run after a reset.
     */
    public Handler handler;

    /**
     * One entry per tab, in tab order; the reference of entry n is the sRef sent when page n loads
     * and the bRef used for its current-event request.
     */
    public final List<Bouquet> bouquets = new ArrayList<>();
    /**
     * populateTabs adds one empty list per tab; on "page_selected", loadServices treats a
     * non-empty list at a position as already loaded and skips the request.
     */
    public final List<List<EventItem>> serviceLists = new ArrayList<>();

    /**
     * Index from the "category" preference: 0 bouquets, 1 providers, 2 satellites, 3 all channels.
     * This matches the order of choices in the list type dialog and the branches in loadBouquets.
     */
    public int listType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // The queue must exist before loadBouquets runs at the end of onCreate, because every load
        // adds requests to it.
        requestQueue = Volley.newRequestQueue(this);

        // SharedPreferences object
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        AdView adView = findViewById(R.id.ad_view);
        AdRequest.Builder builder = new AdRequest.Builder();
        adView.loadAd(builder.build());

        // database handler
        dbHelper = DatabaseHelper.getInstance(getApplicationContext());
        // update old setting to SQLite database
        String host = prefs.getString("ipaddress", "");
        // Runs only when the old "ipaddress" key is non-empty. It copies the old flat settings
        // into a new profile row and stores credentials only if login was turned on; otherwise it
        // stores empty strings.
        if(host.length() > 0) {
            String portNumber = prefs.getString("portnumber", "");

            boolean useSSL = prefs.getBoolean("usehttps", false);

            boolean useAuth = prefs.getBoolean("uselogin", false);

            String login = prefs.getString("user", "");

            String pw = prefs.getString("password", "");

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("name", "My Lorvirio");
            values.put("ip_address", host);
            values.put("port_number", portNumber);
            values.put("use_https", useSSL ? 1 : 0);
            values.put("use_login", useAuth ? 1 : 0);
            if (useAuth) {
                values.put("username", login);
                values.put("password", pw);
            } else {
                values.put("username", "");
                values.put("password", "");
            }

            // SQLiteDatabase.insert returns -1 on failure. In that case the old keys are kept, so
            // the migration runs again on the next start.
            long profileId = db.insert("profiles", null, values);

            if (profileId > -1) {
                // The new row becomes the selected profile before the old keys are removed, so
                // loadSelectedProfile below finds it by id.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("selected_profile_id", (int) profileId);
                editor.apply();

                // remove old setting
                editor = prefs.edit();
                editor.remove("ipaddress");
                editor.remove("portnumber");
                editor.remove("usehttps");
                editor.remove("uselogin");
                editor.remove("user");
                editor.remove("password");
                editor.apply();
            }
        }

        //___ Select Profile __//________________________________________________
        profileButton = findViewById(R.id.btn_profile_selector);
        // Each click reloads all profiles, ordered by id, so that changes made in profile
        // management appear in the dialog.
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lấy dữ liệu mới từ Database mỗi khi bấm vào nút
                profiles.clear();
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor cursor = db.rawQuery("SELECT * FROM profiles ORDER BY id ASC", null);

                if (cursor.moveToFirst()) {
                    do {
                        Profile profile = new Profile();
                        profile.id = cursor.getInt(cursor.getColumnIndex("id"));
                        profile.name = cursor.getString(cursor.getColumnIndex("name"));
                        profile.ipAddress = cursor.getString(cursor.getColumnIndex("ip_address"));
                        profile.portNumber = cursor.getString(cursor.getColumnIndex("port_number"));
                        profile.useHttps = cursor.getInt(cursor.getColumnIndex("use_https")) == 1;
                        profile.useLogin = cursor.getInt(cursor.getColumnIndex("use_login")) == 1;
                        profile.username = cursor.getString(cursor.getColumnIndex("username"));
                        profile.password = cursor.getString(cursor.getColumnIndex("password"));
                        // Flags the row whose id matches the current selection for the adapter;
                        // when the id is NONE, no row is flagged.
                        if (selectedProfileId > NONE && selectedProfileId == profile.id) {
                            profile.selected = true;
                        }
                        profiles.add(profile);
                    } while (cursor.moveToNext());
                }

                cursor.close();

                //// Build / Refresh Dialog
                if (profileDialog == null) {
                    View layout = View.inflate(MainActivity.this, R.layout.dialog_select_profile, null);
                    profileEmptyView = layout.findViewById(R.id.empty_list);
                    profileAdapter = new ProfileAdapter(MainActivity.this, profiles, R.layout.profile_selection_list_row);
                    profileListView = layout.findViewById(R.id.list_view);
                    profileListView.setAdapter(profileAdapter);
                    profileListView.setClickable(true);
                    profileListView.setOnItemClickListener(new ProfileClickListener(MainActivity.this));

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.dialog_title_select_profile);
                    builder.setView(layout);
                    builder.setNegativeButton(R.string.dialog_cancel, null);
                    builder.setNeutralButton(R.string.dialog_manage_profiles, new OpenProfilesClickListener(MainActivity.this));
                    profileDialog = builder.create();
                } else {
                    profileAdapter.notifyDataSetChanged();
                }

                // Shows either the list or the empty placeholder, depending on whether any rows
                // were read.
                if (profiles.size() > 0) {
                    profileListView.setVisibility(View.VISIBLE);
                    profileEmptyView.setVisibility(View.GONE);
                } else {
                    profileListView.setVisibility(View.GONE);
                    profileEmptyView.setVisibility(View.VISIBLE);
                }

                profileDialog.show();
            }
        });

        Drawable icon = AppCompatResources.getDrawable(this, R.drawable.ic_lorvirio);
        if (icon != null) {
            // Tints the icon with the accent colour and puts it to the left of the button text.
            icon.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            profileButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }

        // Must run after profileButton is found, because bindProfile sets its text, and before
        // loadBouquets, which reads currentProfile.
        loadSelectedProfile();

        // Read before loadBouquets, which picks its query by this value.
        listType = prefs.getInt("category", 0);
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.container);
        startInfo = findViewById(R.id.start_info);
        errorInfo = findViewById(R.id.error_info);
        errorMessage = findViewById(R.id.tv_error_message);
        progressBar = findViewById(R.id.progress_bar);
        fragmentManager = getSupportFragmentManager();
        // These two listeners keep tabs and pager in step both ways: selecting a tab moves the
        // pager, and swiping the pager selects the tab.
        TabLayout.ViewPagerOnTabSelectedListener tabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(viewPager);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Loads a page lazily when it is shown; loadServices returns early if the page's
                // list is already filled.
                loadServices(position, "page_selected");
            }
        });

        // Called last because it changes tabLayout, viewPager, startInfo, errorInfo and
        // progressBar, which are all looked up above.
        loadBouquets();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Kept so that loadServices can reapply the current query when a page that is already
        // loaded is selected again.
        this.searchView = searchView;
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the list of the page now shown; before the tabs load there is none.
                SectionFragment fragment = pagerAdapter == null ? null : pagerAdapter.registeredFragments.get(viewPager.getCurrentItem());
                if (fragment != null) {
                    // Each call creates a new filter and runs it on the adapter of the current
                    // page only.
                    fragment.adapter.new EventFilter().filter(newText);
                }
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_list_type) {
            // Built once, so the choice checked when it opens is the listType in effect on first
            // use; CategoryClickListener handles what the user picks.
            if(listTypeDialog == null) {
                String[] listTypes = new String[] {"Bouquets", "Providers", "Satellites", "All Channels"};
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.item_list_type);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this, R.layout.dialog_list_type, listTypes);
                builder.setSingleChoiceItems(adapter, listType, new CategoryClickListener(MainActivity.this));
                listTypeDialog = builder.create();
            }
            listTypeDialog.show();
        } else if (id == R.id.action_settings) {
            Intent i = new Intent(MainActivity.this, SettingsActivity.class);
            // Request code 1 is checked in onActivityResult, and a RESULT_OK from it reloads the
            // profile and all tabs.
            startActivityForResult(i, 1);
        } else if(id == R.id.action_refresh) {
            // Resets everything and refetches from the start.
            loadBouquets();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it can be bound from a layout onClick attribute, just like retry below.
     */
    public void openSettings(View view) {
        Intent i = new Intent(MainActivity.this, SettingsActivity.class);
        startActivityForResult(i, 1);
    }

    public void retry(View view) {
        loadBouquets();
    }

    public void zap(final EventListAdapter adapter, final int position) {
        if (currentProfile == null) return;

        String host = (currentProfile.useHttps ? "https://" : "http://") + currentProfile.ipAddress;
        if (currentProfile.portNumber != null && !currentProfile.portNumber.equals("")) host += ":" + currentProfile.portNumber;

        // position indexes filteredItems, so it is the row shown under the current search filter,
        // not the one in the full item list.
        EventItem item = adapter.filteredItems.get(position);
        final String serviceReference = item.reference;
        String encodedString = "";
        try {
            // If encoding fails, only a toast is shown and the request goes out with an empty
            // sRef.
            encodedString = URLEncoder.encode(serviceReference, "utf-8");
        } catch (UnsupportedEncodingException e) {
            showToast(e.getMessage());
        }
        String url = host + "/web/zap?sRef=" + encodedString;

        Request strReq = new BasicAuthRequest(MainActivity.this, Request.Method.GET, url,
                new ZapResponseListener(MainActivity.this, item),
                new ShowErrorListener(MainActivity.this));

        // Every request made in this class gets the activity here. The same object is passed to
        // requestQueue.cancelAll on reload and in onDestroy.
        strReq.setTag(this);
        // Volley's DefaultRetryPolicy here allows one retry with a backoff multiplier of 1.0, so
        // each attempt waits 15 s and the worst case is about 30 s.
        int socketTimeout = 15000;// 15 seconds
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1, 1.0F);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        requestQueue.add(strReq);
    }

    /**
     * Chooses in this order: the stored id, else the profile with the highest id, else none. For
     * example, if stored id 5 was deleted and rows 2 and 7 remain, 7 is bound and saved as the new
     * selection.
     */
    public final void loadSelectedProfile() {
        selectedProfileId = prefs.getInt("selected_profile_id", NONE);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "SELECT * FROM profiles WHERE id='" + String.valueOf(selectedProfileId) + "' LIMIT 1";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            bindProfile(cursor);
        } else {
            // The first cursor is closed before the variable is reused; the close at the end then
            // closes whichever cursor is current.
            cursor.close();
            sql = "SELECT * FROM profiles ORDER BY id DESC LIMIT 1";
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                bindProfile(cursor);
                // store latest profile Id
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("selected_profile_id", currentProfile.id);
                editor.apply();
                selectedProfileId = currentProfile.id;
            } else {
                // With no profiles at all, the state is cleared, so loadBouquets shows the start
                // info panel.
                selectedProfileId = NONE;
                profileButton.setText(R.string.not_selected_profile);
                currentProfile = null;

                // remove selected_profile_id setting
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("selected_profile_id");
                editor.apply();
            }
        }
        cursor.close();
    }

    public final void loadBouquets() {
        // With no profile there is nothing to ask for, so only the start info panel is shown.
        if (currentProfile == null) {
            tabLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            errorInfo.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            startInfo.setVisibility(View.VISIBLE);
            return;
        }

        String host = (currentProfile.useHttps ? "https://" : "http://") + currentProfile.ipAddress;
        if (currentProfile.portNumber != null && !currentProfile.portNumber.equals("")) host += ":" + currentProfile.portNumber;

        // Cancel all pending requests
        requestQueue.cancelAll(this);
        if(handler != null) handler.removeCallbacksAndMessages(null);

        // reset all
        tabLayout.setVisibility(View.GONE);
        tabLayout.removeAllTabs();
        viewPager.removeAllViews();
        // The adapter is detached before the tabs are rebuilt; populateTabs sets a new one sized
        // to the new tab count.
        viewPager.setAdapter(null);
        viewPager.setVisibility(View.GONE);
        errorInfo.setVisibility(View.GONE);
        startInfo.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        bouquets.clear();
        serviceLists.clear();

        // "All Channels" needs no group request: one synthetic bouquet is added, and loadServices
        // later sends its reference to getservices for page 0.
        if (listType == 3) {
            // add a fake bouquet - All Channels
            Bouquet bouquet = new Bouquet();
            bouquet.name = "All Channels";
            bouquet.reference = "1:7:1:0:0:0:0:0:0:0:(type == 1) || (type == 17) || (type == 22) || (type == 25) || (type == 31) || (type == 134) || (type == 195) ORDER BY name";
            bouquets.add(bouquet);
            populateTabs();
            progressBar.setVisibility(View.GONE);
            return;
        }

        // List types 0 to 2 ask the host for its groups; any other value sends an empty reference.
        String url = host + "/web/getservices?sRef=";
        try {
            String bRef;
            if (listType == 2) {
                bRef = "1:7:1:0:0:0:0:0:0:0:(type == 1) || (type == 17) || (type == 22) || (type == 25) || (type == 31) || (type == 134) || (type == 195) FROM SATELLITES ORDER BY satellitePosition";
            } else if (listType == 1) {
                bRef = "1:7:1:0:0:0:0:0:0:0:(type == 1) || (type == 17) || (type == 22) || (type == 25) || (type == 31) || (type == 134) || (type == 195) FROM PROVIDERS ORDER BY name";
            } else if (listType == 0) {
                bRef = "1:7:1:0:0:0:0:0:0:0:(type == 1) || (type == 17) || (type == 22) || (type == 25) || (type == 31) || (type == 134) || (type == 195) FROM BOUQUET \"bouquets.tv\" ORDER BY bouquet";
            } else {
                bRef = "";
            }
            url += URLEncoder.encode(bRef, "utf-8");
        } catch (UnsupportedEncodingException e) {
            showToast(e.getMessage());
        }

        Request strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // hide progress view
                        progressBar.setVisibility(View.GONE);

                        try {
                            // org.json's XML conversion yields an array when e2service repeats and
                            // a single object when it occurs once. getJSONArray throws in the
                            // single case, and the inner catch reads it as one object instead.
                            JSONObject e2servicelistObject = XML.toJSONObject(Utf8Reply.decode(response))
                                    .getJSONObject("e2servicelist");
                            JSONArray serviceArray;
                            JSONObject serviceObject;
                            try {
                                serviceArray = e2servicelistObject.getJSONArray("e2service");
                                for (int i = 0; i < serviceArray.length(); i++) {
                                    serviceObject = serviceArray.getJSONObject(i);
                                    String e2servicereference = serviceObject.getString("e2servicereference");
                                    String e2servicename = serviceObject.getString("e2servicename");
                                    Bouquet bouquet = new Bouquet();
                                    bouquet.name = e2servicename;
                                    bouquet.reference = e2servicereference;
                                    bouquets.add(bouquet);
                                }
                            } catch(JSONException jsex) {
                                serviceObject = e2servicelistObject.getJSONObject("e2service");
                                String e2servicereference = serviceObject.getString("e2servicereference");
                                String e2servicename = serviceObject.getString("e2servicename");
                                Bouquet bouquet = new Bouquet();
                                bouquet.name = e2servicename;
                                bouquet.reference = e2servicereference;
                                bouquets.add(bouquet);
                            }
                            populateTabs();
                        } catch (JSONException e) {
                            progressBar.setVisibility(View.GONE);
                            errorInfo.setVisibility(View.VISIBLE);
                            errorMessage.setText(getString(R.string.error_pattern, e.getMessage()));
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // hide progress view
                        progressBar.setVisibility(View.GONE);
                        errorInfo.setVisibility(View.VISIBLE);
                        errorMessage.setText(getString(R.string.error_pattern, error.getMessage()));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The Basic auth header is Base64 of "username:password", encoded with NO_WRAP so
                // that no line break ends up inside the header value.
                if(currentProfile.useLogin) {
                    String credentials = currentProfile.username + ":" + currentProfile.password;
                    String auth = "Basic "
                            + Base64.encodeToString(credentials.getBytes(),
                            Base64.NO_WRAP);
                    headers.put("Authorization", auth);
                }
                return headers;
            }
        };

        // Adding request to request queue
        strReq.setTag(this);
        int socketTimeout = 15000;// 15 seconds
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1, 1.0F);
        strReq.setRetryPolicy(policy);
        requestQueue.add(strReq);
    }

    /**
     * Loops over a copy of bouquets so that removing entries during the loop does not break the
     * iteration. An entry is dropped before its tab and list are added, so bouquets, tabs and
     * serviceLists stay the same length.
     */
    public final void populateTabs() {
        tabLayout.setVisibility(View.VISIBLE);
        for (Bouquet bouquet : new ArrayList<>(bouquets)) {
            if (listType == 2) {
                // Only for the satellites list type, any entry whose reference contains "FROM
                // PROVIDER" at an index above 0 is removed.
                if (bouquet.reference.indexOf("FROM PROVIDER") > 0) {
                    bouquets.remove(bouquet);
                    continue;
                }
            }
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(bouquet.name);
            tabLayout.addTab(tab);
            List<EventItem> list = new ArrayList<>();
            serviceLists.add(list);
        }
        // Creating adapter for pagerAdapter
        pagerAdapter = new SectionsPagerAdapter(fragmentManager, tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setVisibility(View.VISIBLE);

        // Page 0 is loaded with the "first" event after a 100 ms delay. The handler is kept in the
        // field so that loadBouquets can cancel it.
        if(serviceLists.size() > 0) {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadServices(0, "first");
                }
            }, 100L);
        }
    }

    /**
     * For "page_selected", a page that is already filled is not refetched; only the search query
     * is reapplied if the search view is open. For "first", and for an empty page, the refresh
     * spinner is shown and the services are requested. Results go straight into the page
     * fragment's adapter.
     */
    public void loadServices(final int position, final String event) {
        if (currentProfile == null) return;

        String host = (currentProfile.useHttps ? "https://" : "http://") + currentProfile.ipAddress;
        if (currentProfile.portNumber != null && !currentProfile.portNumber.equals("")) host += ":" + currentProfile.portNumber;

        if(event.equals("page_selected")) {
            List<EventItem> list = serviceLists.get(position);
            if(list.size() > 0) {
                if (!searchView.isIconified()) {
                    SectionFragment fragment = pagerAdapter.registeredFragments.get(position);
                    if (fragment != null) {
                        EventListAdapter adapter = fragment.adapter;
                        EventFilter filter = adapter.new EventFilter();
                        filter.filter(searchView.getQuery().toString());
                    }
                }
                return;
            } else {
                SectionFragment fragment = pagerAdapter.registeredFragments.get(position);
                if (fragment != null) {
                    View view = fragment.getView();
                    if (view != null) {
                        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
                        swipeRefreshLayout.setRefreshing(true);
                    }
                }
            }
        }
        else if(event.equals("first")) {
            SectionFragment fragment = pagerAdapter.registeredFragments.get(position);
            if (fragment != null) {
                View view = fragment.getView();
                if (view != null) {
                    SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
                    swipeRefreshLayout.setRefreshing(true);
                }
            }
        }
        String url = host + "/web/getservices?sRef=";
        try {
            // position must be below bouquets.size(); it comes from the pager or is 0 after
            // populateTabs, both sized from bouquets.
            String bRef = bouquets.get(position).reference;
            url += URLEncoder.encode(bRef, "utf-8");
        } catch (UnsupportedEncodingException e) {
            showToast(e.getMessage());
            return;
        }

        Request strReq = new StringRequest(Request.Method.GET, url,
                new SearchTextOwner() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject e2servicelistObject = XML.toJSONObject(Utf8Reply.decode(response))
                                    .optJSONObject("e2servicelist");
                            JSONArray serviceArray = null;
                            if(e2servicelistObject != null) {
                                // singular e2service is of object instead of array
                                serviceArray = e2servicelistObject.optJSONArray("e2service");
                                if (serviceArray == null) {
                                    serviceArray = new JSONArray();
                                    serviceArray.put(e2servicelistObject.optJSONObject("e2service"));
                                }
                            }
                            if(serviceArray == null) {
                                serviceArray = new JSONArray();
                            }
                            List<EventItem> serviceList = new ArrayList<>();
                            for (int i = 0; i < serviceArray.length(); i++) {
                                JSONObject serviceObject = serviceArray.getJSONObject(i);
                                String serviceName = serviceObject.getString("e2servicename");
                                // The description stays empty at this stage.
                                String eventDescription = "";
                                String serviceReference = serviceObject.getString("e2servicereference");
                                EventItem item = new EventItem();
                                item.name = serviceName;
                                item.description = eventDescription;
                                item.reference = serviceReference;
                                serviceList.add(item);
                            }
                            // Results are applied only if the page's fragment is registered;
                            // otherwise this reply is dropped.
                            SectionFragment fragment = pagerAdapter.getRegisteredFragment(position);
                            if (fragment != null) {
                                EventListAdapter adapter = fragment.adapter;
                                adapter.items.clear();
                                adapter.filteredItems.clear();
                                adapter.items.addAll(serviceList);
                                // After this assignment, filteredItems and items name one list
                                // until a filter replaces filteredItems.
                                adapter.filteredItems = adapter.items;
                                adapter.notifyDataSetChanged();
                                View view = fragment.getView();
                                if (view != null) {
                                    SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                Handler handler = new Handler();
                                // The current query is applied 50 ms later; current event data for
                                // the page is then requested with the same page index.
                                handler.postDelayed(new SearchFilterRunnable(this, adapter), 50L);

                                requestEpgNow(MainActivity.this, position);
                            }
                        } catch (JSONException e) {
                            // On a parse failure, a toast shows the message and the page's spinner
                            // is stopped so it does not keep spinning.
                            showToast(getString(R.string.error_pattern, e.getMessage()));
                            SectionFragment fragment = pagerAdapter.getRegisteredFragment(position);
                            if (fragment != null) {
                                View view = fragment.getView();
                                if (view != null) {
                                    SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            }
                        }

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showToast(getString(R.string.error_pattern, error.getMessage()));
                        SectionFragment fragment = pagerAdapter.getRegisteredFragment(position);
                        if (fragment != null) {
                            View view = fragment.getView();
                            if (view != null) {
                                SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // currentProfile is read when Volley builds the request headers, not when this
                // request object is created.
                if(MainActivity.this.currentProfile.useLogin) {
                    String credentials = currentProfile.username + ":" + currentProfile.password;
                    String auth = "Basic "
                            + Base64.encodeToString(credentials.getBytes(),
                            Base64.NO_WRAP);
                    headers.put("Authorization", auth);
                }
                return headers;
            }
        };

        // Adding request to request queue
        strReq.setTag(this);
        int socketTimeout = 15000;// 15 seconds
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1, 1.0F);
        strReq.setRetryPolicy(policy);
        requestQueue.add(strReq);
    }

    // bind field from result set
    public final void bindProfile(Cursor cursor) {
        currentProfile = new Profile();
        currentProfile.id = cursor.getInt(cursor.getColumnIndex("id"));
        currentProfile.name = cursor.getString(cursor.getColumnIndex("name"));
        currentProfile.ipAddress = cursor.getString(cursor.getColumnIndex("ip_address"));
        currentProfile.portNumber = cursor.getString(cursor.getColumnIndex("port_number"));
        currentProfile.useHttps = cursor.getInt(cursor.getColumnIndex("use_https")) == 1;
        currentProfile.useLogin = cursor.getInt(cursor.getColumnIndex("use_login")) == 1;
        currentProfile.username = cursor.getString(cursor.getColumnIndex("username"));
        currentProfile.password = cursor.getString(cursor.getColumnIndex("password"));
        profileButton.setText(currentProfile.name);
    }

    public final void showToast(String message) {
        // Volley errors can have a null message, so null is shown as an empty toast instead of
        // being passed to makeText.
        Toast.makeText(this, message == null ? "" : message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every request tagged with this activity so that no reply updates the views after
        // the activity is destroyed.
        requestQueue.cancelAll(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean reloadData = false;

        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    reloadData = true;
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    reloadData = true;
                }
                break;
        }

        // RESULT_OK from either request code reloads the profile first, because loadBouquets
        // builds its URL from currentProfile.
        if (reloadData) {
            loadSelectedProfile();
            loadBouquets();
        }

    }

    /**
     * Requests current event data for one page, using that page's bouquet reference as bRef;
     * EventListListener gets the page index. The request shares the activity tag, so it is
     * cancelled along with the others.
     */
    public static void requestEpgNow(final MainActivity context, final int page) {
        try {
            if (context.currentProfile == null) return;

            String host = (context.currentProfile.useHttps ? "https://" : "http://") + context.currentProfile.ipAddress;
            if (context.currentProfile.portNumber != null && !context.currentProfile.portNumber.equals("")) {
                host += ":" + context.currentProfile.portNumber;
            }

            String url = host + "/web/epgnow?bRef=" + URLEncoder.encode(context.bouquets.get(page).reference, "utf-8");

            Request strReq = new BasicAuthStringRequest(context, Request.Method.GET, url,
                    new EventListListener(context, page),
                    new ShowErrorHandler(context));

            strReq.setTag(context);
            strReq.setRetryPolicy(new DefaultRetryPolicy(15000,
                    1, 1.0F));
            context.requestQueue.add(strReq);
        } catch (UnsupportedEncodingException e) {
            context.showToast(e.getMessage());
        }
    }

    /**
     * The reply listener of loadServices, which hands itself to SearchFilterRunnable.
     */
    public abstract class SearchTextOwner implements Response.Listener<String> {
        /**
         * Set to the enclosing activity when the listener is created, so code that holds only the
         * listener can reach the activity.
         */
        public final MainActivity activity = MainActivity.this;
    }
}
