// Stand-in for the app's backend, written for running the app here: friends, follows, posts, likes and comments.
package backend;

import backend.Router.Reply;
import backend.Router.Request;
import backend.State.Application;
import backend.State.Comment;
import backend.State.Friendship;
import backend.State.Image;
import backend.State.Post;
import backend.State.User;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Friends (FriendRepository) and the community (CommunityRepository). Post lists are newest first,
 * PAGE_SIZE a page from page 0; times are epoch seconds. A user's privacy settings apply to others:
 * showDynamic "0" hides their posts, allowLikes "0" refuses likes, viewInfo "0" hides their riding
 * figures.
 */
final class SocialRoutes {
    static final int PAGE_SIZE = 10;

    private final State state;

    private SocialRoutes(State state) {
        this.state = state;
    }

    static void register(Router router, State state) {
        SocialRoutes d = new SocialRoutes(state);
        router.user("POST", "user/friends/10007", d::findUsers)
              .user("GET", "user/friends/10001", d::friends)
              .user("DELETE", "user/friends/10004", d::deleteFriends)
              .user("POST", "user/friends/10005", d::apply)
              .user("GET", "user/friends/10003", d::applications)
              .user("POST", "user/friends/10006/{id}/{status}", d::moderate)
              .user("GET", "user/friends/10010/{status}", d::fans)
              .user("GET", "user/clubDynamic/10004/{status}", r -> d.posts(r, p -> true))
              .user("GET", "user/clubDynamic/10007", r -> d.posts(r, p -> d.follows(r.uid, p.uid) || d.friendsWith(r.uid, p.uid)))
              .user("GET", "user/clubDynamic/10006", d::homepage)
              .user("POST", "user/clubDynamic/10002", d::release)
              .user("DELETE", "user/clubDynamic/10003/{id}", d::deletePost)
              .user("POST", "user/clubDynamic/10005/{userId}/{status}", d::follow)
              .user("POST", "user/comment/10001", r -> d.comment(r, false))
              .user("POST", "user/comment/10002", r -> d.comment(r, true))
              .user("DELETE", "user/comment/10004/{id}", d::deleteComment)
              .user("POST", "user/comment/10003/{id}/{status}", d::like);
    }

    // ---- friends

    boolean friendsWith(String a, String b) {
        for (Friendship f : state.friendships) if (f.other(a).equals(b) && (f.a().equals(a) || f.b().equals(a))) return true;
        return false;
    }

    boolean follows(String follower, String followed) { return state.follows.contains(follower + ">" + followed); }

    /** account (exact e-mail or phone, or part of a nickname) or userId. */
    private Reply findUsers(Request r) {
        List<User> out = new ArrayList<>();
        if (r.given("userId")) {
            User u = state.users.get(r.param("userId").trim());
            if (u != null) out.add(u);
        } else if (r.given("account")) {
            String text = r.param("account").trim();
            User exact = state.findByAccount(text);
            for (User u : state.users.values()) {
                if (u == exact || (!u.nickname.isEmpty() && u.nickname.toLowerCase().contains(text.toLowerCase()))) out.add(u);
            }
        }
        return Reply.list(out);
    }

    /** FriendsBean: uid and friendsId both name the friend (the list screen reads uid as the friend's id). */
    private Reply friends(Request r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Friendship f : state.friendships) {
            if (!f.a().equals(r.uid) && !f.b().equals(r.uid)) continue;
            User friend = state.users.get(f.other(r.uid));
            if (friend == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", f.id());
            m.put("uid", friend.id);
            m.put("createDate", f.createDate());
            m.put("friendsId", friend.id);
            m.put("userVo", friend);
            out.add(m);
        }
        return Reply.ok(out);
    }

    private Reply deleteFriends(Request r) {
        List<String> ids = r.list("ids");
        state.friendships.removeIf(f -> ids.contains(f.id()) && (f.a().equals(r.uid) || f.b().equals(r.uid)));
        return Reply.ok(1);
    }

    /** friendsId, note: a pending application (a newer one replaces the note). 202 no such user, 203 already friends. */
    private Reply apply(Request r) {
        String to = r.param("friendsId");
        if (!state.users.containsKey(to) || to.equals(r.uid)) return Reply.code(202);
        if (friendsWith(r.uid, to)) return Reply.code(203);
        Application a = null;
        for (Application x : state.applications) if (x.uid.equals(r.uid) && x.friendsId.equals(to) && "0".equals(x.status)) a = x;
        if (a == null) {
            a = new Application();
            a.id = state.nextId();
            a.uid = r.uid;
            a.friendsId = to;
            state.applications.add(a);
        }
        a.note = r.param("note");
        a.createDate = State.nowSeconds();
        return Reply.ok(1);
    }

