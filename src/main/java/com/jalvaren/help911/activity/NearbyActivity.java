/*
 * Offers nearby searches, either by tapping one of the roadside_items strings or by typing a term,
 * and opens each as a Google Maps search URL in a browser. While the screen is resumed it starts
 * the nearby location listener of LocationUpdatesManager and schedules a
 * PickAndShowBestLocationHelper. onPause stops both, so they run only while the screen is visible.
 * resolveLocation ranks candidate fixes by their age against two thresholds.
 */
package com.jalvaren.help911.activity;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.model.AppAddress;
import com.jalvaren.help911.ui.ToastExpander;
import com.jalvaren.help911.ui.UiUtils;
import com.jalvaren.help911.util.DoubleClickProtectionOnClickListener;
import com.jalvaren.help911.util.Logger;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.location.LocationUpdateBroadcastReceiver;
import com.jalvaren.help911.util.location.LocationUpdatesManager;
import com.jalvaren.help911.util.location.LocationUtils;
import com.google.android.gms.maps.LocationSource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * A "Nearby Locations" search page, or gas stations, banks, hotels hospitals etc.
 */
public class NearbyActivity extends BaseInfoListActivity implements LocationSource.OnLocationChangedListener {

    /**
     * {0} receives the already URL-encoded term, for example "Gas Station" becomes
     * query=gas+station.
     */
    private static final MessageFormat GOOGLE_MAPS_SEARCH = new MessageFormat("https://www.google.com/maps/search/?api=1&query={0}");
    
    private BasicMapActivity.PickAndShowBestLocationHelper pickAndShowBestLocationHelper;

    /**
     * Consider found location a valid if it's not older than this threshold.
     */
    private static final long GOOD_LOCATION_THRESHOLD = 30 * 1000L;
    /**
     * Invalid locations older than 20 minutes ago.
     */
    private static final long VALID_LOCATION_THRESHOLD = 20 * 60 * 1000L;

    private EditText searchInput;

    private static final NumberFormat COORDINATE_FORMAT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearby_activity);
        UiUtils.setPageTitle(R.string.roadside_dialog_title, this);

        initBackButton();
        initListAndSearch();

        // Built once here; onResume schedules it and onPause stops it each time the screen is
        // shown and hidden.
        pickAndShowBestLocationHelper = 
				new BasicMapActivity.PickAndShowBestLocationHelper(this, new Handler(), NearbyActivity.this).useOldLocation(true);
    }

    private void initListAndSearch() {
        initListView(R.id.roadside_settings, R.array.roadside_items).setOnItemClickListener(new RoadsideItemClickListener());

        ImageView searchButton = (ImageView) findViewById(R.id.search_button);
        searchInput = (EditText) findViewById(R.id.search_box);
        searchButton.setOnClickListener(new DoubleClickProtectionOnClickListener() {
            @Override
            public void doClickAction(View v) {
            	performSearch();
            }
        });
    }

    @Override
	protected void onResume() {
		super.onResume();
		
	    pickAndShowBestLocationHelper.schedule(10, 5000L);

		LocationUpdatesManager.instance(this).startNearbyLocationLocationListener();
	}
    
    @Override
	protected void onPause() {
		super.onPause();
		
		LocationUpdatesManager.instance(this).stopNearbyLocationLocationListener();

		pickAndShowBestLocationHelper.stop();
	}

	private void performSearch() {
        String searchTerm = searchInput.getText().toString();
        // An empty term shows a toast near the top, offset by 115 dp converted to pixels, instead
        // of searching.
        if(TextUtils.isEmpty(searchTerm)){
            Toast toast = Toast.makeText(getApplicationContext(), R.string.enter_search_term, Toast.LENGTH_SHORT);
            int yOffset = Math.round(Utils.dipToPixels(115f, this));
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
            ToastExpander.showFor(toast, 1000, getApplicationContext());
            return;
        }

        // Only typed terms are trimmed; list items are searched exactly as stored.
        openNearbyLocations(searchTerm.trim());
    }

    private void openNearbyLocations(String  searchTerm) {
        try {
        	// Lowercased before encoding; the two-argument URLEncoder.encode declares
        	// UnsupportedEncodingException, which is why the catch below exists.
        	String encoded = URLEncoder.encode(searchTerm.toLowerCase(), "UTF-8");

        	String url = GOOGLE_MAPS_SEARCH.format(new Object[] { encoded });
        	   
        	Log.i("PotholeAlert", "Open the near-by url: "+url);
            Utils.startWebBrowser(url, this, this, getString(R.string.nearby_places));
            
        } catch (UnsupportedEncodingException e) {
            Logger.e("NearbyActivity", "Failed to encode searchTerm param " + searchTerm.toLowerCase(), e);
            Utils.showToast(this, R.string.failed_to_open_nearby_locations);
        }
    }

    /**
     * Prefers, in order: the receiver's last known fix if good (30 s threshold), the stored last
     * accurate fix if good, the resolved smart location, then either fix if merely valid (20 min
     * threshold), else null. For example, with a 5-minute-old current fix, a 1-hour-old stored fix
     * and no smart location, both good checks and the smart lookup fail, and the current fix is
     * returned as valid.
     */
    private Location resolveLocation() {

        Location currentLocation = LocationUpdateBroadcastReceiver.getLastKnownLocation();
        if (!isGoodLocation(currentLocation)) {
        	
        	Location lastAccurateLocation = Datasource.getLastAccurateLocation(this);
        	if(isGoodLocation(lastAccurateLocation)){
        		  return lastAccurateLocation;
        	}
        	
        	AppAddress smartLocation = LocationUtils.resolveSmartLocation(this);
            if (smartLocation != null) {
                return smartLocation.getLocation();
            }
            
            if(isValidLocation(currentLocation)){
        		  return currentLocation;
        	}

            if(isValidLocation(lastAccurateLocation)){
        		  return lastAccurateLocation;
        	}
            
            return null;
        }
        return currentLocation;
    }

    /**
     * Null counts as not good; the age is measured from Location.getTime, the fix time in
     * milliseconds.
     */
    private boolean isGoodLocation(Location location) {
        return location != null
                && !Utils.isTimePassedStrict(location.getTime(), GOOD_LOCATION_THRESHOLD);
    }
    private boolean isValidLocation(Location location) {
        return location != null
                && !Utils.isTimePassedStrict(location.getTime(), VALID_LOCATION_THRESHOLD);
    }


    @Override
    public void onLocationChanged(Location location) {
	}

	/**
     * Click listener that opens a nearby search for the corresponding service name
     * when a user presses any of the items from a list.
     */
    private class RoadsideItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the same string array that initListView filled the list from,
            // so the tapped label becomes the search term.
            String search = getResources().getStringArray(R.array.roadside_items)[position];
            openNearbyLocations(search);
        }
    }


	
	static
	{
		// The English locale makes numbers use a dot as decimal separator whatever the device
		// locale is.
		COORDINATE_FORMAT = NumberFormat.getNumberInstance(Locale.ENGLISH);
	}
	
}
