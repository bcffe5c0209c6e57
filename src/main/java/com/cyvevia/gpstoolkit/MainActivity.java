package com.cyvevia.gpstoolkit;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.cyvevia.gpstoolkit.utilities.AppManager;
import com.cyvevia.gpstoolkit.utilities.ViewPagerFixed;

import java.util.List;

/**
 * Hosts four tabs, runs fused location updates, publishes each fix through AppManager and a local
 * broadcast, and shows interstitials no more than once per minute.
 */
public class MainActivity extends FragmentActivity implements BillingManager.BillingManagerListener {

	protected static final String TAG = "GpsToolkitLog";

	/**
	 * Constant used in the location settings dialog.
	 */
	protected static final int REQUEST_CHECK_SETTINGS = 0x1;

	/**
	 * The desired interval for location updates. Inexact. Updates may be more or less frequent.
	 */
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10;

	/**
	 * The fastest rate for active location updates. Updates will never be more frequent
	 * than this value.
	 */
	public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
			UPDATE_INTERVAL_IN_MILLISECONDS / 2;


	private FusedLocationProviderClient mFusedLocationClient;

	/**
	 * Stores parameters for requests to the FusedLocationProviderApi.
	 */
	protected LocationRequest mLocationRequest;

	/**
	 * Tracks the status of the location updates request.
	 */

	protected Boolean mRequestingLocationUpdates = false;

