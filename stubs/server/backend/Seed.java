// Stand-in for the app's backend, written for running the app here: the data no call of the app ever stores.
package backend;

import backend.State.Device;
import backend.State.Firmware;
import backend.State.Menu;
import backend.State.PartFirmware;
import backend.State.Repair;
import backend.State.RepairItem;
import backend.State.Store;
import backend.State.TypeVo;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the backend holds before any user acts: the factory inventory of vehicles (one per
 * product family the app knows, MACs AA:BB:CC:DD:EE:01 to 06), the firmware catalogue with its
 * files, after-sales stores, the vehicles' service history, system notices, the function menu,
 * the configuration keys and the support address.
 */
final class Seed {
    static final String S3_FIRMWARE_BUCKET = "calvadex-go-en-app";
    static final String OSS_FIRMWARE_BUCKET = "calvadex-go-app";
    static final String PART_FIRMWARE_BUCKET = "static.besst.calvadex-service.com";
    static final String FIRMWARE_VERSION = "V1.0.1";

    private Seed() {}

    /** rootUrl: http://127.0.0.1:PORT/ (where the part firmware files are served). */
    static void into(State s, String rootUrl) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        vehicle(s, "AA:BB:CC:DD:EE:01", "SoofunBleBike_V1", "61", "860000000000011", "Drive CAN", "0", "1");
        vehicle(s, "AA:BB:CC:DD:EE:02", "SoofunEBike_Ble_V1", "54", "860000000000022", "Meter bike", "0", "1");
        vehicle(s, "AA:BB:CC:DD:EE:03", "SoofunBleBike_UART_V1", "62", "860000000000033", "Drive UART", "0", "1");
        vehicle(s, "AA:BB:CC:DD:EE:04", "Cable_Lock_Ble_V1", "71", "860000000000044", "Cable lock", "0", "1");
        Device iot = vehicle(s, "AA:BB:CC:DD:EE:05", "SoofunEBike_V1", "67", "860000000000055", "City e-bike", "1", "1");
        vehicle(s, "AA:BB:CC:DD:EE:06", "SoofunEBike_Circle_Ble_V1", "55", "860000000000066", "Meter bike (circle)", "0", "2");
        // The IoT box of the connected e-bike reports where it stands.
        s.addFix(iot, 52.520008, 13.404954, System.currentTimeMillis() / 1000 - 3600);
        iot.gsm = "4";
        iot.gpsNumber = "9";

        // Firmware by address: table and address of each part of a meter bike as the app reads them
        // (IoT 10/04, controller A3/18, battery A4/18, meter A5/18, sensor A7/18) and the software
        // version objects of a drive system (panel, battery, controller, sensor); files in the S3 bucket
        // and one in the OSS bucket.
        String[][] parts = {{"1004", "iot"}, {"A318", "controller"}, {"A418", "battery"}, {"A518", "meter"}, {"A718", "sensor"},
                {"221185", "meter"}, {"286721", "battery"}, {"155649", "controller"}, {"90113", "sensor"}};
        for (String[] p : parts) {
            String file = p[1] + "_" + FIRMWARE_VERSION + ".bin";
            byte[] image = image(p[1]);
            // The meter bike's meter file lies in the OSS bucket, the others in the S3 bucket.
            boolean oss = p[0].equals("A518");
            s.objects.put((oss ? OSS_FIRMWARE_BUCKET : S3_FIRMWARE_BUCKET) + "/" + file, new State.Upload("application/octet-stream", image));
            Firmware f = new Firmware();
            f.id = s.nextId();
            f.address = p[0];
            f.versionName = FIRMWARE_VERSION;
            f.versionCode = 101;
            f.aws = oss ? "https://" + OSS_FIRMWARE_BUCKET + ".oss-cn-shenzhen.aliyuncs.com/" + file
                    : "https://s3.eu-central-1.amazonaws.com/" + S3_FIRMWARE_BUCKET + "/" + file;
            f.url = f.aws;
            f.content = "Improves the " + p[1] + " firmware's stability.";
            f.date = today;
            f.packNum = image.length / 1000;
            s.firmware.add(f);
        }
        // Firmware by part, served from the part firmware host path.
        String[] bfParts = {"iot", "control", "battery", "meter", "sensing"};
        for (int i = 0; i < bfParts.length; i++) {
            String file = bfParts[i] + "_" + FIRMWARE_VERSION + ".bin";
            byte[] image = image(bfParts[i]);
            s.objects.put(PART_FIRMWARE_BUCKET + "/" + file, new State.Upload("application/octet-stream", image));
            PartFirmware f = new PartFirmware();
            f.fileSize = image.length;
            f.type = i + 1;
            f.sha256 = digest("SHA-256", image);
            f.publishDate = today;
            f.downloadUrl = rootUrl + PART_FIRMWARE_BUCKET + "/" + file;
            f.remark = "Improves the " + bfParts[i] + " firmware's stability.";
            f.version = FIRMWARE_VERSION;
            f.filename = file;
            f.firmwareName = bfParts[i];
            long sum = 0;
            for (byte b : image) sum += b & 0xFF;
            f.checkSum = String.valueOf(sum);
            s.partFirmware.put(bfParts[i], f);
        }

