// Plain stand-in for the Google Analytics v3 library's MapBuilder (com.google.analytics.tracking.android),
// not the real library. It holds only the members this app calls: it builds the map of a hit.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> mMap = new HashMap<String, String>();

    public static MapBuilder createAppView() {
        MapBuilder builder = new MapBuilder();
        builder.mMap.put("&t", "appview");
        return builder;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.mMap.put("&t", "event");
        builder.mMap.put("&ec", category);
        builder.mMap.put("&ea", action);
        builder.mMap.put("&el", label);
        builder.mMap.put("&ev", value == null ? null : value.toString());
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}
