// Stand-in for the app's backend, written for running the app here: rides, their statistics, rankings and achievements.
package backend;

import backend.Router.Reply;
import backend.Router.Request;
import backend.State.Device;
import backend.State.Fix;
import backend.State.User;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ride paths: a ride opens (startRide), gets targets, and closes (endRide) with its distance,
 * speeds and track (an encoded polyline); closed rides make the history, the statistics, the
 * rankings and the achievements, and their tracks the vehicle's GPS history. Times are epoch
 * seconds, durations minutes, distances km; periods are in this machine's time zone.
 */
final class RideRoutes {
    static final int PAGE_SIZE = 10;
    /** The LastRideDataBean fields a ride takes from the start, end and target forms. */
    private static final String[] RIDE_FIELDS = {"startDate", "endDate", "startLat", "startLng", "endLat", "endLng",
            "kilometre", "jsonData", "startAddress", "endAddress", "maxSpeed", "avgSpeed", "startTotalMileage",
            "endTotalMileage", "startTotalCalorie", "endTotalCalorie", "kilometreTarget", "durationTarget", "logFile"};
    /** The live values of the vehicle's data set shown with a ride. */
    private static final String[] LIVE_FIELDS = {"batVoltage", "current", "scooterPower", "speed", "maxSpeed", "avgSpeed",
            "lightModel", "ridingMileage", "totalMileage", "remainMileage", "gear", "unitSwitch"};
    private static final double[] TOTAL_KM = {10, 30, 50, 100, 500, 1000, 5000, 10000};
    private static final double[] TOTAL_HOURS = {5, 10, 30, 50, 100, 500, 1000, 3000};
    private static final double[] SINGLE_KM = {5, 10, 20, 30, 50, 100};

    private final State state;

    private RideRoutes(State state) {
        this.state = state;
    }

    static void register(Router router, State state) {
        RideRoutes d = new RideRoutes(state);
        router.user("POST", "user/trajectory/10012", d::start)
              .user("POST", "user/trajectory/10013", d::end)
              .user("POST", "user/trajectory/10003", d::end)
              .user("GET", "user/trajectory/20001/{imei}", d::rideData)
              .user("GET", "user/trajectory/10011/{imei}", d::lastRide)
              .user("GET", "user/trajectory/20004/{imei}", d::dropOpenRide)
              .user("POST", "user/trajectory/10006", d::saveTargets)
              .user("POST", "user/trajectory/20002", d::reportTargets)
              .user("POST", "user/trajectory/10007", d::rideStatus)
              .user("GET", "user/trajectory/10001/{imei}/{pageNo}", d::history)
              .user("DELETE", "user/trajectory/10010", d::deleteHistory)
              .user("GET", "user/trajectory/10002/{imei}", d::totals)
              .user("GET", "user/trajectory/10005/{imei}/{type}/{timeType}", d::statistics)
              .user("GET", "user/trajectory/10009/{imei}/{timeType}", d::trajectory)
              .user("GET", "user/trajectory/10014/{imei}", d::gpsHistory)
              .user("GET", "user/ranking/10001", d::ranking)
              .user("GET", "user/ranking/10002", d::userRanking)
              .user("GET", "user/achievement/10002", d::achievements);
    }

    private Device usable(Request r) {
        String imei = r.var("imei") != null ? r.var("imei") : r.param("imei");
        Device d = state.deviceByImei(imei);
        return state.canUse(r.uid, d) ? d : null;
    }

    private static void copy(Request r, Map<String, String> ride) {
        for (String key : RIDE_FIELDS) if (r.given(key)) ride.put(key, r.param(key));
    }

    // ---- a ride

    /** Opens a ride (or resumes the vehicle's open one); the ride goes back in the top-level extraData. */
    private Reply start(Request r) {
        Device d = usable(r);
        if (d == null) return Reply.code(300);
        Map<String, String> ride = state.openRide(d.imei);
        if (ride == null || !ride.get("uid").equals(r.uid)) {
            if (ride != null) close(ride, System.currentTimeMillis() / 1000);
            ride = new LinkedHashMap<>();
            ride.put("id", state.nextId());
            ride.put("imei", d.imei);
            ride.put("uid", r.uid);
            ride.put("rideStatus", "1");
            ride.put("startDate", State.nowSeconds());
            Map<String, String> targets = state.pendingTargets.remove(d.imei);
            if (targets != null) ride.putAll(targets);
            copy(r, ride);
            ride.put("startDate", State.nowSeconds());
            state.rides.add(ride);
            state.addFix(d, State.parseDouble(r.param("startLat")), State.parseDouble(r.param("startLng")), System.currentTimeMillis() / 1000);
        }
        return Reply.ok(1).with("extraData", withLive(ride, d));
    }

