// Stand-in for the app's backend, written for running the app here: account and profile endpoints, image upload.
package backend;

import backend.Router.Reply;
import backend.Router.Request;
import backend.State.User;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Register, login, codes, password reset, profile, switches, privacy, account changes and
 * deletion, feedback, service records, uploads. Codes as the app's callers read them
 * (LoginRepository, PersonalRepository, ImageUploadUtils): 200 with data 1 for success;
 * 202 unknown account or wrong password; 203 account exists; 204 wrong code; 239 wrong area code;
 * 201 missing field; 101 no session; 105 expired session.
 */
final class AccountRoutes {
    private final State state;
    private final String baseUrl;

    private AccountRoutes(State state, String baseUrl) {
        this.state = state;
        this.baseUrl = baseUrl;
    }

    static void register(Router router, State state, String baseUrl) {
        AccountRoutes a = new AccountRoutes(state, baseUrl);
        router.open("POST", "register/10005/{type}", r -> a.sendCode(r, "phone"))
              .open("POST", "register/10006/{type}", r -> a.sendCode(r, "email"))
              .open("POST", "login/10006", a::checkCode)
              .open("POST", "register/10003/{code}", r -> a.register(r, "phone"))
              .open("POST", "register/10001/{code}", r -> a.register(r, "email"))
              .open("POST", "register/10004/{code}", r -> a.resetPassword(r, "phone"))
              .open("POST", "register/10002/{code}", r -> a.resetPassword(r, "email"))
              .open("POST", "login/10001", a::login)
              .renew("GET", "login/10005", a::refreshToken)
              .user("GET", "user/10001", r -> Reply.ok(state.users.get(r.uid)))
              .user("POST", "user/10005", a::modifyUserInfo)
              .user("DELETE", "user/lock/20003", a::deleteAccount)
              .user("POST", "user/10004", a::modifyPassword)
              .user("POST", "user/10008", a::verifyAccount)
              .user("POST", "user/10009", r -> a.changeAccount(r, "Phone"))
              .user("POST", "user/10010", r -> a.changeAccount(r, "Email"))
              .user("POST", "user/10015/{lang}", a::language)
              .user("POST", "user/10007", a::settingSwitches)
              .user("POST", "user/10011", a::notifySwitches)
              .user("GET", "user/10013", a::privacy)
              .user("POST", "user/10012", a::modifyPrivacy)
              .user("POST", "user/feedbackRecord/10001", a::feedback)
              .user("GET", "user/feedbackRecord/10002", r -> Reply.ok(state.feedbackEmail))
              .user("GET", "user/repairRecord/10001", r -> a.repairs(r, true))
              .user("GET", "user/repairRecord/10002", r -> a.repairs(r, false))
              .user("GET", "user/repairRecord/10003/{id}", a::repairItems)
              .user("POST", "user/uploadFile/image/{type}", a::upload)
              .open("GET", "files/{name}", a::download);
    }

    /** register/10005|10006/{type}: the account comes AES-encrypted. Type 1 needs a new account, type 2 an existing one. */
    private Reply sendCode(Request r, String field) {
        String sent = r.param(field);
        String decrypted = Aes.decrypt(sent);
        String account = decrypted != null ? decrypted : sent;
        String type = r.var("type");
        if (account.isBlank()) return Reply.code(201);
        boolean exists = state.findByAccount(account) != null;
        if ("1".equals(type) && exists) return Reply.code(203);
        if ("2".equals(type) && !exists) return Reply.code(202);
        String code = state.issueCode(account, type);
        System.out.println("[backend] verification code for " + State.key(account) + " (type " + type + "): " + code);
        return Reply.ok(1);
    }

    /** login/10006: plain email or phone plus the code; the code stays pending for the next step. */
    private Reply checkCode(Request r) {
        String account = r.has("email") ? r.param("email") : r.param("phone");
        return state.codeMatches(account, r.param("code"), null) ? Reply.ok(1) : Reply.code(204);
    }

    private Reply register(Request r, String field) {
        String account = r.param(field);
        if (account.isBlank() || r.param("password").isBlank()) return Reply.code(201);
        if (state.findByAccount(account) != null) return Reply.code(203);
        if (!state.codeMatches(account, r.var("code"), "1")) return Reply.code(204);
        state.useCode(account);
        User u = state.newUser();
        if (field.equals("email")) u.email = account.trim(); else u.phone = account.trim();
        u.phoneCode = r.param("phoneCode");
        u.passwordMd5 = r.param("password");
        u.nickname = r.param("nickname");
        u.avatar = r.param("avatar");
        u.lang = r.param("locale");
        u.deviceToken = r.param("deviceToken");
        u.registerDate = now();
        return Reply.ok(1);
    }

