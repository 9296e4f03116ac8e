// Stand-in for the app's backend, written for running the app here: everything the server remembers, in memory.
package backend;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The in-memory tables. The server handles one request at a time under this object's lock; code
 * outside a request (a test reading a code) goes through the synchronized methods.
 * Later tables (devices, rides, friends, posts...) go here next to the users.
 */
public final class State {

    /** The user as the app's User bean reads it (every field a String); Gson writes it as is. */
    static final class User {
        String id, nickname = "", phone = "", phoneCode = "", email = "", avatar = "";
        String registerDate, loginDate = "", lang = "", timeZone = "", sex = "", birthday = "", note = "";
        String screenSwitch = "0", lowBatterySwitch = "0", lockPoliceSwitch = "0", enclosurePoliceSwitch = "0";
        String appNoticeSwitch = "0", smsNoticeSwitch = "0", emailNoticeSwitch = "0", phoneNoticeSwitch = "0";
        transient String passwordMd5;
    }

    /** A verification code issued for an account; type "1" register/change account, "2" reset password. */
    record Code(String value, String type, boolean used) {}

    /** An uploaded file, served back by GET. */
    record Upload(String contentType, byte[] bytes) {}

    final Map<String, User> users = new LinkedHashMap<>();      // id -> user
    final Map<String, String> sessions = new HashMap<>();       // token -> user id
    final Map<String, Code> codes = new HashMap<>();            // account key -> last code issued
    final Map<String, Upload> uploads = new HashMap<>();        // file name -> bytes
    private int nextUserId = 10001;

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
        return token;
    }

    void deleteUser(String uid) {
        users.remove(uid);
        sessions.values().removeIf(uid::equals);
    }

    /** The code last issued for an account (used or not), or null. */
    public synchronized String lastCode(String account) {
        Code c = codes.get(key(account));
        return c == null ? null : c.value;
    }
}