    /** Closes the ride by id (or the vehicle's open one, or records one the app rode offline). */
    private Reply end(Request r) {
        Device d = usable(r);
        if (d == null) return Reply.code(300);
        Map<String, String> ride = null;
        for (Map<String, String> x : state.rides) if (x.get("id").equals(r.param("id")) && x.get("uid").equals(r.uid)) ride = x;
        if (ride == null) ride = state.openRide(d.imei);
        if (ride == null) {
            ride = new LinkedHashMap<>();
            ride.put("id", state.nextId());
            ride.put("imei", d.imei);
            ride.put("uid", r.uid);
            state.rides.add(ride);
        }
        copy(r, ride);
        long endDate = State.parseLong(ride.get("endDate"));
        close(ride, endDate > 0 ? endDate : System.currentTimeMillis() / 1000);
        track(d, ride);
        return Reply.ok(1);
    }

    /** rideStatus "3", with the minutes ridden, the calories from the vehicle's totals and the totals. */
    private static void close(Map<String, String> ride, long endDate) {
        long start = State.parseLong(ride.get("startDate"));
        if (start <= 0 || start > endDate) start = endDate;
        ride.put("startDate", String.valueOf(start));
        ride.put("endDate", String.valueOf(endDate));
        ride.put("rideStatus", "3");
        ride.put("duration", String.valueOf(Math.round((endDate - start) / 60.0)));
        double calories = State.parseDouble(ride.get("endTotalCalorie")) - State.parseDouble(ride.get("startTotalCalorie"));
        ride.put("calorie", String.valueOf(ride.containsKey("startTotalCalorie") && calories > 0 ? Math.round(calories) : 0));
        ride.putIfAbsent("kilometre", "0");
        if (ride.containsKey("endTotalCalorie")) ride.put("totalCalorie", ride.get("endTotalCalorie"));
        if (ride.containsKey("endTotalMileage")) ride.put("totalMileage", ride.get("endTotalMileage"));
    }

    /** The ride's track (or its two ends) becomes GPS history, spread over its time. */
    private void track(Device d, Map<String, String> ride) {
        List<double[]> points = Geo.decode(ride.getOrDefault("jsonData", ""));
        if (points.isEmpty()) {
            for (String end : new String[] {"start", "end"}) {
                points.add(new double[] {State.parseDouble(ride.get(end + "Lat")), State.parseDouble(ride.get(end + "Lng"))});
            }
        }
        long start = State.parseLong(ride.get("startDate")), end = State.parseLong(ride.get("endDate"));
        for (int i = 0; i < points.size(); i++) {
            long time = points.size() == 1 ? end : start + (end - start) * i / (points.size() - 1);
            state.addFix(d, points.get(i)[0], points.get(i)[1], time);
        }
    }

    /** A copy of the ride with the vehicle's live values where the ride has none. */
    private Map<String, String> withLive(Map<String, String> ride, Device d) {
        Map<String, String> out = new LinkedHashMap<>(ride);
        Map<String, String> set = state.lockSet(d);
        for (String key : LIVE_FIELDS) if (set.containsKey(key)) out.putIfAbsent(key, set.get(key));
        if (set.containsKey("unitSwitch")) out.put("unit", set.get("unitSwitch"));
        return out;
    }

    /** The vehicle's newest ride of the user: the open one, else the last closed. */
    private Map<String, String> lastRideOf(Device d, String uid) {
        Map<String, String> open = state.openRide(d.imei);
        if (open != null && open.get("uid").equals(uid)) return open;
        List<Map<String, String>> closed = state.closedRides(uid, d.imei);
        return closed.isEmpty() ? null : closed.get(closed.size() - 1);
    }