    private Reply resetPassword(Request r, String field) {
        String account = r.param(field);
        if (account.isBlank() || r.param("password").isBlank()) return Reply.code(201);
        User u = state.findByAccount(account);
        if (u == null) return Reply.code(202);
        if (!state.codeMatches(account, r.var("code"), "2")) return Reply.code(204);
        state.useCode(account);
        u.passwordMd5 = r.param("password");
        return Reply.ok(1);
    }

    /** login/10001: data = LoginBean {token, expiredTimeStamp, user}. */
    private Reply login(Request r) {
        String account = r.param("account");
        User u = state.findByAccount(account);
        if (u == null || !r.param("password").equalsIgnoreCase(u.passwordMd5)) return Reply.code(202);
        String phoneCode = r.param("phoneCode");
        if (!account.contains("@") && !phoneCode.isEmpty() && !u.phoneCode.isEmpty() && !phoneCode.equals(u.phoneCode)) {
            return Reply.code(239);
        }
        u.loginDate = now();
        if (r.has("timeZone")) u.timeZone = r.param("timeZone");
        if (r.has("locale")) u.lang = r.param("locale");
        if (r.has("deviceToken")) u.deviceToken = r.param("deviceToken");
        Map<String, Object> bean = new LinkedHashMap<>();
        String token = state.newSession(u.id);
        bean.put("token", token);
        bean.put("expiredTimeStamp", state.sessionEnds.get(token));
        bean.put("user", u);
        return Reply.ok(bean);
    }

    /** login/10005 (with a token, expired or not): a new token for the same user. */
    private Reply refreshToken(Request r) {
        return Reply.ok(Map.of("token", state.newSession(r.uid)));
    }

    /**
     * user/10005: patches the sent fields; type "1" means the nickname was cleared, "6" the avatar
     * removed (the app omits empty fields).
     */
    private Reply modifyUserInfo(Request r) {
        User u = state.users.get(r.uid);
        if (r.has("nickname")) u.nickname = r.param("nickname");
        else if ("1".equals(r.param("type"))) u.nickname = "";
        if (r.has("sex")) u.sex = r.param("sex");
        if (r.has("birthday")) u.birthday = r.param("birthday");
        if (r.has("phoneCode")) u.phoneCode = r.param("phoneCode");
        if (r.has("note")) u.note = r.param("note");
        if (r.has("avatar")) u.avatar = r.param("avatar");
        else if ("6".equals(r.param("type"))) u.avatar = "";
        return Reply.ok(1);
    }

    /** oldPwd, newPwd (md5); 202 when the old one is wrong. */
    private Reply modifyPassword(Request r) {
        User u = state.users.get(r.uid);
        if (!r.param("oldPwd").equalsIgnoreCase(u.passwordMd5)) return Reply.code(202);
        if (r.param("newPwd").isBlank()) return Reply.code(201);
        u.passwordMd5 = r.param("newPwd");
        return Reply.ok(1);
    }

    /** account (the user's own phone or e-mail), password (md5); 202 when they do not match. */
    private Reply verifyAccount(Request r) {
        User u = state.users.get(r.uid);
        User owner = state.findByAccount(r.param("account"));
        return owner == u && r.param("password").equalsIgnoreCase(u.passwordMd5) ? Reply.ok(1) : Reply.code(202);
    }

    /**
     * user/10009 (newPhone, newPhoneCode, code) and user/10010 (newEmail, newPhoneCode, code): the
     * code is the one issued for the new account (type 1); 203 when another user has it.
     */
    private Reply changeAccount(Request r, String kind) {
        User u = state.users.get(r.uid);
        String account = r.param("new" + kind).trim();
        if (account.isEmpty()) return Reply.code(201);
        User holder = state.findByAccount(account);
        if (holder != null && holder != u) return Reply.code(203);
        if (!state.codeMatches(account, r.param("code"), "1")) return Reply.code(204);
        state.useCode(account);
        if (kind.equals("Phone")) {
            u.phone = account;
            u.phoneCode = r.param("newPhoneCode");
        } else {
            u.email = account;
        }
        return Reply.ok(1);
    }

    private Reply language(Request r) {
        state.users.get(r.uid).lang = r.var("lang");
        return Reply.ok(1);
    }

