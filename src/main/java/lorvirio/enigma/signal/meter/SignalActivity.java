/*
 * Shows live signal readings for one stored receiver profile and refreshes them on a timer.
 * onCreate loads the profile row chosen by the launching intent, reads the refresh interval
 * preference, binds the four text and progress-bar pairs, and starts the first poll. requestSignal
 * sends an HTTP GET to the profile's /web/signal path; the reply is turned from XML into JSON and
 * passed to updateSignal, and then the next poll is scheduled. The request queue, the refresh
 * handler and lastReq are shared across these calls, and onDestroy clears both the queue and the
 * handler so no poll outlives the screen.
 */
package lorvirio.enigma.signal.meter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.signal.ui.SignalRefreshRunnable;
import app.signal.ui.Utf8Reply;
import app.signal.meter.ui.model.Profile;
import app.signal.meter.ui.data.DatabaseHelper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;

import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class SignalActivity extends AppCompatActivity {

    public RequestQueue reqQueue;
    public Profile profile;
    /**
     * Comes from the "selectedProfileID" intent extra; if no profile row has this id, profile
     * stays null and no polling happens.
     */
    public int profileId = DEFAULT_ID;
    public static final int DEFAULT_ID = 0;

    public TextView snrdbText;
    public TextView snrText;
    public TextView berText;
    public TextView agcText;
    public ProgressBar snrdbBar;
    public ProgressBar snrBar;
    public ProgressBar berBar;
    public ProgressBar agcBar;
    /**
     * Wall-clock time at which the latest request was sent, used to time the next poll from send
     * time rather than reply time.
     */
    public long lastReq = 0;
    /**
     * Refresh period in milliseconds; it stays 0 if the stored option is outside 0 to 4, which
     * makes each reply trigger the next request at once.
     */
    public long updateInt;

    /**
     * Replaced on each delayed poll; onDestroy uses it to drop any pending refresh.
     */
    public Handler refreshHandler;

    public DatabaseHelper databaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signal);
        Intent intent = getIntent();

        String name = intent.getStringExtra("name");

        profileId = intent.getIntExtra("selectedProfileID", DEFAULT_ID);

        reqQueue = Volley.newRequestQueue(this);

        databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // LIMIT 1 with moveToFirst reads a single matching row; flags are stored as integers,
        // where 1 means true.
        Cursor pCursor = db.rawQuery("SELECT * FROM profiles WHERE id='"+profileId+"' LIMIT 1", null);
        if (pCursor.moveToFirst()) {
            profile = new Profile();
            profile.id = pCursor.getInt(pCursor.getColumnIndex("id"));
            profile.name = pCursor.getString(pCursor.getColumnIndex("name"));
            profile.ipAddress = pCursor.getString(pCursor.getColumnIndex("ip_address"));
            profile.portNumber = pCursor.getString(pCursor.getColumnIndex("port_number"));
            profile.useHttps = pCursor.getInt(pCursor.getColumnIndex("use_https")) == 1;
            profile.useLogin = pCursor.getInt(pCursor.getColumnIndex("use_login")) == 1;
            profile.username = pCursor.getString(pCursor.getColumnIndex("username"));
            profile.password = pCursor.getString(pCursor.getColumnIndex("password"));
        }
        pCursor.close();

        AdView adView = findViewById(R.id.ad_view);
        AdRequest.Builder builder = new AdRequest.Builder();

        adView.loadAd(builder.build());

        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Map the stored interval option to a refresh period in milliseconds
        String updateIntSel = defPrefs.getString("updateInterval", "1");
        // A non-numeric stored value makes parseInt throw here; for example, option "2" gives 3000
        // ms.
        switch(Integer.parseInt(updateIntSel != null ? updateIntSel : "1")) {
            case 0:
                updateInt = 500L;
                break;
            case 1:
                updateInt = 1000L;
                break;
            case 2:
                updateInt = 3000L;
                break;
            case 3:
                updateInt = 5000L;
                break;
            case 4:
                updateInt = 10000L;
                break;
        }

        TextView tvName = findViewById(R.id.tvName);

        snrdbBar = findViewById(R.id.pSnrdb);
        snrBar = findViewById(R.id.pSnr);
        berBar = findViewById(R.id.pBer);
        agcBar = findViewById(R.id.pAgc);

        snrdbText = findViewById(R.id.txtSnrdb);
        snrText = findViewById(R.id.txtSnr);
        berText = findViewById(R.id.txtBer);
        agcText = findViewById(R.id.txtAgc);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(name);
        }

        tvName.setText(name);

        requestSignal();
    }

    public final void requestSignal() {

        // A missing profile ends the cycle here, so only the name and the ad are shown.
        if (profile == null) {
            return;
        }

        String url = (profile.useHttps ? "https://" : "http://") + profile.ipAddress;
        // An empty or null port leaves the scheme default port in the URL.
        if (profile.portNumber != null && !profile.portNumber.equals("")) {
            url += ":" + profile.portNumber;
        }

        // Cancelling every request tagged with this activity before adding a new one keeps a
        // single poll in flight.
        reqQueue.cancelAll(this);

        lastReq = System.currentTimeMillis();

        url += "/web/signal";

        // Volley delivers replies on the main thread, so the views can be updated directly and the
        // Handler below binds to the main looper.
        Response.Listener<String> eList = new SignalRefresher() {
            @Override
            public void onResponse(String response) {
                try {
                    String xmlString = Utf8Reply.decode(response);
                    JSONObject jsonObj = XML.toJSONObject(xmlString);
                    updateSignal(SignalActivity.this, jsonObj);

                    // Poll again once the configured interval has elapsed since the last request
                    long now = System.currentTimeMillis();
                    long diff = now - lastReq;
                    // For example, with 3000 ms set and a reply arriving 1200 ms after lastReq,
                    // the next poll is posted 1800 ms later; a slower reply polls at once.
                    if( diff < updateInt) {
                        refreshHandler = new Handler();
                        refreshHandler.postDelayed(new SignalRefreshRunnable(this), updateInt - diff);
                    } else {
                        requestSignal();
                    }
                } catch(JSONException jsonEx) {
                    // A parse failure shows the message and schedules no further poll, so
                    // refreshing stops until the screen is reopened.
                    Toast.makeText(getApplicationContext(), getString(R.string.error_pattern, jsonEx.getMessage()), Toast.LENGTH_SHORT).show();
                }
            }
        };
        Response.ErrorListener eListError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP error also schedules nothing, ending the refresh cycle.
                Toast.makeText(getApplicationContext(), getString(R.string.error_pattern, error.getMessage()), Toast.LENGTH_SHORT).show();
            }
        };

        Request strReq = new StringRequest(
                Request.Method.GET, url, eList, eListError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();

                // Credentials are sent as Basic auth, "username:password" Base64-encoded; NO_WRAP
                // keeps the header value on one line.
                if(profile.useLogin) {
                    String creds = String.format("%s:%s", profile.username, profile.password);
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                    params.put("Authorization", auth);
                }

                return params;
            }
        };
        strReq.setTag(this);
        // 15 second timeout, one retry, and a backoff multiplier of 1.0, so the retry uses the
        // same timeout.
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0F));
        reqQueue.add(strReq);
    }

    /**
     * Static and given the activity explicitly, it reads the four fields under e2frontendstatus.
     * Each text view is set to the raw string before any number is parsed, so the texts still
     * update when a bar value fails to parse. Units are stripped before parsing: "12.50 dB"
     * becomes 12.50 and rounds to 13, while "75 %" becomes 75.
     */
    public static void updateSignal(SignalActivity signalActivity, JSONObject jObject) {
        try{
            JSONObject jsonObject = jObject.getJSONObject("e2frontendstatus");

            String e2snrdb = jsonObject.getString("e2snrdb");
            signalActivity.snrdbText.setText(e2snrdb);
            String strSnrdb = e2snrdb.replace("dB", "").trim();

            String e2snr = jsonObject.getString("e2snr");
            signalActivity.snrText.setText(e2snr);
            String strSnr = e2snr.replace("%", "").trim();

            String e2ber = jsonObject.getString("e2ber");
            signalActivity.berText.setText(e2ber);
            String strBer = e2ber.replace("%", "").trim();

            String e2acg = jsonObject.getString("e2acg");
            signalActivity.agcText.setText(e2acg);
            String strAgc = e2acg.replace("%", "").trim();

            signalActivity.snrdbBar.setProgress(Math.round(Float.parseFloat(strSnrdb)));
            // Integer.parseInt rejects decimals such as "0.5"; the exception is swallowed below
            // and the bars after the failing one keep their previous values.
            signalActivity.snrBar.setProgress(Integer.parseInt(strSnr));
            signalActivity.berBar.setProgress(Integer.parseInt(strBer));
            signalActivity.agcBar.setProgress(Integer.parseInt(strAgc));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling tagged requests keeps a late reply from updating a destroyed screen or
        // scheduling another poll.
        reqQueue.cancelAll(this);

        if(refreshHandler != null) {
            // A null token removes every pending callback and message, including a queued refresh.
            refreshHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch ( item.getItemId() ) {
            case android.R.id.home:
                onBackPressed();
                break;

        }
        // The home case still falls through to the superclass after going back.
        return super.onOptionsItemSelected( item );
    }

    /**
     * The reply listener of requestSignal, which hands itself to SignalRefreshRunnable.
     */
    public abstract class SignalRefresher implements Response.Listener<String> {
        /**
         * Gives holders of the listener a direct reference to the enclosing activity.
         */
        public final SignalActivity activity = SignalActivity.this;
    }
}