    /** data = RideDataBean {lockSet, record, funList (menu items under parentId)}; 300 unknown vehicle. */
    private Reply rideData(Request r) {
        Device d = usable(r);
        if (d == null) return Reply.code(300);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("lockSet", state.lockSet(d));
        Map<String, String> last = lastRideOf(d, r.uid);
        if (last != null) out.put("record", withLive(last, d));
        out.put("funList", state.menuUnder(r.param("packageName"), r.param("parentId")));
        return Reply.ok(out);
    }

    private Reply lastRide(Request r) {
        Device d = usable(r);
        Map<String, String> last = d == null ? null : lastRideOf(d, r.uid);
        return last == null ? Reply.code(202) : Reply.ok(withLive(last, d));
    }

    /** The app found its ride broken off: the open ride is dropped. */
    private Reply dropOpenRide(Request r) {
        Device d = usable(r);
        if (d == null) return Reply.code(300);
        state.rides.removeIf(x -> x.get("imei").equals(d.imei) && "1".equals(x.get("rideStatus")) && x.get("uid").equals(r.uid));
        return Reply.ok(1);
    }

    /** Targets (km, hours) for the open ride, or for the vehicle's next ride; data "1". */
    private Reply saveTargets(Request r) {
        Device d = usable(r);
        if (d == null) return Reply.code(300);
        Map<String, String> open = state.openRide(d.imei);
        Map<String, String> into = open != null && open.get("uid").equals(r.uid) ? open
                : state.pendingTargets.computeIfAbsent(d.imei, k -> new LinkedHashMap<>());
        for (String key : new String[] {"kilometreTarget", "durationTarget", "startLat", "startLng"}) {
            if (r.given(key)) into.put(key, r.param(key));
        }
        return Reply.ok("1");
    }

    /** Progress towards the targets of the ride (id). */
    private Reply reportTargets(Request r) {
        for (Map<String, String> ride : state.rides) {
            if (ride.get("id").equals(r.param("id")) && ride.get("uid").equals(r.uid)) {
                for (String key : new String[] {"kilometre", "duration", "kilometreTarget", "durationTarget"}) {
                    if (r.given(key)) ride.put(key, r.param(key));
                }
                return Reply.ok("1");
            }
        }
        return Reply.code(300);
    }

    /** status 1 riding, 2 paused, 3 stopped, on the open ride. */
    private Reply rideStatus(Request r) {
        Device d = usable(r);
        Map<String, String> open = d == null ? null : state.openRide(d.imei);
        if (open == null || !open.get("uid").equals(r.uid)) return Reply.ok(0);
        if ("3".equals(r.param("status"))) close(open, System.currentTimeMillis() / 1000);
        else open.put("stopTime", "2".equals(r.param("status")) ? State.nowSeconds() : "");
        return Reply.ok(1);
    }

    // ---- history and statistics

    /** Closed rides, newest first, PAGE_SIZE a page from page 1. */
    private Reply history(Request r) {
        Device d = usable(r);
        if (d == null) return Reply.code(202);
        List<Map<String, String>> rides = new ArrayList<>(state.closedRides(r.uid, d.imei));
        rides.sort(Comparator.comparingLong((Map<String, String> x) -> State.parseLong(x.get("startDate"))).reversed());
        return Reply.list(page(rides, (int) State.parseLong(r.var("pageNo")) - 1));
    }

