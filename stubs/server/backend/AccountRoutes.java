// Stand-in for the app's backend, written for running the app here: account endpoints and image upload.
package backend;

import backend.Router.Reply;
import backend.Router.Request;
import backend.State.User;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Register, login, codes, password reset, profile, account deletion, uploads. Codes as the app's
 * callers read them (LoginRepository, PersonalRepository, ImageUploadUtils): 200 with data 1 for
 * success; 202 unknown account or wrong password; 203 account exists; 204 wrong code;
 * 239 wrong area code; 201 missing field; 101 no session.
 */
final class AccountRoutes {
    private static final long TOKEN_LIFETIME_S = 30L * 24 * 3600;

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
              .user("GET", "login/10005", a::refreshToken)
              .user("GET", "user/10001", r -> Reply.ok(state.users.get(r.uid)))
              .user("POST", "user/10005", a::modifyUserInfo)
              .user("DELETE", "user/lock/20003", a::deleteAccount)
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
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("token", state.newSession(u.id));
        bean.put("expiredTimeStamp", System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_S);
        bean.put("user", u);
        return Reply.ok(bean);
    }

    /** login/10005: a new token for the same user; the old one stays valid (tokens never expire here). */
    private Reply refreshToken(Request r) {
        return Reply.ok(Map.of("token", state.newSession(r.uid)));
    }

    /** user/10005: patches the sent fields; type "1" means the nickname was cleared (the app omits empty fields). */
    private Reply modifyUserInfo(Request r) {
        User u = state.users.get(r.uid);
        if (r.has("nickname")) u.nickname = r.param("nickname");
        else if ("1".equals(r.param("type"))) u.nickname = "";
        if (r.has("sex")) u.sex = r.param("sex");
        if (r.has("birthday")) u.birthday = r.param("birthday");
        if (r.has("phoneCode")) u.phoneCode = r.param("phoneCode");
        if (r.has("note")) u.note = r.param("note");
        if (r.has("avatar")) u.avatar = r.param("avatar");
        return Reply.ok(1);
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
