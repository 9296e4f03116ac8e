// Stand-in for the app's backend, written for running the app here: everything the server remembers, in memory.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The in-memory tables. The server handles one request at a time under this object's lock; code
 * outside a request (a test reading a code, adding a vehicle) goes through the synchronized methods.
 * Classes whose fields mirror an app bean are written by Gson as they are (transient fields stay out).
 */
public final class State {

    /** The user as the app's User bean reads it (every field a String); Gson writes it as is. */
    static final class User {
        String id, nickname = "", phone = "", phoneCode = "", email = "", avatar = "";
        String registerDate, loginDate = "", lang = "", timeZone = "", sex = "", birthday = "", note = "";
        String screenSwitch = "0", lowBatterySwitch = "0", lockPoliceSwitch = "0", enclosurePoliceSwitch = "0";
        String appNoticeSwitch = "0", smsNoticeSwitch = "0", emailNoticeSwitch = "0", phoneNoticeSwitch = "0";
        transient String passwordMd5, deviceToken = "";
        transient String showDynamic = "1", viewInfo = "1", allowLikes = "1", showAchievement = "1";
    }

    /** A verification code issued for an account; type "1" register/change account, "2" reset password. */
    record Code(String value, String type, boolean used) {}

    /** An uploaded file or stored object, served back by GET. */
    record Upload(String contentType, byte[] bytes) {}

    /** The product group of a vehicle (TypeVo); platform "1" or empty: firmware by address, else by part. */
    static final class TypeVo {
        String id, name, note = "", date, typeKey, bluName = "", platform;
    }

    /** A vehicle of the factory inventory (DeviceBean); bound when uid is set. */
    static final class Device {
        String id, iccid = "", imei, mac, name, number, online = "0", password = "", status = "0";
        String gLat = "", gLng = "", gTime = "", tracking = "0", trackingIntervel = "", type, typeKey, uid = "";
        String groupAdmin = "0", parentId = "", othersConfig = "", icon = "", gsm = "", gpsNumber = "";
        TypeVo typeVo;
        transient String defaultName, bluName = "", bindDate = "", alarmBell = "", alarmAck = "";
        transient final Map<String, String> others = new LinkedHashMap<>(); // OtherConfig, written to othersConfig
    }

    /** A vehicle shared by its owner (inviteUid) with another user (uid). */
    static final class Share {
        String id, lockId, uid, inviteUid, role, type, startDate, endDate, status = "1", date;
    }

    /** One sample of the battery statistics (BatteryBean), taken from a data sync. */
    static final class PowerSample {
        int consumePower, date, id, ridingMileage;
        String imei, scooterPower, totalMileage;
    }

    /** A position of a vehicle (DeviceGpsBean). */
    static final class Fix {
        double glat, glng;
        String gtime;  // epoch seconds
        transient String imei;
    }

    static final class Remind {
        String id, type, addDate, lockId, jsonData, note;
    }

    static final class Gear {
        String id, gearName, imei, addDate, gearSetStr = "";
        transient String uid;
    }

    /** A firmware of the catalogue read by address (getNewestFirmware). */
    static final class Firmware {
        String id, address, versionName, url, aws, content, date;
        int versionCode;
        long packNum;
    }

    /** A firmware of the catalogue read by part (getNewestFirmware2, BfFirmwareBean). */
    static final class PartFirmware {
        long fileSize;
        int type;
        String sha256, software = "", level = "", publishDate, downloadUrl, remark, version, filename, firmwareName;
        String checkSum, hardware = "";
    }

    static final class News {
        String id, uid = "", type, title, content, date, deviceName = "", tagId = "";
        String imei = "";
    }

    static final class Fence {
        String id, centerLat, radius, enclosureName, enclosureRange = "", address, policeState, centerLng;
        String imeiList, numberList = "", userId, nickName, cityId = "", cnLng, cnLat, userGLng = "", userGLat = "";
        String avatar, status;
    }

    static final class Store {
        String id, name, address, images, note, phone, addDate, glat, glng;
    }

    /** A maintenance (type "1") or repair record of a vehicle (MaintenanceBean), with its items. */
    static final class Repair {
        String id, storeId, storeName, lockId, name, images = "", addDate, uid = "", nextTime = "", type, maintainDay = "";
        transient final List<RepairItem> items = new ArrayList<>();
    }

