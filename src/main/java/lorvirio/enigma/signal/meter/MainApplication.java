/*
 * Sets app-wide startup state: vector drawables from resources are enabled for compat code when
 * the class loads, and onCreate gives the Mobile Ads SDK a request configuration with an empty
 * test-device list before starting it.
 */
package lorvirio.enigma.signal.meter;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;

public class MainApplication extends Application {

	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		ArrayList<String> devices = new ArrayList<>();

		RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
			.setTestDeviceIds(devices)
			.build();
		MobileAds.setRequestConfiguration(requestConfiguration);

		// The completion callback is empty, so startup does not wait for or react to the
		// initialization status.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {}
		});
	}

}
