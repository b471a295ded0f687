// Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Play services (play-services-maps):
// a fragment with a plain view and a GoogleMap stand-in, handed to getMapAsync callers on the main looper once the
// view exists. Like the real map view, it holds a RelativeLayout of control views, the first with id 1.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> waitingCallbacks = new ArrayList<>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xAA, 0xDA, 0xFF));
        RelativeLayout controls = new RelativeLayout(inflater.getContext());
        for (int i = 0; i < 5; i++) {
            View control = new View(inflater.getContext());
            control.setId(i + 1);
            controls.addView(control, new RelativeLayout.LayoutParams(48, 48));
        }
        view.addView(controls);
        if (map == null) {
            map = new GoogleMap(view);
        } else {
            map.setView(view);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> callbacks = new ArrayList<>(waitingCallbacks);
        waitingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            getMapAsync(callback);
        }
    }

    /** Calls back on the main looper when the fragment's view exists, else once it is made. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map != null && getView() != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        } else {
            waitingCallbacks.add(callback);
        }
    }
}
