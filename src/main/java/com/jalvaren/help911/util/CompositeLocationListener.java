/*
 * Forwards each location update to every listener in a list, in list order, on the calling thread.
 */
package com.jalvaren.help911.util;

import android.location.Location;

import com.google.android.gms.maps.LocationSource.OnLocationChangedListener;

import java.util.List;

public class CompositeLocationListener implements OnLocationChangedListener {

  private final List<OnLocationChangedListener> listeners;

  public CompositeLocationListener(List<OnLocationChangedListener> listeners) {
    // The list is kept by reference, so later changes to it change who is notified.
    this.listeners = listeners;
  }

  @Override
  public void onLocationChanged(Location location) {
    for (OnLocationChangedListener listener : listeners) {
      listener.onLocationChanged(location);
    }
  }
}