    static <T> List<T> page(List<T> all, int index) {
        int from = Math.max(0, index) * PAGE_SIZE;
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    private Reply deleteHistory(Request r) {
        List<String> ids = r.list("ids");
        for (Map<String, String> ride : state.rides) {
            if (ids.contains(ride.get("id")) && !ride.get("uid").equals(r.uid)) return Reply.code(300);
        }
        state.rides.removeIf(ride -> ids.contains(ride.get("id")));
        return Reply.ok(1);
    }

    /** RideTotalDataBean: minutes, calories, km. */
    private Reply totals(Request r) {
        Device d = usable(r);
        if (d == null) return Reply.code(300);
        double minutes = 0, calories = 0, km = 0;
        for (Map<String, String> ride : state.closedRides(r.uid, d.imei)) {
            minutes += State.parseDouble(ride.get("duration"));
            calories += State.parseDouble(ride.get("calorie"));
            km += State.parseDouble(ride.get("kilometre"));
        }
        Map<String, String> out = new LinkedHashMap<>();
        out.put("totalDuration", String.valueOf(Math.round(minutes)));
        out.put("totalConsumption", String.valueOf(Math.round(calories)));
        out.put("totalMileage", String.format("%.2f", km));
        return Reply.ok(out);
    }

    /** The buckets of a period: day 24 hours, week 7 days from Monday, month its days, year 12 months. */
    private static List<ZonedDateTime> buckets(String timeType, ZonedDateTime at) {
        ZonedDateTime day = at.truncatedTo(ChronoUnit.DAYS);
        List<ZonedDateTime> starts = new ArrayList<>();
        switch (timeType) {
            case "1" -> { for (int h = 0; h <= 24; h++) starts.add(day.plusHours(h)); }
            case "2" -> {
                ZonedDateTime monday = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                for (int i = 0; i <= 7; i++) starts.add(monday.plusDays(i));
            }
            case "3" -> {
                ZonedDateTime first = day.withDayOfMonth(1);
                for (ZonedDateTime t = first; !t.isAfter(first.plusMonths(1)); t = t.plusDays(1)) starts.add(t);
            }
            default -> {
                ZonedDateTime jan = day.withDayOfYear(1);
                for (int m = 0; m <= 12; m++) starts.add(jan.plusMonths(m));
            }
        }
        return starts; // n + 1 bounds for n buckets
    }

    /** The starts of the years from the user's first ride on the vehicle (or this year) to this one, and the next. */
    private List<ZonedDateTime> years(String uid, String imei) {
        ZonedDateTime first = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).withDayOfYear(1);
        ZonedDateTime now = first;
        for (Map<String, String> ride : state.closedRides(uid, imei)) {
            ZonedDateTime t = Instant.ofEpochSecond(State.parseLong(ride.get("startDate"))).atZone(ZoneId.systemDefault())
                    .truncatedTo(ChronoUnit.DAYS).withDayOfYear(1);
            if (t.isBefore(first)) first = t;
        }
        List<ZonedDateTime> starts = new ArrayList<>();
        for (ZonedDateTime t = first; !t.isAfter(now.plusYears(1)); t = t.plusYears(1)) starts.add(t);
        return starts;
    }

    /** Per bucket, the sum of a ride value over the user's closed rides that started in it. */
    private double[] sums(String uid, String imei, List<ZonedDateTime> bounds, String field) {
        double[] out = new double[bounds.size() - 1];
        for (Map<String, String> ride : state.closedRides(uid, imei)) {
            long t = State.parseLong(ride.get("startDate"));
            for (int i = 0; i < out.length; i++) {
                if (t >= bounds.get(i).toEpochSecond() && t < bounds.get(i + 1).toEpochSecond()) {
                    out[i] += State.parseDouble(ride.get(field));
                }
            }
        }
        return out;
    }

