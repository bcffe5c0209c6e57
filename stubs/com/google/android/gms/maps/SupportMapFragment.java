// Stand-in for the Google Maps renderer (Play services), which these machines lack.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty tinted frame stands in for the map. Nothing is drawn, while the real fragment
        // renders map tiles.
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE8E4DC);
        if (map == null)
            map = new GoogleMap(requireContext());
        map.view = view;
        deliver();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        deliver();
    }

    // Callbacks wait on the main looper until the map view exists.
    private void deliver() {
        handler.post(() -> {
            while (map != null && getView() != null && !pending.isEmpty())
                pending.remove(0).onMapReady(map);
        });
    }
}
