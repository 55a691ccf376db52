/*
 * Places bitmap markers on a Google Map, either added alongside existing ones or as the only
 * marker after clearing the map.
 */
package com.jalvaren.help911.ui.overlay;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsHelper {

	public static Marker setMarker(GoogleMap googleMap, 
			 			  		   LatLng point, 
			 			  		   Bitmap markerBitmap) {		
		// clear removes everything drawn on the map, not only markers, before the new one is
		// added.
		clearMarkers(googleMap);
		return addMarker(googleMap, point, markerBitmap);
	}
	
	public static Marker addMarker(GoogleMap googleMap, 
							   	   LatLng point, 
							   	   Bitmap markerBitmap) {
				
		BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(markerBitmap);				
		// Anchor (0.5, 1) puts the bottom centre of the bitmap on the point.
		MarkerOptions markerOptions = new MarkerOptions().position(point).anchor(0.5f, 1f).icon(descriptor);
		
		return googleMap.addMarker(markerOptions);		 
	}
	
	public static void clearMarkers(GoogleMap googleMap) {
		googleMap.clear();		
	}
}