	private View btnLocation, btnSpeed, btnAltitude, btnCompass;
	private ViewPagerFixed tabPager;
	private TabPagerAdapter tabPagerAdapter;
	private BillingManager billingManager;
	private SkuDetails removeAdsItem;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_main);


		tabPager = findViewById(R.id.tabPager);
		// Only the visible tab is resumed, so the compass starts and stops its sensors only while
		// its tab is shown.
		tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		tabPager.setAdapter(tabPagerAdapter);
		// Swiping is off, so pages change only through the tab buttons. A limit of 4 keeps all
		// four pages and their views alive.
		tabPager.disablePaging();
		tabPager.setOffscreenPageLimit(4);

		btnLocation = findViewById(R.id.btnLocation);
		btnSpeed = findViewById(R.id.btnSpeed);
		btnAltitude = findViewById(R.id.btnAltitude);
		btnCompass = findViewById(R.id.btnCompass);
		// Page 0 is the pager's first page, so its button starts selected.
		btnLocation.setSelected(true);

		// Kick off the process of building a LocationRequest.
		createLocationRequest();

		// Kick off a request to check whether a user's location settings support the LocationRequest.
		checkSettingsForLocationServices();

		// Check current location
		getLastLocation();


		loadAds();
		LocalBroadcastManager.getInstance(this).registerReceiver(showAdReceiver, new IntentFilter(NVApplication.SHOW_AD));

		billingManager = new BillingManager(this, this);
		findViewById(R.id.btnRemoveAds).setOnClickListener(view -> {
			if (removeAdsItem != null)
				billingManager.purchaseItem(removeAdsItem);
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
	}

	/**
	 * The speedometer, altitude and compass tabs ask for an ad through this broadcast.
	 */
	private final BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showInterstitial();
		}
	};

	@Override
	public void onItemsAvailable(List<SkuDetails> skuDetails) {
		if (!skuDetails.isEmpty())
			removeAdsItem = skuDetails.get(0);
	}

	@Override
	public void onPurchaseSucceed(Purchase purchase) {
		removeAds();
	}

	@Override
	public void onPurchaseRestored() {
		removeAds();
	}

	private void removeAds() {
		AppManager.getInstance().isAdsRemoved = true;
		AppManager.getInstance().save();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the calibration or speed-limit panel, and leaves only when neither was
		// open. This works because the adapter returns these same fragment instances.
		// closeCalibrationView returns false before its view exists.
		if(tabPagerAdapter.compassFragment.closeCalibrationView() || tabPagerAdapter.speedometerFragment.closeSpeedLimitView())
			return;
		super.onBackPressed();
	}

	/**
	 * At most one interstitial per 60 s, counted from when the last one was shown.
	 */
	private final static long AdInterval = 60 * 1000;
	public void showInterstitial() {
		if(AppManager.getInstance().isAdsRemoved)
			return;
		// Show the ad if it's ready.
		if (NVApplication.isAnyActivityVisible() && mInterstitialAd != null
				&& System.currentTimeMillis() - lastAdShown > AdInterval) {
			// Each loaded ad is used once. The reference is cleared when the ad is shown or fails
			// to show, and a new ad is loaded after dismissal or a failed show.
			mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
				@Override
				public void onAdDismissedFullScreenContent() {
					// Called when fullscreen content is dismissed.
					// Make sure to set your reference to null so you don't
					// show it a second time.
					mInterstitialAd = null;
					loadAds();
				}

				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError) {
					// Called when fullscreen content failed to show.
					// Make sure to set your reference to null so you don't
					// show it a second time.
					mInterstitialAd = null;
					loadAds();
				}

				@Override
				public void onAdShowedFullScreenContent() {
					// Called when fullscreen content is shown.
					mInterstitialAd = null;
					lastAdShown = System.currentTimeMillis();
				}
			});
			mInterstitialAd.show(this);
		}
	}

	private long lastAdShown;
	private InterstitialAd mInterstitialAd;
	private void loadAds() {
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(this,getString(R.string.ad_unit_id), adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						mInterstitialAd = interstitialAd;
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						// Retry loading after a short delay
						mInterstitialAd = null;
						// Failed loads are retried every 5 s with no upper limit, until the activity is destroyed.
						new Handler().postDelayed(()-> { if (!isDestroyed()) loadAds(); }, 5*1000);
					}
				});
	}

	public void btnTab_Click(View view) {
		btnLocation.setSelected(false);
		btnSpeed.setSelected(false);
		btnAltitude.setSelected(false);
		btnCompass.setSelected(false);
		view.setSelected(true);

		// Each tab button's tag holds its page index as a string, for example "3" for the compass.
		// A non-numeric tag throws NumberFormatException.
		tabPager.setCurrentItem(Integer.parseInt((String) view.getTag()));

		// Every tab switch may show an ad, subject to the checks in showInterstitial.
		showInterstitial();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Updates stop while the activity is in the background. onResume starts them again.
		stopLocationUpdates();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both permissions are required. Otherwise the app goes to PermissionsActivity and this
		// activity finishes.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
			startLocationUpdates();
		} else {
			startActivity(new Intent(this, PermissionsActivity.class));
			finish();
		}
	}

	/**
	 * A 10 ms interval, 5 ms fastest interval, zero displacement and high accuracy ask for every
	 * fix available. The provider sets the real rate.
	 */
	protected void createLocationRequest() {
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		mLocationRequest = LocationRequest.create();

		// Set the desired interval for active location updates. This interval is
		// inexact. You may not receive updates at all if no location sources are available, or
		// you may receive them slower than requested. You may also receive updates faster than
		// requested if other applications are requesting location at a faster interval.
		mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

		mLocationRequest.setSmallestDisplacement(0);

		// Sets the fastest rate for active location updates. This interval is exact, and your
		// application will never receive updates faster than this value.
		mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	/**
	 * Uses a {@link com.google.android.gms.location.LocationSettingsRequest.Builder} to build
	 * a {@link com.google.android.gms.location.LocationSettingsRequest} that is used for checking
	 * if a device has the needed location settings.
	 */
	public void checkSettingsForLocationServices() {
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

		// Begin by checking if the device has the necessary location settings.
		SettingsClient settingsClient = LocationServices.getSettingsClient(this);

		Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

		task.addOnSuccessListener(this, locationSettingsResponse -> {
			// All location settings are satisfied. The client can initialize location
			// requests here.
		});

		task.addOnFailureListener(this, e -> {
			if (e instanceof ResolvableApiException) {
				// Location settings are not satisfied, but this can be fixed
				// by showing the user a dialog.
				try {
					// Show the dialog by calling startResolutionForResult().
					ResolvableApiException resolvable = (ResolvableApiException) e;
					resolvable.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
				} catch (IntentSender.SendIntentException sendEx) {
					// Ignore the error.
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Check for the integer request code originally supplied to startResolutionForResult().
		switch (requestCode) {
			case REQUEST_CHECK_SETTINGS:
				switch (resultCode) {
					case Activity.RESULT_OK:
						Log.i(TAG, "User agreed to make required location settings changes.");

						startLocationUpdates();

						break;
					case Activity.RESULT_CANCELED:
						Log.i(TAG, "User chose not to make required location settings changes.");
						break;
				}
				break;
		}
	}



	/**
	 * Requests location updates from the FusedLocationApi.
	 */
	protected void startLocationUpdates() {
		// Check PERMISSION_GRANTED
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		// The flag is set when updates are asked for and cleared when their removal is, so a
		// quick pause and resume asks again before either task has reported back.
		if (mRequestingLocationUpdates) {
			return;
		} else {

			try {
				// Callbacks arrive on the calling thread's looper, which is the main thread when
				// called from onResume.
				mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
				mRequestingLocationUpdates = true;
			} catch (SecurityException unlikely) {
				Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
			}
		}
	}

	private final LocationCallback mLocationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			super.onLocationResult(locationResult);
			onLocationChanged(locationResult.getLastLocation());
		}
	};


	/**
	 * Removes location updates from the FusedLocationApi.
	 */
	protected void stopLocationUpdates() {
		mFusedLocationClient.removeLocationUpdates(mLocationCallback);
		mRequestingLocationUpdates = false;
	}

	/**
	 * Provides a simple way of getting a device's location and is well suited for
	 * applications that do not require a fine-grained location and that do not need location
	 * updates. Gets the best and most recent location currently available, which may be null
	 * in rare cases when a location is not available.
	 * <p>
	 * Note: this method should be called after location permission has been granted.
	 */
	private void getLastLocation() {
		// Check PERMISSION_GRANTED
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		try {
			// A cached fix fills the display before the first live update. A null result, meaning
			// no cached fix, is only logged.
			mFusedLocationClient.getLastLocation().addOnCompleteListener(task -> {
				if (task.isSuccessful() && task.getResult() != null) {
					onLocationChanged(task.getResult());
				} else {
					Log.w(TAG, "Failed to get location.");
				}
			});
		} catch (SecurityException unlikely) {
			Log.e(TAG, "Lost location permission." + unlikely);
		}
	}

	/**
	 * Callback that fires when the location changes.
	 */

	public void onLocationChanged(Location currentLocation) {

		if (currentLocation == null)
			return;

		AppManager.getInstance().currentLocation = currentLocation;
		// The field model is rebuilt on every fix from latitude, longitude, altitude in metres and
		// the current time, so its values follow the device's position.
		AppManager.getInstance().geomagneticField = new GeomagneticField((float)currentLocation.getLatitude(), (float)currentLocation.getLongitude(),
					(float) currentLocation.getAltitude(), System.currentTimeMillis());

		// The broadcast carries no extras. Receivers read the fix from AppManager.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(NVApplication.LOCATION_UPDATED));
	}

	/**
	 * The speedometer and compass are created once and returned by getItem every time, so the
	 * activity can call into them. The map and altitude pages are created new on each getItem
	 * call.
	 */
	private class TabPagerAdapter extends FragmentPagerAdapter {
		SpeedometerFragment speedometerFragment = new SpeedometerFragment();
		CompassFragment compassFragment = new CompassFragment();

		public TabPagerAdapter(FragmentManager fragmentManager, int behavior) {
			super(fragmentManager, behavior);
		}

		// This determines the fragment for each tab
		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return new MapFragment();
				case 1:
					return speedometerFragment;
				case 2:
					return new AltitudeFragment();
				case 3:
				// Any position above 2 falls through to the compass.
				default:
					return compassFragment;
			}
		}

		// This determines the number of tabs
		@Override
		public int getCount() {
			return 4;
		}
	}
}