    static final class RepairItem {
        String id, repairId, type, name, note, addDate;
    }

    /** A function of the product menu (FunctionMenuBean); packageName "" applies to every product. */
    static final class Menu {
        String id, functionName, functionKey = "", parentId, type = "1", icon = "", createTime = "", infoAddr = "";
        String index = "", defValue = "", remark = "", parentName = "";
        int readOnly, orderNum;
        List<Menu> children = new ArrayList<>();
        transient String packageName = "";
    }

    static final class Application {
        String id, uid, friendsId, note, status = "0", createDate, examineDate = "";
    }

    record Friendship(String id, String a, String b, String createDate) {
        String other(String uid) { return a.equals(uid) ? b : a; }
    }

    static final class Post {
        String id, uid, content, imageId, address, isOpen, createDate, clubId;
        double glat, glng;
        final List<Image> images = new ArrayList<>();
        final Set<String> likes = new java.util.LinkedHashSet<>();
    }

    record Image(String id, String path, String width, String height) {}

    static final class Comment {
        String id, dynamicId, parentId, createBy, content, replyUser = "", createDate;
    }

    final Map<String, User> users = new LinkedHashMap<>();      // id -> user
    final Map<String, String> sessions = new HashMap<>();       // token -> user id
    final Map<String, Long> sessionEnds = new HashMap<>();      // token -> end of its lifetime (epoch seconds)
    final Map<String, Code> codes = new HashMap<>();            // account key -> last code issued
    final Map<String, Upload> uploads = new HashMap<>();        // file name -> bytes
    final Map<String, Upload> objects = new HashMap<>();        // "bucket/key" -> object (S3 paths)
    final Map<String, Device> devices = new LinkedHashMap<>();  // id -> vehicle (inventory and bound)
    final List<Share> shares = new ArrayList<>();
    final Map<String, Map<String, String>> lockSets = new HashMap<>();   // imei -> SynchronousDataBean fields
    final List<Map<String, String>> syncs = new ArrayList<>();          // every data sync (lockSet/10001) as it arrived
    final List<PowerSample> power = new ArrayList<>();
    final List<Fix> fixes = new ArrayList<>();
    final List<Map<String, String>> rides = new ArrayList<>();          // LastRideDataBean fields, oldest first
    final Map<String, Map<String, String>> pendingTargets = new HashMap<>(); // imei -> targets before a ride
    final List<Remind> reminds = new ArrayList<>();
    final List<Gear> gears = new ArrayList<>();
    final List<Firmware> firmware = new ArrayList<>();
    final Map<String, PartFirmware> partFirmware = new LinkedHashMap<>(); // part (iot, control...) -> newest
    final List<Map<String, String>> firmwareLogs = new ArrayList<>();
    final List<News> news = new ArrayList<>();
    final Map<String, Set<String>> newsRead = new HashMap<>(), newsDeleted = new HashMap<>(); // uid -> news ids
    final List<Fence> fences = new ArrayList<>();
    final List<Store> stores = new ArrayList<>();
    final List<Repair> repairs = new ArrayList<>();
    final List<Map<String, String>> feedback = new ArrayList<>();
    final List<Map<String, String>> errorReports = new ArrayList<>();
    final List<Menu> menus = new ArrayList<>();                 // every menu item, children linked
    final Map<String, Object> configKeys = new LinkedHashMap<>();
    String feedbackEmail = "";
    final List<Friendship> friendships = new ArrayList<>();
    final List<Application> applications = new ArrayList<>();
    final Set<String> follows = new HashSet<>();                // "follower>followed"
    final List<Post> posts = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();
    static final long SESSION_LIFETIME_S = 30L * 24 * 3600;
    private int nextUserId = 10001;
    private int nextId = 1000;

    String nextId() { return String.valueOf(nextId++); }

    static String nowSeconds() { return String.valueOf(System.currentTimeMillis() / 1000); }

    /** Accounts are keyed by the e-mail (lower case) or the phone number as typed. */
    static String key(String account) {
        String a = account == null ? "" : account.trim();
        return a.contains("@") ? a.toLowerCase() : a;
    }