        store(s, "Central Bike Service", "Alexanderplatz 1, Berlin", "+49 30 1234560", "52.521918", "13.413215");
        store(s, "Riverside Cycles", "Am Spreeufer 4, Berlin", "+49 30 1234561", "52.516275", "13.377704");
        store(s, "East Side E-Bikes", "Warschauer Str. 33, Berlin", "+49 30 1234562", "52.505880", "13.449760");

        Store first = s.stores.get(0);
        repair(s, iot, first, "1", "Annual service", "Brake check:Front and rear brakes adjusted", "Chain:Cleaned and lubricated");
        repair(s, iot, first, "2", "Rear light repair", "Rear light:Cable replaced");

        s.addNews("", null, "1", "Welcome", "Pair your vehicle from the vehicle tab to start riding.");
        s.addNews("", null, "1", "Service notice", "Ride history and rankings are updated after every ride.");

        menus(s);

        Map<String, String> s3 = new LinkedHashMap<>();
        s3.put("keyid", Aes.encrypt("local-s3-key"));
        s3.put("keysecret", Aes.encrypt("local-s3-secret"));
        s3.put("keyid_CN", Aes.encrypt("local-s3-key"));
        s3.put("keysecret_CN", Aes.encrypt("local-s3-secret"));
        Map<String, String> ali = new LinkedHashMap<>();
        ali.put("aliOSSKeyID", Aes.encrypt("local-oss-key"));
        ali.put("aliOSSKeySecret", Aes.encrypt("local-oss-secret"));
        Map<String, String> map = new LinkedHashMap<>();
        map.put("googleMapsAPIKey", Aes.encrypt("local-maps-key"));
        map.put("googleStaticMapsAPIKey", Aes.encrypt("local-static-maps-key"));
        s.configKeys.put("ali", ali);
        s.configKeys.put("s3", s3);
        s.configKeys.put("map", map);
        s.feedbackEmail = "support@calvadex-service.com";
    }

    /** A vehicle of the inventory; platform "1" reads firmware by address, "2" by part. */
    static Device vehicle(State s, String mac, String typeKey, String type, String imei, String name, String online, String platform) {
        Device d = new Device();
        d.id = s.nextId();
        d.mac = mac.toUpperCase();
        d.typeKey = typeKey;
        d.type = type;
        d.imei = imei;
        d.number = "CVX" + mac.replace(":", "").toUpperCase();
        d.name = name;
        d.defaultName = name;
        d.online = online;
        d.iccid = "1".equals(online) ? "8949" + imei.substring(imei.length() - 15) : "";
        TypeVo t = new TypeVo();
        t.id = type;
        t.name = name;
        t.date = State.nowSeconds();
        t.typeKey = typeKey;
        t.platform = platform;
        d.typeVo = t;
        d.others.put("lockType", "Bluetooth");
        d.others.put("lockColor", "");
        d.others.put("bleUnlockTime", "30");
        d.others.put("trackTime", "24");
        d.others.put("rfidList", "handShake");
        State.writeOthers(d);
        s.devices.put(d.id, d);
        return d;
    }

    /** A firmware image as the vehicles take it: the version, a 0 byte, then 8 KB of data. */
    private static byte[] image(String part) {
        byte[] head = (FIRMWARE_VERSION + "\0").getBytes(StandardCharsets.US_ASCII);
        byte[] image = new byte[head.length + 8192];
        System.arraycopy(head, 0, image, 0, head.length);
        int x = part.hashCode();
        for (int i = head.length; i < image.length; i++) {
            x = x * 1103515245 + 12345;
            image[i] = (byte) (x >>> 16);
        }
        return image;
    }

    private static String digest(String algorithm, byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void store(State s, String name, String address, String phone, String lat, String lng) {
        Store st = new Store();
        st.id = s.nextId();
        st.name = name;
        st.address = address;
        st.images = "";
        st.note = "Sales, service and repairs for e-bikes.";
        st.phone = phone;
        st.addDate = State.nowSeconds();
        st.glat = lat;
        st.glng = lng;
        s.stores.add(st);
    }

    /** items: "name:note". */
    static void repair(State s, Device d, Store st, String type, String name, String... items) {
        Repair r = new Repair();
        r.id = s.nextId();
        r.storeId = st.id;
        r.storeName = st.name;
        r.lockId = d.id;
        r.name = name;
        r.type = type;
        r.addDate = String.valueOf(System.currentTimeMillis() / 1000 - 30L * 86400);
        if ("1".equals(type)) {
            r.maintainDay = "365";
            r.nextTime = String.valueOf(Long.parseLong(r.addDate) + 365L * 86400);
        }
        for (String item : items) {
            RepairItem i = new RepairItem();
            i.id = s.nextId();
            i.repairId = r.id;
            i.type = type;
            i.name = item.substring(0, item.indexOf(':'));
            i.note = item.substring(item.indexOf(':') + 1);
            i.addDate = r.addDate;
            r.items.add(i);
        }
        s.repairs.add(r);
    }

    /**
     * Root 2: the dashboard tiles. Root 232: the vehicle rows of the profile tab, in groups. Root 6:
     * the firmware information items shown per part (infoAddr the table, index the address, hex),
     * the meter's gear and mode items writable.
     */
    private static void menus(State s) {
        Menu tiles = menu(s, null, "2", "Dashboard", "");
        String[] tileKeys = {"remainMileage", "scooterPower", "ridingMileage", "maxSpeed", "avgSpeed", "totalMileage", "calorie", "duration"};
        String[] tileNames = {"Range", "Battery", "Trip", "Max speed", "Average speed", "Odometer", "Calories", "Riding time"};
        for (int i = 0; i < tileKeys.length; i++) menu(s, tiles, null, tileNames[i], tileKeys[i]);

        Menu rows = menu(s, null, "232", "Vehicle settings", "");
        Menu vehicle = menu(s, rows, null, "Vehicle", "");
        for (String key : new String[] {"bikeInfo", "personalizedRide", "autoCharge", "unitSwitch", "outoPowerOff", "GPSInterval"}) {
            menu(s, vehicle, null, key, key);
        }
        Menu safety = menu(s, rows, null, "Safety", "");
        for (String key : new String[] {"warnSetting", "areaFence", "sysRestRemind"}) menu(s, safety, null, key, key);
        Menu service = menu(s, rows, null, "Service", "");
        for (String key : new String[] {"driverInfo", "OTA", "rideTrackUpload", "rideRecord"}) menu(s, service, null, key, key);

        Menu info = menu(s, null, "6", "Firmware information", "");
        String[][] tables = {{"A3", "Controller"}, {"A4", "Battery"}, {"A5", "Meter"}, {"A7", "Sensor"}};
        String[][] fields = {{"0", "Hardware version"}, {"18", "Software version"}, {"30", "Model"}, {"48", "Serial number"}};
        for (String[] t : tables) {
            Menu group = menu(s, info, null, t[1], "");
            for (String[] f : fields) {
                Menu item = menu(s, group, null, f[1], "");
                item.infoAddr = t[0];
                item.index = f[0];
                item.readOnly = 1;
            }
            if (t[0].equals("A5")) {
                for (String[] f : new String[][] {{"A0", "Total gears"}, {"A2", "Riding mode"}, {"A4", "Current gear"}}) {
                    Menu item = menu(s, group, null, f[1], "");
                    item.infoAddr = t[0];
                    item.index = f[0];
                }
            }
        }
    }

    private static Menu menu(State s, Menu parent, String id, String name, String key) {
        Menu m = new Menu();
        m.id = id != null ? id : s.nextId();
        m.functionName = name;
        m.functionKey = key;
        m.parentId = parent == null ? "0" : parent.id;
        m.parentName = parent == null ? "" : parent.functionName;
        m.createTime = State.nowSeconds();
        if (parent != null) {
            m.orderNum = parent.children.size() + 1;
            parent.children.add(m);
        }
        s.menus.add(m);
        return m;
    }
}
