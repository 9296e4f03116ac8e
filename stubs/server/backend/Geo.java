// Stand-in for the app's backend, written for running the app here: distances and encoded polylines.
package backend;

import java.util.ArrayList;
import java.util.List;

/** Great-circle distance and the standard polyline encoding (1e-5 degrees, lat then lng). */
final class Geo {
    private Geo() {}

    /** Metres between two points. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** The points of an encoded polyline; what cannot be decoded ends the list. */
    static List<double[]> decode(String encoded) {
        List<double[]> points = new ArrayList<>();
        int i = 0;
        long lat = 0, lng = 0;
        while (encoded != null && i < encoded.length()) {
            long[] dLat = decodeValue(encoded, i);
            if (dLat == null) break;
            long[] dLng = decodeValue(encoded, (int) dLat[1]);
            if (dLng == null) break;
            lat += dLat[0];
            lng += dLng[0];
            i = (int) dLng[1];
            points.add(new double[] {lat / 1e5, lng / 1e5});
        }
        return points;
    }

    /** {value, next index}, or null at a broken end. */
    private static long[] decodeValue(String s, int i) {
        long result = 0;
        int shift = 0, b;
        do {
            if (i >= s.length()) return null;
            b = s.charAt(i++) - 63;
            if (b < 0 || b > 63) return null;
            result |= (long) (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        return new long[] {(result & 1) != 0 ? ~(result >> 1) : result >> 1, i};
    }
}