    /** screenSwitch, lockPushSwitch, lowPoliceSwitch, encloserePoliceSwitch ("0"/"1"), onto the user's switches. */
    private Reply settingSwitches(Request r) {
        User u = state.users.get(r.uid);
        if (r.has("screenSwitch")) u.screenSwitch = r.param("screenSwitch");
        if (r.has("lockPushSwitch")) u.lockPoliceSwitch = r.param("lockPushSwitch");
        if (r.has("lowPoliceSwitch")) u.lowBatterySwitch = r.param("lowPoliceSwitch");
        if (r.has("encloserePoliceSwitch")) u.enclosurePoliceSwitch = r.param("encloserePoliceSwitch");
        return Reply.ok(1);
    }

    /** appNotice, smsSwitch, emailSwitch, phoneSwitch, onto the user's notice switches. */
    private Reply notifySwitches(Request r) {
        User u = state.users.get(r.uid);
        if (r.has("appNotice")) u.appNoticeSwitch = r.param("appNotice");
        if (r.has("smsSwitch")) u.smsNoticeSwitch = r.param("smsSwitch");
        if (r.has("emailSwitch")) u.emailNoticeSwitch = r.param("emailSwitch");
        if (r.has("phoneSwitch")) u.phoneNoticeSwitch = r.param("phoneSwitch");
        return Reply.ok(1);
    }

    /** data = PrivacySettingBean. */
    private Reply privacy(Request r) {
        User u = state.users.get(r.uid);
        Map<String, String> bean = new LinkedHashMap<>();
        bean.put("id", u.id);
        bean.put("uid", u.id);
        bean.put("showDynamic", u.showDynamic);
        bean.put("viewInfo", u.viewInfo);
        bean.put("allowLikes", u.allowLikes);
        bean.put("showAchievement", u.showAchievement);
        return Reply.ok(bean);
    }

    private Reply modifyPrivacy(Request r) {
        User u = state.users.get(r.uid);
        if (r.has("showDynamic")) u.showDynamic = r.param("showDynamic");
        if (r.has("viewInfo")) u.viewInfo = r.param("viewInfo");
        if (r.has("allowLikes")) u.allowLikes = r.param("allowLikes");
        if (r.has("showAchievement")) u.showAchievement = r.param("showAchievement");
        return Reply.ok(1);
    }

    private Reply feedback(Request r) {
        if (r.param("content").isBlank()) return Reply.code(201);
        Map<String, String> f = new LinkedHashMap<>();
        f.put("id", state.nextId());
        f.put("uid", r.uid);
        f.put("title", r.param("title"));
        f.put("content", r.param("content"));
        f.put("date", State.nowSeconds());
        state.feedback.add(f);
        return Reply.ok(1);
    }

    /** The maintenance (type "1") or repair records of the vehicles the user owns. */
    private Reply repairs(Request r, boolean maintenance) {
        List<State.Repair> out = new ArrayList<>();
        for (State.Repair rep : state.repairs) {
            State.Device d = state.deviceById(rep.lockId);
            if (d != null && d.uid.equals(r.uid) && "1".equals(rep.type) == maintenance) {
                rep.uid = r.uid;
                out.add(rep);
            }
        }
        return Reply.list(out);
    }

    private Reply repairItems(Request r) {
        for (State.Repair rep : state.repairs) {
            State.Device d = state.deviceById(rep.lockId);
            if (rep.id.equals(r.var("id")) && d != null && d.uid.equals(r.uid)) return Reply.list(rep.items);
        }
        return Reply.code(202);
    }

    private Reply deleteAccount(Request r) {
        state.deleteUser(r.uid);
        return Reply.ok(1);
    }

    /** user/uploadFile/image/{type}: multipart part "file"; data = the URL that serves it. */
    private Reply upload(Request r) {
        Router.Part part = r.parts.get("file");
        if (part == null || part.bytes().length == 0) return Reply.code(201);
        String fileName = part.fileName() == null ? "" : part.fileName();
        int dot = fileName.lastIndexOf('.');
        String name = UUID.randomUUID().toString().replace("-", "") + (dot >= 0 ? fileName.substring(dot) : ".jpg");
        String type = part.contentType() != null && !part.contentType().startsWith("multipart/")
                ? part.contentType() : guessType(name);
        state.uploads.put(name, new State.Upload(type, part.bytes()));
        return Reply.ok(baseUrl + "files/" + name);
    }

    private Reply download(Request r) {
        State.Upload up = state.uploads.get(r.var("name"));
        return up == null ? Reply.notFound() : Reply.raw(up.contentType(), up.bytes());
    }

    private static String guessType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp4")) return "video/mp4";
        return "image/jpeg";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
