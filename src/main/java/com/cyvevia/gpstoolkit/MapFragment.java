/*
 * Runs a map screen that shows a clock ticking once a second, the device's GPS accuracy, speed and
 * altitude, and the coordinates, street address and scale distance of the map's camera centre. Two
 * location listeners are registered in onResume and removed in onPause; each stores
 * currentLocation, centres the camera on the first fix and refreshes the accuracy, speed and
 * altitude labels. When the camera stops, onCameraIdle records targetLocation and from it drives
 * the coordinate labels, a background address lookup and the scale text. The unit choice lives in
 * the shared AppManager: the metric and imperial buttons save it and send a local broadcast, whose
 * receiver (registered between onViewCreated and onDestroyView) redraws every unit-dependent
 * label. Buttons for share, SMS, grid, map type and recentre act on the map, and most of them
 * first call the host activity's showInterstitial.
 */
package com.cyvevia.gpstoolkit;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.cyvevia.gpstoolkit.utilities.AppManager;
import com.cyvevia.gpstoolkit.utilities.GridView;
import com.cyvevia.gpstoolkit.utilities.Typefaces;
import com.cyvevia.gpstoolkit.utilities.UnitConverter;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener {

    private TextView localTimeTextView;
    private TextView gmtTimeTextView;
    private TextView dateTextView;
    private TextView azimuthTextView;
    private TextView latDmsTextView;
    private TextView lonDmsTextView;
    private TextView latDTextView;
    private TextView lonDTextView;
    private TextView latDmTextView;
    private TextView lonDmTextView;

    private TextView txtDistance;
    /**
     * Camera centre recorded at each camera stop. The coordinate labels and the address lookup
     * read it, while the SMS and share buttons read the camera directly.
     */
    private LatLng targetLocation;

    /**
     * Joda formatters are immutable, so one instance of each serves every tick. The local one uses
     * the default time zone and the second is pinned to UTC, so the two clock labels differ by the
     * device's offset.
     */
    private final DateTimeFormatter localFormat = DateTimeFormat.forPattern("HH:mm:ss");
    private final DateTimeFormatter gmtFormat = DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
    private final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd.MM.yyyy");

    /**
     * Recreated on each startTimer; stopTimer must remove callbacks from that same instance, which
     * the onResume/onPause pairing provides.
     */
    private Handler handler;
    private LocationManager locationManager;

    /**
     * Set false after a denied request. The next requestLocationUpdates call then returns without
     * asking and resets it, so only the call after that asks again.
     */
    private boolean locationPermissionAllowed = true;
    /**
     * Set by the first fix that arrives while the map is ready, so only that fix moves the camera
     * automatically.
     */
    private boolean isMapCentered = false;

    private ImageButton btnMetric;
    private ImageButton btnImperial;
    private RelativeLayout layAddress;
    private TextView lblAddress;
    private ImageButton btnArrow;
    /**
     * Closed x position of the address panel, computed once after the first layout; closing the
     * panel animates back to it.
     */
    float addressX = 0;
    private GridView gridView;
    private GoogleMap mMap;
    /**
     * Latest fix from either listener, or the last known GPS fix read in requestLocationUpdates.
     * It can be null until a fix arrives, which update and centerMap must tolerate.
     */
    private Location currentLocation;
    private TextView lblAlt;
    private TextView lblSpeed;
    private TextView accurTxt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.map_fragment, container, false);
        // A failure here is only printed; setup continues and the map is still requested below.
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        localTimeTextView = rootView.findViewById(R.id.localTimeTextView);
        gmtTimeTextView = rootView.findViewById(R.id.gmtTimeTextView);
        dateTextView = rootView.findViewById(R.id.dateTextView);
        azimuthTextView = rootView.findViewById(R.id.azimuthTextView);
        latDmsTextView = rootView.findViewById(R.id.latDmsTextView);
        lonDmsTextView = rootView.findViewById(R.id.lonDmsTextView);
        latDTextView = rootView.findViewById(R.id.latDTextView);
        lonDTextView = rootView.findViewById(R.id.lonDTextView);
        latDmTextView = rootView.findViewById(R.id.latDmTextView);
        lonDmTextView = rootView.findViewById(R.id.lonDmTextView);
        txtDistance = rootView.findViewById(R.id.txtDistance);
        gridView = rootView.findViewById(R.id.gridView);

        btnMetric = rootView.findViewById(R.id.btnMetric);
        btnImperial = rootView.findViewById(R.id.btnImperial);
        layAddress = rootView.findViewById(R.id.layAddress);
        lblAddress = rootView.findViewById(R.id.lblAddress);
        btnArrow = rootView.findViewById(R.id.btnArrow);
        lblAlt = rootView.findViewById(R.id.lblAlt);
        accurTxt = rootView.findViewById(R.id.accurTxt);
        lblSpeed = rootView.findViewById(R.id.lblSpeed);

        lblAlt.setTypeface(Typefaces.get(getActivity(), getString(R.string.font_arial_bold)));
        lblSpeed.setTypeface(Typefaces.get(getActivity(), getString(R.string.font_arial_bold)));

        // Widths are zero before layout, so the panel offset waits for the first layout pass. The
        // listener then removes itself so the offset is applied only once.
        ViewTreeObserver vto = btnArrow.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        // removeOnGlobalLayoutListener exists from API 16; older releases only
                        // have the removeGlobalOnLayoutListener name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                            btnArrow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        else
                        {
                            btnArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        // Slide the address panel mostly off-screen, leaving the arrow button visible
                        addressX = layAddress.getX() - layAddress.getWidth() + btnArrow.getWidth() + 10;
                        // With the panel at x 0, width 300 px and a 40 px arrow, addressX is 0 -
                        // 300 + 40 + 10 = -250, which leaves 50 px on screen.
                        layAddress.setX(addressX);
                    }
                });

        btnArrow.setOnClickListener(clickedView -> {
            showAd();

            // The arrow's selected state doubles as the panel's open flag.
            btnArrow.setSelected(!btnArrow.isSelected());

            if (btnArrow.isSelected()) {
                // The target is taken from the current x. From -250 with the sizes above, and 50
                // dp being 100 px at 320 dpi, the panel slides to -250 + 300 - 40 - 100 = -90.
                layAddress.animate().x(layAddress.getX() + layAddress.getWidth() - btnArrow.getWidth() - dpToPx(50)).setDuration(500);
            } else {
                layAddress.animate().x(addressX).setDuration(500);
            }
        });

        btnMetric.setOnClickListener(clickedView -> {
            showAd();

            AppManager.getInstance().isMetric = true;
            AppManager.getInstance().save();

            // Neither button's selection is set here. The broadcast reaches unitTypeChanged, which
            // reselects both buttons and redraws the labels.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.UNIT_TYPE_CHANGED));
        });

        btnImperial.setOnClickListener(clickedView -> {
            showAd();

            AppManager.getInstance().isMetric = false;
            AppManager.getInstance().save();

            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.UNIT_TYPE_CHANGED));
        });

        // Initial selection mirrors the saved unit choice.
        btnMetric.setSelected(AppManager.getInstance().isMetric);
        btnImperial.setSelected(!AppManager.getInstance().isMetric);

        rootView.findViewById(R.id.smsButton).setOnClickListener(view -> {
            // The map is null until onMapReady, and there is nothing to send before then.
            if (mMap == null)
                return;

            // The camera centre is sent, not the device position, so the link names whatever spot
            // the user has panned to.
            LatLng latLng = mMap.getCameraPosition().target;
            // %f gives six decimals, so 48.8584 becomes 48.858400.
            String lat = String.format(Locale.US, "%f", latLng.latitude).replace(",", ".");
            String lng = String.format(Locale.US, "%f", latLng.longitude).replace(",", ".");
            String uri = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", lat, lng);
            Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
            // This MIME type targets a messaging app. If no app handles it, startActivity throws
            // and the catch shows a toast instead.
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("sms_body", uri);
            try {
                startActivity(smsIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "SMS application not found", Toast.LENGTH_LONG).show();
            }
        });

        rootView.findViewById(R.id.shareButton).setOnClickListener(view -> {
            if (mMap == null)
                return;

            // Builds the same link as the SMS button, but offers it to any app that accepts plain
            // text, through a chooser.
            LatLng latLng = mMap.getCameraPosition().target;
            String lat = String.format(Locale.US, "%f", latLng.latitude).replace(",", ".");
            String lng = String.format(Locale.US, "%f", latLng.longitude).replace(",", ".");
            String uri = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", lat, lng);

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, uri);

            startActivity(Intent.createChooser(sharingIntent, "Share Location"));
        });

        rootView.findViewById(R.id.gridButton).setOnClickListener(clickedView -> {
            showAd();

            gridView.toggleShowOnlyTarget();
        });

        rootView.findViewById(R.id.mapModeButton).setOnClickListener(clickedView -> {
            showAd();

            changeMapType();
        });

        rootView.findViewById(R.id.myLocationButton).setOnClickListener(clickedView -> {
            showAd();

            centerMap();
        });

        // GetAddressTask uses this geocoder on a background thread; the default locale sets the
        // language of the returned addresses.
        geocoder = new Geocoder(getActivity(), Locale.getDefault());

        // The map is a child fragment declared in the layout. getMapAsync calls onMapReady later,
        // and until then mMap is null, which the SMS, share, map-type and scale code checks for.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Register for the particular broadcast based on ACTION string
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(unitTypeChanged, new IntentFilter(NVApplication.UNIT_TYPE_CHANGED));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Failures are printed and do not stop the view teardown.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(unitTypeChanged);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the broadcasts sent by this fragment's own unit buttons as well as any others. It
     * reselects the buttons, redraws accuracy, speed and altitude from the last fix, and
     * recomputes the scale text.
     */
    private BroadcastReceiver unitTypeChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            btnMetric.setSelected(AppManager.getInstance().isMetric);
            btnImperial.setSelected(!AppManager.getInstance().isMetric);
            update(currentLocation);
            calcDistance();
        }
    };

    /**
     * DENSITY_DEFAULT is 160, so 50 dp at 480 dpi gives 50 * 480 / 160 = 150 px.
     */
    public float dpToPx(float dp) {
        return (dp * ((float) getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public void onResume() {
        super.onResume();

        startTimer();

        // Fetched on every resume, before requestLocationUpdates, which reads it.
        locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        requestLocationUpdates();
    }

    // Returns true when neither GPS nor network location is enabled
    public boolean checkLocationServiceAvailability(Context context) {

        // Uses its own manager from the given context, so it does not depend on the field set in
        // onResume.
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false, networkEnabled = false;
        try {
            gpsEnabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            //Exception caught when gps is not available on the device
        }

        //exceptions will be thrown if provider is not permitted.
        try {
            networkEnabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            //Exception caught when provider not permitted or is not available
        }

        return !gpsEnabled && !networkEnabled;
    }

    @Override
    public void onPause() {

        // Stops the clock and the listeners before super.onPause, so no ticks or fixes update the
        // views while paused.
        stopTimer();

        cancelLocationUpdates();

        super.onPause();
    }

    /**
     * Requires a non-null mMap. The address line is appended unless the label holds NO_RESULT;
     * other texts, such as the offline message, are appended.
     */
    private String shareInfo() {
        LatLng latLng = mMap.getCameraPosition().target;
        String inf = "LAT: " + latLng.latitude + " LNG: " + latLng.longitude + "\n";
        return !lblAddress.getText().toString().contentEquals(NO_RESULT) ? inf + lblAddress.getText() : inf;
    }

    private void centerMap() {
        try {
            // Falls back to the map's own location layer when no listener fix has arrived yet.
            if (currentLocation == null)
                currentLocation = mMap.getMyLocation();
            LatLng myLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            // Zoom 16 is fixed. A null map or a still-missing location throws inside this block
            // and is only printed, so the camera stays put.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestLocationUpdates() {
        // First call after a denial: the flag is reset and no permission dialog is shown.
        if (!locationPermissionAllowed) {
            locationPermissionAllowed = true;
            return;
        }

        // The check passes if either fine or coarse permission is granted, but only fine is
        // requested. The answer arrives in onRequestPermissionsResult, which calls this method
        // again on a grant.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 777);
            return;
        }

        // True means both providers are off. The dialog offers the system location settings,
        // nothing is registered, and the next onResume checks again.
        if (checkLocationServiceAvailability(getContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Please enable Location Services!");
            builder.setPositiveButton("Enable",
                    (dialog, id) -> {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getContext().startActivity(intent);
                    });
            builder.setNegativeButton("Cancel", null);
            builder.show();
            return;
        }

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Network fixes at most every 1000 ms and only after 10 m of movement. GPS below uses
            // 10 ms and 0 m, so it reports as often as the provider delivers.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, networkLocationListener);
        }

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 0, gpsLocationListener);
        }

        // Replaces currentLocation with the last known GPS fix, which may be null. The labels are
        // not redrawn here; they wait for the next fix.
        currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // onMapReady returns without the location layer when permission was missing, so this
        // enables it once permission is in place.
        if (mMap != null)
            mMap.setMyLocationEnabled(true);
    }

    private void cancelLocationUpdates() {
        // Without permission nothing was registered, so there is nothing to remove.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.removeUpdates(gpsLocationListener);
        locationManager.removeUpdates(networkLocationListener);
    }

    private LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
            // Only the first fix from either provider once the map is ready centres it. The flag is
            // never cleared in this class, so later fixes and resumes leave the camera where the
            // user put it.
            if (currentLocation != null && !isMapCentered && mMap != null) {
                isMapCentered = true;
                centerMap();
            }

            // Redraws the labels from this fix, even when it came from the less precise network
            // provider.
            update(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    private LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            // Handles fixes the same way as the network listener, so whichever provider reported
            // last becomes currentLocation.
            currentLocation = location;
            if (currentLocation != null && !isMapCentered && mMap != null) {
                isMapCentered = true;
                centerMap();
            }

            update(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    private void startTimer() {
        // Posting at once shows the clock immediately; the runnable then reposts itself every 1000
        // ms until stopTimer removes it.
        handler = new Handler();
        handler.post(timerRunnable);
    }

    private void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000);
        }
    };

    private void updateTimes() {
        // One instant feeds all three labels so they agree within a tick.
        DateTime now = new DateTime();
        localTimeTextView.setText(now.toString(localFormat));
        gmtTimeTextView.setText(now.toString(gmtFormat));
        dateTextView.setText(now.toString(dateFormat));
    }

    private void update(Location currentLocation) {

        // A null fix leaves the labels showing their previous values.
        if (currentLocation == null)
            return;

        double accuracy = currentLocation.getAccuracy();
        double altitude = currentLocation.getAltitude();
        double speed = currentLocation.getSpeed();

        // Location reports accuracy and altitude in metres and speed in metres per second;
        // imperial mode converts each. For example, an accuracy of 4.56 shows as "GPS ACCUR +/-
        // 4.6M".
        if (AppManager.getInstance().isMetric) {
            accurTxt.setText(String.format(Locale.US, "GPS ACCUR +/- %.1fM", accuracy));
            lblSpeed.setText(getSpannableString(String.format(Locale.US ,"%.1f", UnitConverter.mpsToKmh(speed)), "KMH"));
            lblAlt.setText(getSpannableString(String.format(Locale.US, "%.1f", altitude), "M"));
        }
        else {
            accurTxt.setText(String.format(Locale.US, "GPS ACCUR +/- %.1fF", UnitConverter.meterToFeet(accuracy)));
            lblSpeed.setText(getSpannableString(String.format(Locale.US ,"%.1f", UnitConverter.mpsToMph(speed)), "MPH"));
            lblAlt.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.meterToFeet(altitude)), "F"));
        }
    }

    /**
     * With "12.3" and "KMH", the spans cover indices 4 to 7, so the unit is drawn at three
     * quarters size in a fixed colour and the number keeps the view's style.
     */
    private SpannableString getSpannableString(String prefix, String label) {
        SpannableString spannableString = new SpannableString(prefix + label);

        spannableString.setSpan(new RelativeSizeSpan(0.75f), prefix.length(), prefix.length() + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#a9a9a9")), prefix.length(), prefix.length() + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    private void updateLocation() {

        // Shows the same camera centre in three notations.
        updateDmsTextViews();
        updateDTextViews();
        updateDmTextViews();
    }

    private void updateDmsTextViews() {
        if (targetLocation == null) {
            latDmsTextView.setText("--:--");
            lonDmsTextView.setText("--:--");

        } else {
            latDmsTextView.setText(UnitConverter.convertLatitudeToDMS(targetLocation.latitude));
            lonDmsTextView.setText(UnitConverter.convertLongitudeToDMS(targetLocation.longitude));
        }
    }

    private void updateDTextViews() {
        if (targetLocation == null) {
            latDTextView.setText("--:--");
            lonDTextView.setText("--:--");

        } else {
            // Six decimals, so 48.8584 shows as "48.858400°".
            latDTextView.setText(String.format(Locale.US, "%f°", targetLocation.latitude));
            lonDTextView.setText(String.format(Locale.US, "%f°", targetLocation.longitude));
        }
    }

    private void updateDmTextViews() {
        if (targetLocation == null) {
            latDmTextView.setText("--:--");
            lonDmTextView.setText("--:--");

        } else {
            latDmTextView.setText(UnitConverter.convertCoordinateToDMM(targetLocation.latitude));
            lonDmTextView.setText(UnitConverter.convertCoordinateToDMM(targetLocation.longitude));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Only the camera-idle callback is attached to the map.
        mMap.setOnCameraIdleListener(this);

        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        // The built-in my-location button is hidden; the layout's own button calls centerMap
        // instead.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        // Without either permission the location layer stays off here; requestLocationUpdates
        // turns it on after a grant.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mMap.setMyLocationEnabled(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is read. A grant registers the listeners at once; a denial sets
        // the flag that makes the next request attempt skip once.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //permission granted

            locationPermissionAllowed = true;
            requestLocationUpdates();

        } else {
            locationPermissionAllowed = false;
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {

        // Logging only; no state changes here.
        if (reason == REASON_GESTURE) {

            Log.d("MapFragment", "The user gestured on the map.");
        } else if (reason == REASON_API_ANIMATION) {

            Log.d("MapFragment", "The user tapped something on the map.");
        } else if (reason == REASON_DEVELOPER_ANIMATION) {

            Log.d("MapFragment", "The app moved the camera.");
        }
    }

    @Override
    public void onCameraMove() {
        Log.d("MapFragment", "The camera is moving");
    }

    @Override
    public void onCameraMoveCanceled() {
        Log.d("MapFragment", "Camera movement canceled.");
    }

    @Override
    public void onCameraIdle() {
        // targetLocation must be set first because getAddress and the three coordinate formatters
        // read it.
        targetLocation = mMap.getCameraPosition().target;
        getAddress();
        updateLocation();
        calcDistance();
    }

    // Shows one fifth of the visible map width as the scale distance
    private void calcDistance() {

        // Called from the unit receiver too, which can fire before the map is ready.
        if (mMap == null) return;
        VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();

        double west = visibleRegion.latLngBounds.southwest.longitude;
        double east = visibleRegion.latLngBounds.northeast.longitude;

        Location left = new Location("left");
        left.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
        left.setLongitude(west);

        Location right = new Location("right");
        right.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
        right.setLongitude(east);

        // The width is measured along the centre latitude between the west and east edges. A 4000
        // m wide view gives 800; a 6000 m one gives 1200, which takes the km branch.
        float distanceInMeters = left.distanceTo(right) / 5;

        if (!AppManager.getInstance().isMetric) {
            double miles = UnitConverter.meterToMiles(distanceInMeters);
            // Miles are used only when at least one whole mile results. For example, 0.9 miles
            // falls through to feet, truncated by the int cast.
            if ((int)miles > 0) {
                txtDistance.setText(String.format("%s miles", stringDistance(miles)));
            }
            else {
                double feet =  UnitConverter.meterToFeet(distanceInMeters);
                txtDistance.setText(String.format(Locale.US, "%d feet", (int)feet));
            }
        }
        else {
            // Up to 1000 m shows whole metres, truncated, so 999.7 becomes "999 m".
            if (distanceInMeters <= 1000) {
                txtDistance.setText(String.format(Locale.US, "%d m", (int)distanceInMeters));
            }
            else {
                double km = UnitConverter.meterToKm(distanceInMeters);
                // stringDistance formats with the default locale, so the decimal separator follows
                // the device settings.
                txtDistance.setText(String.format("%s km", stringDistance(km)));
            }
        }
    }

    private String stringDistance(double distance) {
        // At most two decimals, always rounded up, with no grouping and no trailing zeros. So
        // 1.234 gives "1.24", 1.001 gives "1.01" and 1500.0 gives "1500".
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.UP);
        numberFormat.setGroupingUsed(false);
        return numberFormat.format(distance);
    }

    private void changeMapType() {
        if (mMap == null) return;

        int type = mMap.getMapType();
        // Cycles normal, hybrid, satellite, terrain and back to normal. Any other map type is left
        // unchanged.
        switch (type) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;

            case GoogleMap.MAP_TYPE_HYBRID:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;

            case GoogleMap.MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;

            case GoogleMap.MAP_TYPE_TERRAIN:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }

    }

    /**
     * True while no lookup is running, so at most one GetAddressTask runs at a time.
     */
    private boolean loadAddress = true;
    private Geocoder geocoder;

    private void getAddress() {
        // A camera stop during a running lookup starts nothing. The label keeps the earlier result
        // until a stop that comes after the lookup finishes.
        if (loadAddress) {
            loadAddress = false;
            // Uses the thread pool instead of the default serial executor. The latitude and
            // longitude arrive as args[0] and args[1].
            new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetLocation.latitude, targetLocation.longitude);
        }
    }

    public boolean isOnline() {
        // The label's context outlives the fragment's, so a lookup still running after the user
        // leaves does not fail.
        ConnectivityManager connectivityManager = (ConnectivityManager) lblAddress.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Returned for empty results and failed lookups. shareInfo compares against it to decide
     * whether to append the address.
     */
    private final static String NO_RESULT = "Sorry no results found";

    /**
     * Geocodes one coordinate off the main thread and writes the joined address into the panel
     * label.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... args) {

            String addressText = NO_RESULT;

            if (!isOnline())
                return "No Internet Connection";
            try {
                // Asks for a single result; only the first is used.
                List<Address> addresses = geocoder.getFromLocation(
                        args[0],
                        args[1],
                        1);

                if (addresses == null || addresses.size() == 0)
                    return NO_RESULT;

                Address address = addresses.get(0);

                String addressLine = address.getAddressLine(0);
                String adminArea = address.getAdminArea();
                String locality = address.getLocality();
                String country = address.getCountryName();
                String zipCode = address.getPostalCode();

                String addressOut = "";

                // A placeholder line of "Unnamed Road" is dropped, and the remaining parts still
                // join.
                if (addressLine != null && addressLine.length() > 0 && !addressLine.contentEquals("Unnamed Road")) {
                    addressOut += addressLine;
                    addressOut += ", ";
                }

                if (adminArea != null && adminArea.length() > 0) {
                    addressOut += adminArea;
                    addressOut += ", ";
                }

                if (locality != null && locality.length() > 0) {
                    addressOut += locality;
                    addressOut += ", ";
                }

                if (country != null && country.length() > 0) {
                    addressOut += country;
                    addressOut += ", ";
                }

                if (zipCode != null && zipCode.length() > 0) {
                    addressOut += zipCode;
                    addressOut += ", ";
                }

                // Every part adds ", ", so the last two characters are cut. For example, "1 Main
                // St, X, 123, " becomes "1 Main St, X, 123".
                if (addressOut.length() > 0)
                    addressText = addressOut.substring(0, addressOut.length() - 2);

            } catch (IOException e) {
                // On IOException, addressText keeps NO_RESULT.
                e.printStackTrace();
            }

            return addressText;
        }

        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);

            // Runs on the main thread. The flag is reset even when the label is gone, so later
            // camera stops can start new lookups.
            loadAddress = true;

            if (lblAddress != null)
                lblAddress.setText(address);
        }
    }

    private void showAd() {
        ((MainActivity)getActivity()).showInterstitial();
    }
}
