/*
 * Lists the stored profiles and lets the user open, add or delete them. onResume reloads the whole
 * profiles table into the list given to the adapter, so changes made in ProfileDetailActivity show
 * on return. A tap opens that activity in update mode with the row's id, the add button and menu
 * item open it in insert mode, and a long press offers Delete. After each reload or delete, either
 * the list or the empty view is shown.
 */
package lorvirio.enigma.signal.meter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.signal.meter.ui.adapter.ProfileAdapter;
import app.signal.meter.ui.data.DatabaseHelper;
import app.signal.meter.ui.model.Profile;

import java.util.ArrayList;
import java.util.List;

public class ProfilesActivity extends AppCompatActivity {

	public DatabaseHelper database;
	public ProfileAdapter adapter;

	/**
	 * The same list object is kept for the activity's life; onResume only clears and refills it.
	 */
	public final List<Profile> profiles = new ArrayList<>();

	public ListView listView;
	public LinearLayout emptyView;
	
    @Override
    public void onBackPressed() {
    	// Returns RESULT_OK with an empty intent, so a caller that started this screen for a
    	// result receives one.
    	setResult(RESULT_OK, new Intent());
    	finish();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profiles);

		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);

	    	actionbar.setTitle(R.string.item_profiles);
    	}

    	database = DatabaseHelper.getInstance(getApplicationContext());

		Button addButton = findViewById(R.id.btn_add_profile);
		addButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ProfilesActivity.this, ProfileDetailActivity.class);
					intent.putExtra("action", "insert");
					startActivity(intent);
				}
			});
		
		emptyView = findViewById(R.id.empty_list);

		adapter = new ProfileAdapter(this, profiles);

		listView = findViewById(R.id.list_view);
		// Registers the list for long-press menus, built in onCreateContextMenu and handled in
		// onContextItemSelected.
		registerForContextMenu(listView);
		listView.setAdapter(adapter);
		listView.setClickable(true);
		listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(ProfilesActivity.this, ProfileDetailActivity.class);
					intent.putExtra("action", "update");
					// The position indexes the adapter's profiles, which onResume loads in
					// ascending id order.
					intent.putExtra("id", adapter.profiles.get(position).id);
					startActivity(intent);
				}
			});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Item id 0 is the single entry, and onContextItemSelected matches it as delete.
		menu.add(Menu.NONE, 0, Menu.NONE, "Delete");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position of the long-pressed row comes from the menu info.
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
		SQLiteDatabase writableDatabase = database.getWritableDatabase();

		switch (item.getItemId()) {
			case 0:
				// The database row is deleted by id first; the in-memory entry is removed only
				// when at least one row was deleted, so a delete that matched nothing leaves the
				// list as it was.
				if (writableDatabase.delete("profiles", "id='" + String.valueOf(adapter.getItem(menuInfo.position).id) + "'", null) > 0) {
					Profile profile = adapter.profiles.get(menuInfo.position);
					adapter.profiles.remove(profile);
					adapter.notifyDataSetChanged();

					Toast.makeText(this, "Profile deleted", Toast.LENGTH_SHORT).show();

					// Switch between empty list and list in the view.
					if (profiles.size() > 0) {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					} else {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}

				break;
		}

		return super.onContextItemSelected(item);
	}


	@Override
	public void onResume() {
		super.onResume();

		// Clearing before the query rebuilds the list from scratch on every resume, so rows added
		// or changed elsewhere appear and none are listed twice.
		profiles.clear();

        Cursor cursor = database.getReadableDatabase().rawQuery("SELECT * FROM profiles ORDER BY id ASC", null);
    	if (cursor.moveToFirst()) {
    		do {
				Profile profile = new Profile();

                @SuppressLint("Range") int id = cursor.getInt(cursor.getColumnIndex("id"));
                @SuppressLint("Range") String name = cursor.getString(cursor.getColumnIndex("name"));
                @SuppressLint("Range") String ipAddress = cursor.getString(cursor.getColumnIndex("ip_address"));
                @SuppressLint("Range") String portNumber = cursor.getString(cursor.getColumnIndex("port_number"));
                @SuppressLint("Range") boolean useHttps = (cursor.getInt(cursor.getColumnIndex("use_https")) == 1);
                // Stored flags become booleans only when they equal 1.
                @SuppressLint("Range") boolean useLogin = (cursor.getInt(cursor.getColumnIndex("use_login")) == 1);
                @SuppressLint("Range") String username = cursor.getString(cursor.getColumnIndex("username"));
                @SuppressLint("Range") String password = cursor.getString(cursor.getColumnIndex("password"));

				profile.id = id;
				profile.name = name;
				profile.ipAddress = ipAddress;
				profile.portNumber = portNumber;
				profile.useHttps = useHttps;
				profile.useLogin = useLogin;
				profile.username = username;
				profile.password = password;

				profiles.add(profile);
    		} while (cursor.moveToNext());
    	}

    	cursor.close();

		// Tells the adapter the list contents were replaced so the rows redraw.
		adapter.notifyDataSetChanged();

		// Switch between empty list and list in the view.
		if (profiles.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_profiles, menu);
		
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case android.R.id.home:
                onBackPressed();
                break;
                
			case R.id.item_add_new_profile:
				Intent intent = new Intent(this, ProfileDetailActivity.class);
				intent.putExtra("action", "insert");
				startActivity(intent);
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
