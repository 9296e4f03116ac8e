package com.calvadex.commonui.home;

import com.calvadex.commonui.AppHost;
import com.calvadex.commonui.network.Api;
import com.calvadex.commonutils.network.RetrofitHttp;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** A rider with a vehicle bound (not connected) and rides the app uploaded earlier. */
final class RideLog {
    private RideLog() {}

    /** Adds the account and vehicle (IMEI 86000000012xxxx, MAC AA:BB:CC:00:12:xx), binds them and logs in. */
    static String signInWithVehicle(AppHost host, String name, int n) {
        String mac = String.format("AA:BB:CC:00:12:%02d", n);
        String imei = String.format("8600000001200%02d", n);
        AppHost.grantAll();
        AppHost.server().state().addVehicle(mac, "SoofunEBike_Ble_V1", "54", imei, "Log bike", false);
        AppHost.server().state().addUser(name + "@example.com", AppHost.md5("secret1"), name);
        AppHost.server().state().bindVehicle(name + "@example.com", mac);
        host.logIn(name + "@example.com", "secret1");
        host.settle(1000);
        return imei;
    }

    /**
     * A ride as the app uploads it at its end (endRide): secondsAgo its start, minutes long, km
     * ridden, from (52.52, 13.40) north along an encoded track.
     */
    static JSONObject ride(String imei, long secondsAgo, int minutes, String km) throws Exception {
        long start = System.currentTimeMillis() / 1000 - secondsAgo;
        Map<String, String> map = new HashMap<>();
        map.put("imei", imei);
        map.put("startDate", String.valueOf(start));
        map.put("endDate", String.valueOf(start + minutes * 60L));
        map.put("startLat", "52.52");
        map.put("startLng", "13.4");
        map.put("endLat", "52.523");
        map.put("endLng", "13.4");
        map.put("kilometre", km);
        map.put("jsonData", "_yp_I_expAgE?gE?gE?");
        map.put("startAddress", "");
        map.put("endAddress", "");
        map.put("maxSpeed", "25");
        map.put("avgSpeed", "18");
        map.put("endTotalMileage", km);
        map.put("endTotalCalorie", "0");
        return RetrofitHttp.INSTANCE.getRetrofit(0).create(Api.class).endRide(map).execute().body();
    }
}
