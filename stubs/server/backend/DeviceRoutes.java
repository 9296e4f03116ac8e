// Stand-in for the app's backend, written for running the app here: vehicles, their settings, shares and firmware.
package backend;

import backend.Router.Reply;
import backend.Router.Request;
import backend.State.Device;
import backend.State.Firmware;
import backend.State.Gear;
import backend.State.PowerSample;
import backend.State.Remind;
import backend.State.Share;
import backend.State.User;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Vehicle paths (DeviceRepository, MapRepository.getLockInfo/trackingSwitch/findCar): binding from
 * the inventory, lock state, settings sync, alarms, reminders, gear profiles, sharing, firmware,
 * the function menu and the configuration keys. A vehicle is reachable by its owner and by users it
 * is shared with; network commands take effect on vehicles with an IoT box (online "1").
 */
final class DeviceRoutes {
    static final int MAX_GEAR_PROFILES = 5;
    static final int MAX_SHARES = 5;
    /** networkAntiTheftSwitch types: the setting each one writes and its value. */
    private static final Map<String, String[]> ALARM_TYPES = Map.of(
            "1", new String[] {"antiTheft", "1"}, "2", new String[] {"antiTheft", "0"},
            "20", new String[] {"warnMove", "1"}, "21", new String[] {"warnMove", "0"},
            "22", new String[] {"warnFallDown", "1"}, "23", new String[] {"warnFallDown", "0"},
            "24", new String[] {"warnTearDown", "1"}, "25", new String[] {"warnTearDown", "0"});
    private static final Set<String> NOT_SETTINGS = Set.of("imei", "token", "id", "lockId");

    private final State state;
    private final Gson gson = new Gson();

    private DeviceRoutes(State state) {
        this.state = state;
    }

    static void register(Router router, State state) {
        DeviceRoutes d = new DeviceRoutes(state);
        router.user("GET", "user/house/20000", d::deviceList)
              .user("POST", "user/smartHome/10008", d::bindable)
              .user("POST", "user/lock/10002/{mac}", d::bind)
              .user("GET", "user/lock/10025/{mac}", r -> d.info(state.deviceByMac(r.var("mac")), r.uid))
              .user("GET", "user/house/10011/{number}", r -> d.info(state.deviceBy(x -> x.number.equals(r.var("number"))), r.uid))
              .user("GET", "user/lock/10007/{lockId}", r -> d.lockInfo(r))
              .user("POST", "user/smartHome/10005/{mac}", d::modify)
              .user("POST", "user/smartHome/10010/{lockId}", d::blePassword)
              .user("DELETE", "user/smartHome/10006/{id}", d::delete)
              .user("DELETE", "user/smartHome/10007", d::deleteAssociate)
              .user("POST", "user/scooter/10001/{imei}", r -> d.command(r, "1"))
              .user("POST", "user/scooter/10002/{imei}", r -> d.command(r, "0"))
              .user("POST", "user/lock/10019/{date}/{number}", r -> d.bleReport(r, "1"))
              .user("POST", "user/lock/10020/{date}/{number}", r -> d.bleReport(r, "0"))
              .user("POST", "user/lock/10032/{id}/{status}", d::bleLockState)
              .user("POST", "user/lockRemind/10005/{imei}", d::antiTheft)
              .user("POST", "user/lockRemind/10006/{imei}", d::alarmBell)
              .user("POST", "user/blu/reportError", d::reportError)
              .user("POST", "user/lockSet/10001", d::sync)
              .user("GET", "user/lockSet/10004", d::synced)
              .user("POST", "user/lock/10006/{lockId}/{tracking}", d::trackSwitch)
              .user("POST", "user/scooter/10003/{imei}/{type}", d::trackingSwitch)
              .user("POST", "user/scooter/10006/{imei}/{type}", d::findCar)
              .user("GET", "user/lockRemind/10001/{id}", d::reminds)
              .user("POST", "user/lockRemind/10002", d::addRemind)
              .user("POST", "user/lockRemind/10004/{imei}", d::acknowledgeAlarm)
              .user("DELETE", "user/lockRemind/10003/{id}", r -> d.deleteReminds(r, x -> x.id.equals(r.var("id"))))
              .user("DELETE", "user/lockRemind/10007/{lockId}/{type}",
                      r -> d.deleteReminds(r, x -> x.lockId.equals(r.var("lockId")) && x.type.equals(r.var("type"))))
              .user("GET", "user/lockSet/10005/{imei}", d::gears)
              .user("POST", "user/lockSet/10006", d::saveGear)
              .user("DELETE", "user/lockSet/10007/{id}", d::deleteGear)
              .user("POST", "user/lock/10012", d::share)
              .user("GET", "user/lock/10011/{mac}", d::shareList)
              .user("DELETE", "user/lock/10014/{shareId}", d::deleteShare)
              .user("DELETE", "user/share/lock/10004/{lockId}", d::leaveShare)
              .user("GET", "user/firmware/10002", d::firmwareByAddress)
              .user("POST", "v2/user/lock/10003", d::firmwareByPart)
              .user("POST", "user/firmware/10003", d::firmwareLog)
              .user("GET", "v2/user/lock/10002/{imei}", d::power)
              .user("GET", "user/notify/101/{pageNo}", d::news)
              .user("DELETE", "user/notify/102", d::deleteNews)
              .user("GET", "product/function/10001", r -> Reply.list(state.menuUnder(r.param("packageName"), r.param("parentId"))))
              .user("GET", "user/config/104/{type}", r -> Reply.ok(state.configKeys));
    }