    /** Pending applications to the user, userVo the applicant. */
    private Reply applications(Request r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Application a : state.applications) {
            if (!a.friendsId.equals(r.uid) || !"0".equals(a.status)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", a.id);
            m.put("uid", a.uid);
            m.put("friendsId", a.friendsId);
            m.put("note", a.note);
            m.put("status", a.status);
            m.put("createDate", a.createDate);
            m.put("examineDate", a.examineDate);
            User applicant = state.users.get(a.uid);
            if (applicant != null) m.put("userVo", applicant);
            out.add(m);
        }
        return Reply.ok(out);
    }

    /** status 1 accept (the two become friends), 2 reject. */
    private Reply moderate(Request r) {
        for (Application a : state.applications) {
            if (!a.id.equals(r.var("id")) || !a.friendsId.equals(r.uid) || !"0".equals(a.status)) continue;
            String status = r.var("status");
            if (!"1".equals(status) && !"2".equals(status)) return Reply.code(201);
            a.status = status;
            a.examineDate = State.nowSeconds();
            if ("1".equals(status) && !friendsWith(a.uid, a.friendsId) && state.users.containsKey(a.uid)) {
                state.friendships.add(new Friendship(state.nextId(), a.uid, a.friendsId, a.examineDate));
            }
            return Reply.ok(1);
        }
        return Reply.code(300);
    }

    /** status 1: the user's followers, else the users they follow; FanBean {id, nickname, avatar, note}. */
    private Reply fans(Request r) {
        List<Map<String, String>> out = new ArrayList<>();
        for (User u : state.users.values()) {
            if ("1".equals(r.var("status")) ? follows(u.id, r.uid) : follows(r.uid, u.id)) {
                out.add(Map.of("id", u.id, "nickname", u.nickname, "avatar", u.avatar, "note", u.note));
            }
        }
        return Reply.list(out);
    }

    private Reply follow(Request r) {
        String other = r.var("userId");
        if (!state.users.containsKey(other) || other.equals(r.uid)) return Reply.code(300);
        if ("1".equals(r.var("status"))) state.follows.add(r.uid + ">" + other);
        else state.follows.remove(r.uid + ">" + other);
        return Reply.ok(1);
    }

    // ---- posts

    /** The posts the viewer may see: their own, and public ones of users who show their posts. */
    private boolean visible(Post p, String viewer) {
        if (p.uid.equals(viewer)) return true;
        User author = state.users.get(p.uid);
        return author != null && "1".equals(p.isOpen) && !"0".equals(author.showDynamic);
    }