    /** date: epoch seconds; data = TrajectoryBean {list (km per bucket), mileageTotal km, timeTotal hours}. */
    private Reply trajectory(Request r) {
        Device d = usable(r);
        if (d == null) return Reply.code(202);
        ZonedDateTime at = Instant.ofEpochSecond(State.parseLong(r.param("date"))).atZone(ZoneId.systemDefault());
        List<ZonedDateTime> bounds = buckets(r.var("timeType"), at);
        double[] km = sums(r.uid, d.imei, bounds, "kilometre");
        double[] minutes = sums(r.uid, d.imei, bounds, "duration");
        List<Double> list = new ArrayList<>();
        double totalKm = 0, totalMinutes = 0;
        for (int i = 0; i < km.length; i++) {
            list.add(round2(km[i]));
            totalKm += km[i];
            totalMinutes += minutes[i];
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("list", list);
        out.put("mileageTotal", round2(totalKm));
        out.put("timeTotal", round2(totalMinutes / 60));
        return Reply.ok(out);
    }

    /** type 1 km, 2 minutes, 3 calories; date yyyy-MM-dd, yyyy-MM or yyyy; data = {total, list, title}. */
    private Reply statistics(Request r) {
        Device d = usable(r);
        if (d == null) return Reply.code(300);
        String date = r.param("date");
        LocalDate day = date.isEmpty() ? LocalDate.now()
                : LocalDate.parse(date.length() == 4 ? date + "-01-01" : date.length() == 7 ? date + "-01" : date);
        // The statistics screen's modes: 1 the days of a month (date yyyy-MM), 2 the months of a
        // year (date yyyy), 3 the years up to this one, from the first ride's.
        String timeType = r.var("timeType");
        ZonedDateTime at = day.atStartOfDay(ZoneId.systemDefault());
        List<ZonedDateTime> bounds = switch (timeType) {
            case "1" -> buckets("3", at);
            case "2" -> buckets("4", at);
            default -> years(r.uid, d.imei);
        };
        String field = switch (r.var("type")) { case "2" -> "duration"; case "3" -> "calorie"; default -> "kilometre"; };
        double[] values = sums(r.uid, d.imei, bounds, field);
        DateTimeFormatter label = DateTimeFormatter.ofPattern(switch (timeType) {
            case "1" -> "d"; case "2" -> "M"; default -> "yyyy"; });
        List<String> list = new ArrayList<>(), title = new ArrayList<>();
        double total = 0;
        for (int i = 0; i < values.length; i++) {
            list.add(String.valueOf(round2(values[i])));
            title.add(bounds.get(i).format(label));
            total += values[i];
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("total", String.valueOf(round2(total)));
        out.put("list", list);
        out.put("title", title);
        return Reply.ok(out);
    }

    private static double round2(double v) { return Math.round(v * 100) / 100.0; }

    /** startDate, endDate: epoch seconds; data = {list: [DeviceGpsBean]} in time order. */
    private Reply gpsHistory(Request r) {
        Device d = usable(r);
        if (d == null) return Reply.code(300);
        long from = State.parseLong(r.param("startDate")), to = State.parseLong(r.param("endDate"));
        List<Fix> list = new ArrayList<>();
        for (Fix f : state.fixes) {
            long t = State.parseLong(f.gtime);
            if (f.imei.equals(d.imei) && t >= Math.min(from, to) && t <= Math.max(from, to)) list.add(f);
        }
        list.sort(Comparator.comparingLong(f -> State.parseLong(f.gtime)));
        return Reply.ok(Map.of("list", list));
    }

    // ---- rankings and achievements

    /** type 1 today, 2 this week, 3 this month: riders by km, PAGE_SIZE a page from page 1. */
    private Reply ranking(Request r) {
        return Reply.list(page(ranked(r.param("type")), (int) State.parseLong(r.param("pageNo")) - 1));
    }

    /** Every rider with km in the period, best first, as RankingListBean. */
    private List<Map<String, Object>> ranked(String type) {
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime start = now.truncatedTo(ChronoUnit.DAYS);
        if ("2".equals(type)) start = start.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        if ("3".equals(type)) start = start.withDayOfMonth(1);
        Map<String, double[]> byUser = new LinkedHashMap<>(); // uid -> {km, minutes}
        for (Map<String, String> ride : state.rides) {
            if ("1".equals(ride.get("rideStatus")) || State.parseLong(ride.get("startDate")) < start.toEpochSecond()) continue;
            double[] sum = byUser.computeIfAbsent(ride.get("uid"), k -> new double[2]);
            sum[0] += State.parseDouble(ride.get("kilometre"));
            sum[1] += State.parseDouble(ride.get("duration"));
        }
        List<String> uids = new ArrayList<>(byUser.keySet());
        uids.removeIf(uid -> byUser.get(uid)[0] <= 0 || !state.users.containsKey(uid));
        uids.sort(Comparator.comparingDouble((String uid) -> byUser.get(uid)[0]).reversed());
        List<Map<String, Object>> out = new ArrayList<>();
        for (String uid : uids) {
            User u = state.users.get(uid);
            double[] sum = byUser.get(uid);
            int position = out.size() + 1;
            int ahead = uids.size() <= 1 ? 100 : 100 * (uids.size() - position) / (uids.size() - 1);
            out.add(rankingBean(type, start, u, String.format("%.2f", sum[0]), position,
                    String.format("Rode %.1f h, ahead of %d%% of riders", sum[1] / 60, ahead)));
        }
        return out;
    }

    private Map<String, Object> rankingBean(String type, ZonedDateTime start, User u, String km, int position, String note) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tab", (int) State.parseLong(type) - 1);
        m.put("position", String.valueOf(position));
        m.put("avatar", u.avatar);
        m.put("date", (int) start.toEpochSecond());
        m.put("id", type + "-" + u.id);
        m.put("nickname", u.nickname);
        m.put("note", note);
        long likes = state.posts.stream().filter(p -> p.uid.equals(u.id)).mapToLong(p -> p.likes.size()).sum();
        m.put("praiseNumber", String.valueOf(likes));
        m.put("praiseStatus", "2");
        m.put("steps", km);
        m.put("uid", u.id);
        return m;
    }

    /** data = UserRankingBean {ranking (today's entry), proportion (% of riders behind), rankingNumber}. */
    private Reply userRanking(Request r) {
        List<Map<String, Object>> today = ranked("1");
        Map<String, Object> mine = null;
        for (Map<String, Object> m : today) if (m.get("uid").equals(r.uid)) mine = m;
        if (mine == null) {
            mine = rankingBean("1", ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS), state.users.get(r.uid), "0", today.size() + 1, "");
        }
        int position = Integer.parseInt((String) mine.get("position"));
        int others = today.size() - (position <= today.size() ? 1 : 0);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ranking", mine);
        out.put("proportion", String.valueOf(others <= 0 ? 100 : 100 * (today.size() - Math.min(position, today.size())) / others));
        out.put("rankingNumber", String.valueOf(position));
        return Reply.ok(out);
    }

