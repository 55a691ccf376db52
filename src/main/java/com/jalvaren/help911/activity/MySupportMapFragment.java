package com.jalvaren.help911.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment of ChangeLocationActivity. Its map view sits inside a TouchableWrapper, which tells
 * the activity when a finger goes down on the map and when it lifts.
 */
public class MySupportMapFragment extends SupportMapFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, parent, savedInstanceState);
        TouchableWrapper wrapper = new TouchableWrapper((ChangeLocationActivity) getActivity());
        wrapper.addView(mapView);
        return wrapper;
    }
}