    // ---- the user's vehicles

    /** data = TotalDeviceBean {lockList (owned), lockShareList (shared with the user)}. */
    private Reply deviceList(Request r) {
        List<Device> own = new ArrayList<>();
        for (Device d : state.devices.values()) if (d.uid.equals(r.uid)) own.add(d);
        List<Map<String, Object>> shared = new ArrayList<>();
        for (Share s : state.shares) {
            Device d = state.deviceById(s.lockId);
            if (s.uid.equals(r.uid) && State.active(s) && d != null) shared.add(shareBean(s, d, state.users.get(s.inviteUid)));
        }
        Map<String, Object> total = new LinkedHashMap<>();
        total.put("lockList", own);
        total.put("lockShareList", shared);
        return Reply.ok(total);
    }

    /** ShareDeviceBean; userVo is the other party (the sharer in the list, the receiver in the owner's view). */
    private Map<String, Object> shareBean(Share s, Device d, User other) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("lockVo", d);
        m.put("lockId", s.lockId);
        m.put("uid", s.uid);
        m.put("lockUid", d.uid);
        m.put("status", s.status);
        m.put("date", s.date);
        m.put("type", s.type);
        m.put("startDate", s.startDate);
        m.put("endDate", s.endDate);
        m.put("role", s.role);
        m.put("inviteUid", s.inviteUid);
        if (other != null) m.put("userVo", other);
        return m;
    }

    /** The unbound inventory vehicles among the scanned addresses. */
    private Reply bindable(Request r) {
        List<Device> out = new ArrayList<>();
        for (String mac : r.list("macList")) {
            Device d = state.deviceByMac(mac);
            if (d != null && d.uid.isEmpty()) out.add(d);
        }
        return Reply.list(out);
    }

    private Reply bind(Request r) {
        Device d = state.deviceByMac(r.var("mac"));
        if (d == null) return Reply.code(202);
        if (!d.uid.isEmpty()) return Reply.code(203);
        d.uid = r.uid;
        if (r.given("name")) d.name = r.param("name");
        if (r.given("password")) d.password = r.param("password");
        if (r.given("bluName")) d.bluName = r.param("bluName");
        d.bindDate = State.nowSeconds();
        d.status = "0";
        state.lockSet(d);
        Map<String, String> result = new LinkedHashMap<>();
        result.put("result", "1");
        result.put("lockId", d.id);
        return Reply.ok(result);
    }

    /** 202 unknown, 203 bound to someone who has not shared it with the caller. */
    private Reply info(Device d, String uid) {
        if (d == null) return Reply.code(202);
        if (!d.uid.isEmpty() && !state.canUse(uid, d)) return Reply.code(203);
        return Reply.ok(d);
    }

    private Reply lockInfo(Request r) {
        Device d = state.deviceById(r.var("lockId"));
        return state.canUse(r.uid, d) ? Reply.ok(d) : Reply.code(202);
    }

    /** A vehicle the caller may use, by imei (path or field); null when not. */
    private Device usable(Request r) {
        String imei = r.var("imei") != null ? r.var("imei") : r.param("imei");
        Device d = state.deviceByImei(imei);
        return state.canUse(r.uid, d) ? d : null;
    }

    private Reply modify(Request r) {
        Device d = state.deviceByMac(r.var("mac"));
        if (!state.canUse(r.uid, d)) return Reply.code(202);
        if (r.given("name")) d.name = r.param("name");
        if (r.given("password")) d.password = r.param("password");
        if (r.given("icon")) d.icon = r.param("icon");
        if (r.given("parentId")) d.parentId = r.param("parentId");
        for (String key : new String[] {"lockType", "lockColor", "rfidList"}) {
            if (r.given(key)) d.others.put(key, r.param(key));
        }
        State.writeOthers(d);
        return Reply.ok(1);
    }

    /** The BLE password as the app sends it (its AES text); the app decrypts it to connect. */
    private Reply blePassword(Request r) {
        Device d = state.deviceById(r.var("lockId"));
        if (!state.canUse(r.uid, d)) return Reply.code(202);
        d.password = r.param("password");
        return Reply.ok(1);
    }

    private Reply delete(Request r) {
        Device d = state.deviceById(r.var("id"));
        if (d == null || !d.uid.equals(r.uid)) return Reply.code(300);
        state.unbind(d);
        return Reply.ok(1);
    }

    /** Detaches the listed vehicles from the vehicle they were linked to (parentId). */
    private Reply deleteAssociate(Request r) {
        for (String id : r.list("idsList")) {
            Device d = state.deviceById(id);
            if (d == null || !d.uid.equals(r.uid)) return Reply.code(300);
            d.parentId = "";
        }
        return Reply.ok(1);
    }

    // ---- lock state and alarms

    /** Network unlock ("1") or lock ("0"): accepted; a vehicle with an IoT box applies it at once. */
    private Reply command(Request r, String status) {
        Device d = usable(r);
        if (d == null) return Reply.code(300);
        if ("1".equals(d.online)) d.status = status;
        return Reply.ok(1);
    }

    /** A BLE unlock or lock done without the network, reported later by vehicle number. */
    private Reply bleReport(Request r, String status) {
        Device d = state.deviceBy(x -> x.number.equals(r.var("number")));
        if (!state.canUse(r.uid, d)) return Reply.code(202);
        d.status = status;
        long time = State.parseLong(r.var("date"));
        state.addFix(d, State.parseDouble(r.param("gLat")), State.parseDouble(r.param("gLng")), time > 0 ? time : System.currentTimeMillis() / 1000);
        return Reply.ok(1);
    }

    /** status 1 unlocked, 2 locked. */
    private Reply bleLockState(Request r) {
        Device d = state.deviceById(r.var("id"));
        if (!state.canUse(r.uid, d)) return Reply.code(202);
        d.status = "1".equals(r.var("status")) ? "1" : "0";
        return Reply.ok(1);
    }

    private Reply antiTheft(Request r) {
        Device d = usable(r);
        String[] setting = ALARM_TYPES.get(r.param("type"));
        if (d == null || setting == null) return Reply.code(300);
        state.lockSet(d).put(setting[0], setting[1]);
        return Reply.ok(1);
    }

    /** Rings (or stops) the alarm bell through the IoT box; 502 without one. */
    private Reply alarmBell(Request r) {
        Device d = usable(r);
        if (d == null) return Reply.code(300);
        if (!"1".equals(d.online)) return Reply.ok(502);
        d.alarmBell = r.param("type");
        return Reply.ok(1);
    }

    /** Query fields imei, errorString, lat, lng: logged, and told to the owner as news. */
    private Reply reportError(Request r) {
        Map<String, String> report = new LinkedHashMap<>(r.params);
        report.remove("token");
        report.put("uid", r.uid);
        report.put("date", State.nowSeconds());
        state.errorReports.add(report);
        Device d = usable(r);
        if (d != null) {
            state.addFix(d, State.parseDouble(r.param("lat")), State.parseDouble(r.param("lng")), System.currentTimeMillis() / 1000);
            state.addNews(d.uid, d, "2", "Vehicle error", "The vehicle reported error " + r.param("errorString") + ".");
        }
        return Reply.ok(1);
    }

    /** Merges the sent settings and ride values into the vehicle's set; battery values become a sample. */
    private Reply sync(Request r) {
        if (!r.given("imei")) return Reply.code(201);
        Device d = usable(r);
        if (d == null) return Reply.code(300);
        state.syncs.add(new LinkedHashMap<>(r.params));
        Map<String, String> set = state.lockSet(d);
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (!NOT_SETTINGS.contains(e.getKey())) set.put(e.getKey(), e.getValue());
        }
        if (r.given("rideTrackUpload")) d.tracking = r.param("rideTrackUpload");
        if (r.given("scooterPower") && r.given("totalMileage")) powerSample(d, r.param("scooterPower"), r.param("totalMileage"));
        return Reply.ok(1);
    }

    private void powerSample(Device d, String power, String totalMileage) {
        PowerSample last = null;
        for (PowerSample p : state.power) if (p.imei.equals(d.imei)) last = p;
        if (last != null && last.scooterPower.equals(power) && last.totalMileage.equals(totalMileage)) return;
        PowerSample p = new PowerSample();
        p.id = Integer.parseInt(state.nextId());
        p.date = (int) (System.currentTimeMillis() / 1000);
        p.imei = d.imei;
        p.scooterPower = power;
        p.totalMileage = totalMileage;
        if (last != null) {
            p.consumePower = (int) Math.max(0, State.parseDouble(last.scooterPower) - State.parseDouble(power));
            p.ridingMileage = (int) Math.max(0, State.parseDouble(totalMileage) - State.parseDouble(last.totalMileage));
        }
        state.power.add(p);
    }

    private Reply synced(Request r) {
        Device d = usable(r);
        return d == null ? Reply.code(300) : Reply.ok(state.lockSet(d));
    }

    private Reply power(Request r) {
        Device d = usable(r);
        if (d == null) return Reply.code(202);
        List<PowerSample> out = new ArrayList<>();
        for (PowerSample p : state.power) if (p.imei.equals(d.imei)) out.add(p);
        return Reply.list(out);
    }

    /** Ride track upload on ("1") or off. */
    private Reply trackSwitch(Request r) {
        Device d = state.deviceById(r.var("lockId"));
        if (!state.canUse(r.uid, d)) return Reply.code(300);
        d.tracking = r.var("tracking");
        state.lockSet(d).put("rideTrackUpload", d.tracking);
        return Reply.ok(1);
    }

    /** Tracking through the IoT box: type "1" on (number = interval, hours), "0" off; 502 without a box. */
    private Reply trackingSwitch(Request r) {
        Device d = usable(r);
        if (d == null) return Reply.code(300);
        if (!"1".equals(d.online)) return Reply.ok(502);
        d.tracking = "1".equals(r.var("type")) ? "1" : "0";
        if (r.given("number")) {
            d.trackingIntervel = r.param("number");
            d.others.put("trackTime", r.param("number"));
            State.writeOthers(d);
        }
        return Reply.ok(1);
    }

    /** The find-my-vehicle sound, through the IoT box. */
    private Reply findCar(Request r) {
        Device d = usable(r);
        if (d == null) return Reply.code(300);
        return Reply.ok("1".equals(d.online) ? 1 : 502);
    }

    // ---- reminders

    private Reply reminds(Request r) {
        Device d = state.deviceById(r.var("id"));
        if (!state.canUse(r.uid, d)) return Reply.code(202);
        List<Remind> out = new ArrayList<>();
        for (Remind m : state.reminds) if (m.lockId.equals(d.id)) out.add(0, m);
        return Reply.list(out);
    }

    /** type with power/mileage/gear/distance/remainingTime/cyclingDistance/cyclingTime as its data. */
    private Reply addRemind(Request r) {
        Device d = state.deviceById(r.param("lockId"));
        if (!state.canUse(r.uid, d) || !r.given("type")) return Reply.code(201);
        Map<String, String> json = new LinkedHashMap<>();
        for (String key : new String[] {"power", "mileage", "gear", "distance", "remainingTime", "cyclingDistance", "cyclingTime"}) {
            if (r.given(key)) json.put(key, r.param(key));
        }
        state.addRemind(d, r.param("type"), json);
        return Reply.ok(1);
    }

    /** The user saw an alarm (100 fence, 101 fault, or the alarm's status). */
    private Reply acknowledgeAlarm(Request r) {
        Device d = usable(r);
        if (d == null) return Reply.code(300);
        d.alarmAck = r.param("type");
        return Reply.ok(1);
    }

    private Reply deleteReminds(Request r, java.util.function.Predicate<Remind> which) {
        state.reminds.removeIf(m -> which.test(m) && state.canUse(r.uid, state.deviceById(m.lockId)));
        return Reply.ok(1);
    }

    // ---- gear profiles

    private Reply gears(Request r) {
        List<Gear> mine = new ArrayList<>();
        for (Gear g : state.gears) if (g.imei.equals(r.var("imei")) && g.uid.equals(r.uid)) mine.add(g);
        return Reply.ok(Map.of("my", mine));
    }

    /** Query imei, gearName, gearSetStr?, id? (id: rename/update). data 1, 302 too many, 303 name taken. */
    private Reply saveGear(Request r) {
        Device d = usable(r);
        String name = r.param("gearName").trim();
        if (d == null) return Reply.of(300, 0);
        Gear same = null;
        int count = 0;
        Gear target = null;
        for (Gear g : state.gears) {
            if (!g.imei.equals(d.imei) || !g.uid.equals(r.uid)) continue;
            count++;
            if (g.gearName.equalsIgnoreCase(name)) same = g;
            if (g.id.equals(r.param("id"))) target = g;
        }
        if (name.isEmpty() || (same != null && same != target)) return Reply.ok(303);
        if (r.has("id")) {
            if (target == null) return Reply.of(300, 0);
        } else {
            if (count >= MAX_GEAR_PROFILES) return Reply.ok(302);
            target = new Gear();
            target.id = state.nextId();
            target.imei = d.imei;
            target.uid = r.uid;
            target.addDate = State.nowSeconds();
            state.gears.add(target);
        }
        target.gearName = name;
        if (r.has("gearSetStr")) target.gearSetStr = r.param("gearSetStr");
        return Reply.ok(1);
    }

    private Reply deleteGear(Request r) {
        return state.gears.removeIf(g -> g.id.equals(r.var("id")) && g.uid.equals(r.uid)) ? Reply.ok(1) : Reply.code(300);
    }

    // ---- sharing

    /** data 1 shared, 202 no such account, 203 already shared, 300 the owner, 301 share limit. */
    private Reply share(Request r) {
        Device d = state.deviceById(r.param("lockId"));
        if (d == null || !d.uid.equals(r.uid)) return Reply.code(300);
        User target = state.findByAccount(r.param("account"));
        if (target == null) return Reply.ok(202);
        if (target.id.equals(d.uid)) return Reply.ok(300);
        if (state.shareOf(d, target.id) != null) return Reply.ok(203);
        if (state.shares.stream().filter(s -> s.lockId.equals(d.id) && State.active(s)).count() >= MAX_SHARES) return Reply.ok(301);
        Share s = new Share();
        s.id = state.nextId();
        s.lockId = d.id;
        s.uid = target.id;
        s.inviteUid = r.uid;
        s.role = r.has("role") ? r.param("role") : "1";
        s.type = r.param("type");
        s.startDate = r.has("startDate") ? r.param("startDate") : "0";
        s.endDate = r.has("endDate") ? r.param("endDate") : "0";
        s.date = State.nowSeconds();
        state.shares.add(s);
        User owner = state.users.get(r.uid);
        String from = owner.nickname.isEmpty() ? (owner.email.isEmpty() ? owner.phone : owner.email) : owner.nickname;
        state.addNews(target.id, d, "3", "Vehicle shared", from + " shared " + d.name + " with you.");
        return Reply.ok(1);
    }

    private Reply shareList(Request r) {
        Device d = state.deviceByMac(r.var("mac"));
        if (d == null || !d.uid.equals(r.uid)) return Reply.code(202);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Share s : state.shares) if (s.lockId.equals(d.id) && State.active(s)) out.add(shareBean(s, d, state.users.get(s.uid)));
        return Reply.list(out);
    }

    /** The owner takes a share back. */
    private Reply deleteShare(Request r) {
        return state.shares.removeIf(s -> s.id.equals(r.var("shareId")) && r.uid.equals(ownerOf(s))) ? Reply.ok(1) : Reply.code(300);
    }

    private String ownerOf(Share s) {
        Device d = state.deviceById(s.lockId);
        return d == null ? null : d.uid;
    }

    /** The receiver gives a shared vehicle back. */
    private Reply leaveShare(Request r) {
        return state.shares.removeIf(s -> s.lockId.equals(r.var("lockId")) && s.uid.equals(r.uid)) ? Reply.ok(1) : Reply.code(300);
    }

    // ---- news

    /**
     * The user's news and the notices to everyone, of the vehicle (imei) when given, newest first,
     * pageSize (10) a page from page 1; listed items count as read from then on.
     */
    private Reply news(Request r) {
        Set<String> read = state.newsRead.computeIfAbsent(r.uid, k -> new java.util.HashSet<>());
        Set<String> deleted = state.newsDeleted.getOrDefault(r.uid, Set.of());
        List<State.News> mine = new ArrayList<>();
        for (State.News n : state.news) {
            if ((n.uid.isEmpty() || n.uid.equals(r.uid)) && !deleted.contains(n.id)
                    && (!r.given("imei") || n.imei.isEmpty() || n.imei.equals(r.param("imei")))) {
                mine.add(0, n);
            }
        }
        int size = r.given("pageSize") ? (int) Math.max(1, State.parseLong(r.param("pageSize"))) : 10;
        int from = (int) Math.max(0, State.parseLong(r.var("pageNo")) - 1) * size;
        List<Map<String, String>> out = new ArrayList<>();
        for (State.News n : mine.subList(Math.min(from, mine.size()), Math.min(from + size, mine.size()))) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("id", n.id);
            m.put("uid", n.uid);
            m.put("type", n.type);
            m.put("title", n.title);
            m.put("content", n.content);
            m.put("date", n.date);
            m.put("read", read.contains(n.id) ? "1" : "0");
            m.put("deviceName", n.deviceName);
            m.put("tagId", n.tagId);
            out.add(m);
            read.add(n.id);
        }
        return Reply.list(out);
    }

    private Reply deleteNews(Request r) {
        state.newsDeleted.computeIfAbsent(r.uid, k -> new java.util.HashSet<>()).addAll(r.list("ids"));
        return Reply.ok(1);
    }

    // ---- firmware

    /** addressOrVersion: "ADDR-0,ADDR-0"; the catalogue entries for those addresses. */
    private Reply firmwareByAddress(Request r) {
        List<Firmware> out = new ArrayList<>();
        for (String item : r.list("addressOrVersion")) {
            String address = item.contains("-") ? item.substring(0, item.indexOf('-')) : item;
            for (Firmware f : state.firmware) if (f.address.equalsIgnoreCase(address) && !out.contains(f)) out.add(f);
        }
        return Reply.ok(out);
    }

    /** Fields iot/control/battery/meter/sensing "sn,hardware,software": the newest firmware of each part sent. */
    private Reply firmwareByPart(Request r) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, State.PartFirmware> e : state.partFirmware.entrySet()) {
            if (r.has(e.getKey())) out.put(e.getKey(), e.getValue());
        }
        return Reply.ok(out);
    }

    private Reply firmwareLog(Request r) {
        Map<String, String> log = new LinkedHashMap<>(r.params);
        log.remove("token");
        log.put("uid", r.uid);
        log.put("date", State.nowSeconds());
        state.firmwareLogs.add(log);
        return Reply.ok(1);
    }
}