    /**
     * Milestones of the user's closed rides, newest first: type 1 with achievementType 1 total km,
     * 2 total hours, 3 km in one ride; type 2 a ride's km (1) or hours (2) target reached.
     */
    private Reply achievements(Request r) {
        List<Map<String, String>> rides = new ArrayList<>(state.closedRides(r.uid, null));
        rides.sort(Comparator.comparingLong(x -> State.parseLong(x.get("endDate"))));
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        double km = 0, hours = 0, best = 0;
        for (Map<String, String> ride : rides) {
            double rideKm = State.parseDouble(ride.get("kilometre")), rideHours = State.parseDouble(ride.get("duration")) / 60;
            String date = ride.get("endDate");
            milestones(out, r.uid, "1", "1", TOTAL_KM, km, km + rideKm, date);
            milestones(out, r.uid, "1", "2", TOTAL_HOURS, hours, hours + rideHours, date);
            milestones(out, r.uid, "1", "3", SINGLE_KM, best, Math.max(best, rideKm), date);
            km += rideKm;
            hours += rideHours;
            best = Math.max(best, rideKm);
            double kmTarget = State.parseDouble(ride.get("kilometreTarget")), hourTarget = State.parseDouble(ride.get("durationTarget"));
            if (kmTarget > 0 && rideKm >= kmTarget) achievement(out, r.uid, "2", "1", kmTarget, date);
            if (hourTarget > 0 && rideHours >= hourTarget) achievement(out, r.uid, "2", "2", hourTarget, date);
        }
        List<Map<String, String>> list = new ArrayList<>(out.values());
        java.util.Collections.reverse(list);
        return Reply.list(list);
    }

    private static void milestones(Map<String, Map<String, String>> out, String uid, String type, String kind,
                                   double[] steps, double before, double after, String date) {
        for (double step : steps) if (before < step && after >= step) achievement(out, uid, type, kind, step, date);
    }

    private static void achievement(Map<String, Map<String, String>> out, String uid, String type, String kind, double number, String date) {
        String id = type + kind + "-" + number;
        if (out.containsKey(id)) return;
        Map<String, String> a = new LinkedHashMap<>();
        a.put("id", id);
        a.put("number", String.valueOf(number));
        a.put("name", (type.equals("1") ? new String[] {"Total distance", "Total riding time", "Longest ride"}
                : new String[] {"Distance target", "Time target", "Distance target"})[Integer.parseInt(kind) - 1]);
        a.put("userId", uid);
        a.put("achievementType", kind);
        a.put("type", type);
        a.put("addDate", date);
        out.put(id, a);
    }
}
