package com.google.android.gms.maps;

import android.os.Looper;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What a screen put on a map of the maps stand-in, read back: its lines and circles. */
public final class MapContents {
    private final GoogleMap map;

    private MapContents(GoogleMap map) {
        this.map = map;
    }

    /** The map the view shows. */
    public static MapContents of(MapView view) {
        GoogleMap[] found = new GoogleMap[1];
        view.getMapAsync(m -> found[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return new MapContents(found[0]);
    }

    public List<Polyline> lines() {
        return map.polylines;
    }

    public List<Circle> circles() {
        return map.circles;
    }
}
