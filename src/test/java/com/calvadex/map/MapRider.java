package com.calvadex.map;

import androidx.fragment.app.FragmentActivity;

import com.calvadex.commonui.AppHost;

/** Riders for the map tests. */
final class MapRider {
    private MapRider() {}

    /** A rider with the vehicle bound, on the map tab, standing near Alexanderplatz; returns the tab. */
    static MapFragment onMapTab(AppHost host, String name, String mac) {
        AppHost.grantAll();
        AppHost.placePhone(52.5200, 13.4050);
        AppHost.addAccount(name + "@example.com", "secret1");
        AppHost.server().state().bindVehicle(name + "@example.com", mac);
        host.logIn(name + "@example.com", "secret1");
        host.settle(1000);
        host.tap(host.byId("map_layout"));
        host.settle(1000);
        return (MapFragment) ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag("1");
    }
}