    User findByAccount(String account) {
        String k = key(account);
        if (k.isEmpty()) return null;
        for (User u : users.values()) {
            if (k.equals(k.contains("@") ? u.email.toLowerCase() : u.phone)) return u;
        }
        return null;
    }

    User newUser() {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        users.put(u.id, u);
        return u;
    }

    String issueCode(String account, String type) {
        String value = String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
        codes.put(key(account), new Code(value, type, false));
        return value;
    }

    /** True when the code matches the unused one for the account (and its type, when given). */
    boolean codeMatches(String account, String value, String type) {
        Code c = codes.get(key(account));
        return c != null && !c.used && c.value.equals(value) && (type == null || c.type.equals(type));
    }

    /** Register and reset use the code up; checkCode does not (it is step one of those). */
    void useCode(String account) {
        codes.computeIfPresent(key(account), (k, c) -> new Code(c.value, c.type, true));
    }

    String newSession(String uid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, uid);
        sessionEnds.put(token, System.currentTimeMillis() / 1000 + SESSION_LIFETIME_S);
        return token;
    }

    /** True when the token's lifetime is over (the app then asks for a new one with it). */
    boolean expired(String token) {
        Long end = sessionEnds.get(token);
        return end != null && end <= System.currentTimeMillis() / 1000;
    }

    /** Drops the user with their sessions, vehicles (unbound), shares, friends, follows and posts. */
    void deleteUser(String uid) {
        users.remove(uid);
        sessions.values().removeIf(uid::equals);
        for (Device d : devices.values()) if (d.uid.equals(uid)) unbind(d);
        shares.removeIf(s -> s.uid.equals(uid) || s.inviteUid.equals(uid));
        friendships.removeIf(f -> f.a().equals(uid) || f.b().equals(uid));
        applications.removeIf(a -> a.uid.equals(uid) || a.friendsId.equals(uid));
        follows.removeIf(f -> f.startsWith(uid + ">") || f.endsWith(">" + uid));
        posts.removeIf(p -> p.uid.equals(uid));
        comments.removeIf(c -> c.createBy.equals(uid) || posts.stream().noneMatch(p -> p.id.equals(c.dynamicId)));
    }

    // ---- vehicles

    Device deviceById(String id) { return id == null ? null : devices.get(id); }

    Device deviceBy(java.util.function.Predicate<Device> test) {
        for (Device d : devices.values()) if (test.test(d)) return d;
        return null;
    }

    Device deviceByMac(String mac) { return deviceBy(d -> d.mac.equalsIgnoreCase(mac)); }

    Device deviceByImei(String imei) { return deviceBy(d -> d.imei.equals(imei)); }

    /** A share in force: status "1" and, when it has an end date (epoch seconds, "0" none), not past it. */
    static boolean active(Share s) {
        long end = parseLong(s.endDate);
        return "1".equals(s.status) && (end <= 0 || end > System.currentTimeMillis() / 1000);
    }

    Share shareOf(Device d, String uid) {
        for (Share s : shares) if (s.lockId.equals(d.id) && s.uid.equals(uid) && active(s)) return s;
        return null;
    }

    /** The owner or a user it is shared with. */
    boolean canUse(String uid, Device d) {
        return d != null && !d.uid.isEmpty() && (d.uid.equals(uid) || shareOf(d, uid) != null);
    }

    Map<String, String> lockSet(Device d) {
        return lockSets.computeIfAbsent(d.imei, k -> {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("id", nextId());
            m.put("lockId", d.id);
            m.put("imei", d.imei);
            return m;
        });
    }

    /** Writes the OtherConfig fields into the device's othersConfig JSON string. */
    static void writeOthers(Device d) {
        d.othersConfig = new com.google.gson.Gson().toJson(d.others);
    }

    /** Back to the inventory: no owner, shares, settings, reminders, gear profiles or fences. */
    void unbind(Device d) {
        d.uid = "";
        d.name = d.defaultName;
        d.password = "";
        d.icon = "";
        d.status = "0";
        d.bindDate = "";
        shares.removeIf(s -> s.lockId.equals(d.id));
        lockSets.remove(d.imei);
        reminds.removeIf(r -> r.lockId.equals(d.id));
        gears.removeIf(g -> g.imei.equals(d.imei));
        fences.removeIf(f -> f.imeiList.equals(d.imei));
        pendingTargets.remove(d.imei);
    }

    /** Records where a vehicle was at a time (epoch seconds); the latest fix is its position. */
    void addFix(Device d, double lat, double lng, long time) {
        if (d == null || (lat == 0 && lng == 0)) return;
        Fix f = new Fix();
        f.imei = d.imei;
        f.glat = lat;
        f.glng = lng;
        f.gtime = String.valueOf(time);
        fixes.add(f);
        if (time >= parseLong(d.gTime)) {
            d.gLat = String.valueOf(lat);
            d.gLng = String.valueOf(lng);
            d.gTime = f.gtime;
        }
    }

    /** A reminder of a vehicle, with its data (power, mileage, ...) as the app reads it from jsonData. */
    Remind addRemind(Device d, String type, Map<String, String> json) {
        json.put("lockName", d.name);
        json.put("type", type);
        Remind m = new Remind();
        m.id = nextId();
        m.type = type;
        m.lockId = d.id;
        m.addDate = State.nowSeconds();
        m.jsonData = new com.google.gson.Gson().toJson(json);
        m.note = switch (m.type) {
            case "1" -> d.name + ": battery at " + json.getOrDefault("power", "?") + "%";
            case "2" -> d.name + ": a firmware update is available";
            case "4" -> d.name + ": maintenance is due";
            default -> d.name + ": " + String.join(", ", json.values());
        };
        reminds.add(m);
        return m;
    }

    /** A news item for a user (uid "" for everyone), dated now. */
    News addNews(String uid, Device d, String type, String title, String content) {
        News n = new News();
        n.id = nextId();
        n.uid = uid;
        n.type = type;
        n.title = title;
        n.content = content;
        n.date = String.valueOf(System.currentTimeMillis());
        if (d != null) {
            n.imei = d.imei;
            n.deviceName = d.name;
        }
        news.add(n);
        return n;
    }

    /** The menu items under parentId (the top items when none), with their children, for the product. */
    List<Menu> menuUnder(String packageName, String parentId) {
        String parent = parentId == null || parentId.isEmpty() ? "0" : parentId;
        List<Menu> out = new ArrayList<>();
        for (Menu m : menus) {
            if (m.parentId.equals(parent) && (m.packageName.isEmpty() || m.packageName.equals(packageName))) out.add(m);
        }
        return out;
    }

    // ---- rides

    static double parseDouble(String s) {
        try {
            return s == null || s.isBlank() ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long parseLong(String s) { return (long) parseDouble(s); }

    /** The user's closed rides (rideStatus other than "1"), of one vehicle when imei is given. */
    List<Map<String, String>> closedRides(String uid, String imei) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : rides) {
            if (r.get("uid").equals(uid) && !"1".equals(r.get("rideStatus")) && (imei == null || r.get("imei").equals(imei))) {
                out.add(r);
            }
        }
        return out;
    }

    Map<String, String> openRide(String imei) {
        for (Map<String, String> r : rides) if (r.get("imei").equals(imei) && "1".equals(r.get("rideStatus"))) return r;
        return null;
    }

    // ---- for code outside requests

    /** The code last issued for an account (used or not), or null. */
    public synchronized String lastCode(String account) {
        Code c = codes.get(key(account));
        return c == null ? null : c.value;
    }

    /**
     * Adds a vehicle to the factory inventory, so that the app can find and bind one a test made
     * (typeKey one of the app's six, e.g. SoofunEBike_Ble_V1). Returns its id.
     */
    public synchronized String addVehicle(String mac, String typeKey, String type, String imei, String name, boolean online) {
        return Seed.vehicle(this, mac, typeKey, type, imei, name, online ? "1" : "0", "1").id;
    }

    /** Binds an inventory vehicle to a registered account, as lock/10002 would for that user. */
    public synchronized void bindVehicle(String account, String mac) {
        Device d = deviceByMac(mac);
        d.uid = findByAccount(account).id;
        d.bindDate = nowSeconds();
        d.status = "0";
        lockSet(d);
    }

    /** Adds a service record of a vehicle (type "1" maintenance, "2" repair) from the first store; items "name:note". */
    public synchronized void addRepair(String mac, String type, String name, String... items) {
        Seed.repair(this, deviceByMac(mac), stores.get(0), type, name, items);
    }

    /** Adds a ride the account rode and closed on the vehicle just now, as user/trajectory/10013 would leave it. */
    public synchronized void addRide(String account, String mac, double km, int minutes) {
        long end = System.currentTimeMillis() / 1000;
        Map<String, String> ride = new LinkedHashMap<>();
        ride.put("id", nextId());
        ride.put("imei", deviceByMac(mac).imei);
        ride.put("uid", findByAccount(account).id);
        ride.put("rideStatus", "3");
        ride.put("startDate", String.valueOf(end - minutes * 60L));
        ride.put("endDate", String.valueOf(end));
        ride.put("duration", String.valueOf(minutes));
        ride.put("kilometre", String.valueOf(km));
        ride.put("calorie", "0");
        rides.add(ride);
    }

    /** Ends the lifetime of the account's tokens now, as time would (requests with them get 105). */
    public synchronized void expireSessions(String account) {
        String uid = findByAccount(account).id;
        long now = System.currentTimeMillis() / 1000;
        sessions.forEach((token, owner) -> { if (owner.equals(uid)) sessionEnds.put(token, now); });
    }

    /** Drops the account's tokens, as a sign-out elsewhere would (requests with them get 101). */
    public synchronized void endSessions(String account) {
        String uid = findByAccount(account).id;
        sessions.values().removeIf(uid::equals);
    }

    /** A reminder the server raises for a vehicle (type "1" battery, "2" firmware, "4" maintenance). */
    public synchronized void addRemind(String mac, String type, Map<String, String> data) {
        addRemind(deviceByMac(mac), type, new LinkedHashMap<>(data));
    }

    /** What the server holds of a vehicle for checks: its settings (lockSet), status, alarm bell and the last alarm the user saw. */
    public synchronized Map<String, String> vehicleState(String mac) {
        Device d = deviceByMac(mac);
        Map<String, String> out = new LinkedHashMap<>(lockSet(d));
        out.put("status", d.status);
        out.put("alarmBell", d.alarmBell);
        out.put("alarmAck", d.alarmAck);
        return out;
    }

    /** The data syncs (lockSet/10001) received for the vehicle, in the order they arrived. */
    public synchronized List<Map<String, String>> syncs(String mac) {
        String imei = deviceByMac(mac).imei;
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> sync : syncs) if (imei.equals(sync.get("imei"))) out.add(sync);
        return out;
    }

    /** Values a vehicle reported (lockSet fields: scooterPower, totalMileage, unitSwitch...), as a data sync (lockSet/10001) leaves them. */
    public synchronized void setVehicleData(String mac, Map<String, String> values) {
        lockSet(deviceByMac(mac)).putAll(values);
    }

    /** A position the vehicle reported at a time (epoch seconds), kept for its track history (user/trajectory/10014). */
    public synchronized void addPosition(String mac, double lat, double lng, long time) {
        addFix(deviceByMac(mac), lat, lng, time);
    }

    /** A news item about a vehicle for its owner. */
    public synchronized void addNews(String mac, String title, String content) {
        Device d = deviceByMac(mac);
        addNews(d.uid, d, "2", title, content);
    }

    /** The firmware update logs the app sent (user/firmware/10003), oldest first. */
    public synchronized List<Map<String, String>> firmwareLogs() {
        return new ArrayList<>(firmwareLogs);
    }

    /** The push token the app last sent for the account (login or registration), or "". */
    public synchronized String deviceToken(String account) {
        return findByAccount(account).deviceToken;
    }

    /** Adds a registered account, as register/10001 would after a right code. Returns its id. */
    public synchronized String addUser(String email, String passwordMd5, String nickname) {
        User u = newUser();
        u.email = email;
        u.passwordMd5 = passwordMd5;
        u.nickname = nickname;
        u.registerDate = nowSeconds();
        return u.id;
    }
}