    private Reply posts(Request r, java.util.function.Predicate<Post> which) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = state.posts.size() - 1; i >= 0; i--) {
            Post p = state.posts.get(i);
            if (visible(p, r.uid) && which.test(p)) out.add(bean(p, r.uid));
        }
        return Reply.list(page(out, (int) State.parseLong(r.param("pageNo"))));
    }

    static <T> List<T> page(List<T> all, int index) {
        int from = Math.max(0, index) * PAGE_SIZE;
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    /** RecommendBean as the viewer sees it. */
    private Map<String, Object> bean(Post p, String viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.id);
        m.put("content", p.content);
        m.put("imageId", p.imageId);
        m.put("address", p.address);
        m.put("isOpen", p.isOpen);
        m.put("praise", p.likes.size());
        m.put("praiseStatus", p.likes.contains(viewer) ? 1 : 0);
        m.put("createDate", p.createDate);
        m.put("date", Long.parseLong(p.createDate));
        m.put("cludId", p.clubId);
        m.put("uid", p.uid);
        List<Map<String, Object>> comments = new ArrayList<>();
        for (int i = state.comments.size() - 1; i >= 0; i--) {
            Comment c = state.comments.get(i);
            if (c.dynamicId.equals(p.id)) comments.add(commentBean(c));
        }
        m.put("commentList", comments);
        m.put("imageList", p.images);
        m.put("clubName", "");
        User author = state.users.get(p.uid);
        if (author != null) m.put("userVo", author);
        List<String> likers = new ArrayList<>();
        for (String uid : p.likes) if (state.users.containsKey(uid)) likers.add(state.users.get(uid).nickname);
        m.put("praiseNickname", String.join(",", likers));
        m.put("isFollow", follows(viewer, p.uid) ? 1 : 0);
        m.put("glat", p.glat);
        m.put("glng", p.glng);
        return m;
    }

    private Map<String, Object> commentBean(Comment c) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (c.parentId != null) m.put("parentId", c.parentId);
        m.put("id", c.id);
        m.put("dynamicId", c.dynamicId);
        m.put("content", c.content);
        m.put("createBy", c.createBy);
        m.put("createDate", c.createDate);
        User by = state.users.get(c.createBy), to = state.users.get(c.replyUser);
        m.put("nickname", by == null ? "" : by.nickname);
        m.put("avatar", by == null ? "" : by.avatar);
        m.put("replyUser", c.replyUser);
        m.put("replyNickname", to == null ? "" : to.nickname);
        m.put("replyAvatar", to == null ? "" : to.avatar);
        return m;
    }

    /** userId, pageNo: DynamicDetailsBean, the user's figures and their posts the viewer may see. */
    private Reply homepage(Request r) {
        User u = state.users.get(r.param("userId"));
        if (u == null) return Reply.code(202);
        boolean self = u.id.equals(r.uid);
        double km = 0, minutes = 0;
        for (Map<String, String> ride : state.closedRides(u.id, null)) {
            km += State.parseDouble(ride.get("kilometre"));
            minutes += State.parseDouble(ride.get("duration"));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("avatar", u.avatar);
        m.put("nickname", u.nickname);
        if (self || !"0".equals(u.viewInfo)) {
            m.put("speed", minutes > 0 ? String.format("%.1f", km / (minutes / 60)) : "0");
            m.put("kilometre", String.format("%.2f", km));
        }
        m.put("isFollow", follows(r.uid, u.id) ? "1" : "0");
        m.put("followNumber", (int) state.follows.stream().filter(f -> f.startsWith(u.id + ">")).count());
        m.put("fansNumber", (int) state.follows.stream().filter(f -> f.endsWith(">" + u.id)).count());
        m.put("praiseNumber", (int) state.posts.stream().filter(p -> p.uid.equals(u.id)).mapToLong(p -> p.likes.size()).sum());
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = state.posts.size() - 1; i >= 0; i--) {
            Post p = state.posts.get(i);
            if (p.uid.equals(u.id) && visible(p, r.uid)) list.add(bean(p, r.uid));
        }
        m.put("clubDynamicList", page(list, (int) State.parseLong(r.param("pageNo"))));
        return Reply.ok(m);
    }

    /** content, imageUrlList (comma list), widthAndHeight ("w-h,w-h"), address, gLat/gLng, isOpen, clubId, imageId. */
    private Reply release(Request r) {
        Post p = new Post();
        p.id = state.nextId();
        p.uid = r.uid;
        p.content = r.param("content");
        p.imageId = r.param("imageId");
        p.address = r.param("address");
        p.isOpen = r.param("isOpen");
        p.clubId = r.param("clubId");
        p.glat = State.parseDouble(r.param("gLat"));
        p.glng = State.parseDouble(r.param("gLng"));
        p.createDate = State.nowSeconds();
        List<String> urls = r.list("imageUrlList"), sizes = r.list("widthAndHeight");
        for (int i = 0; i < urls.size(); i++) {
            String[] wh = i < sizes.size() ? sizes.get(i).split("-") : new String[0];
            p.images.add(new Image(state.nextId(), urls.get(i), wh.length == 2 ? wh[0] : "", wh.length == 2 ? wh[1] : ""));
        }
        if (p.content.isBlank() && p.images.isEmpty()) return Reply.code(201);
        state.posts.add(p);
        return Reply.ok(1);
    }

    private Reply deletePost(Request r) {
        boolean gone = state.posts.removeIf(p -> p.id.equals(r.var("id")) && p.uid.equals(r.uid));
        if (!gone) return Reply.code(300);
        state.comments.removeIf(c -> c.dynamicId.equals(r.var("id")));
        return Reply.ok(1);
    }

    /** dynamicId, content (+ parentId, replyUser for a reply); data = the new comment's id. */
    private Reply comment(Request r, boolean reply) {
        Post p = null;
        for (Post x : state.posts) if (x.id.equals(r.param("dynamicId")) && visible(x, r.uid)) p = x;
        if (p == null) return Reply.code(202);
        if (r.param("content").isBlank()) return Reply.code(201);
        Comment c = new Comment();
        c.id = state.nextId();
        c.dynamicId = p.id;
        c.createBy = r.uid;
        c.content = r.param("content");
        c.createDate = State.nowSeconds();
        if (reply) {
            c.parentId = r.param("parentId");
            c.replyUser = r.param("replyUser");
        }
        state.comments.add(c);
        return Reply.ok(c.id);
    }

    /** The author of a comment or of its post removes it, with the replies under it. */
    private Reply deleteComment(Request r) {
        for (Comment c : state.comments) {
            if (!c.id.equals(r.var("id"))) continue;
            boolean postOwner = state.posts.stream().anyMatch(p -> p.id.equals(c.dynamicId) && p.uid.equals(r.uid));
            if (!c.createBy.equals(r.uid) && !postOwner) return Reply.code(300);
            state.comments.removeIf(x -> x.id.equals(c.id) || c.id.equals(x.parentId));
            return Reply.ok(1);
        }
        return Reply.code(202);
    }

    /** status "1" like, "0" unlike. */
    private Reply like(Request r) {
        for (Post p : state.posts) {
            if (!p.id.equals(r.var("id")) || !visible(p, r.uid)) continue;
            if ("1".equals(r.var("status"))) {
                User author = state.users.get(p.uid);
                if (author != null && !p.uid.equals(r.uid) && "0".equals(author.allowLikes)) return Reply.ok(0);
                p.likes.add(r.uid);
            } else {
                p.likes.remove(r.uid);
            }
            return Reply.ok(1);
        }
        return Reply.code(202);
    }
}
