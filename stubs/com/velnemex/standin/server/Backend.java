/*
 * Stand-in backend (the app's real server can't be had): the data and the methods behind the
 * WebSocket and HTTPS front of StandInServer. Written from the app's callers (GenWebSocketAPI,
 * SSAPI, the screens): every method reads its params, changes or searches the data held here in
 * memory, and answers with result maps whose rows go under collections.<name>Collection.list,
 * together with the rows they refer to. Changes other clients should see are queued as pushes.
 */
package com.velnemex.standin.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Every request goes through call(), which makes one Reply bound to the session's user, dispatches
 * on the method name to an inline case or a helper, and returns Reply.toMap(). The add* helpers
 * that take a Reply copy a row into it together with the rows it points to, and skip rows already
 * present, so shared rows are sent once and reference loops between games, teams and posts end.
 * Ids made here come from one counter, and every time is a UTC yyyy-MM-dd HH:mm:ss string, so
 * times are compared as text. Changes other clients watch for are queued by push() for the
 * sessions whose watchedGames or watchedTeams hold the game or team id.
 */
class Backend {

    /**
     * Segment ids that close a game rather than score into a box column: boxSegment gives -1 for
     * both, so boxScores leaves them out, and a score entered with FINAL makes addScore notify the
     * game's other subscribers.
     */
    static final int FINAL = 19999;
    static final int ENDMATCH = 12099;

    /** A failed call: answered as {id, error:{message}}. */
    static class ApiError extends Exception {
        ApiError(String message) {
            super(message);
        }
    }

    /** One client: a socket connection (conn set) or one HTTP request (conn null). */
    static class Session {
        /**
         * Null until a log-in binds it; login and users.checkAccessToken set it only when conn is
         * non-null, so an HTTP session keeps whatever userId it already had.
         */
        Integer userId;
        boolean gzip;
        Object conn;
        /**
         * Filled by games.watch and games.streams.watch, emptied by games.unwatch; gameWatchers
         * reads these sets to pick who gets a game's pushes.
         */
        final Set<Integer> watchedGames = new HashSet<>();
        /**
         * Filled by teams.watch and emptied by teams.unwatch; teamWatchers reads them for team
         * post pushes.
         */
        final Set<Integer> watchedTeams = new HashSet<>();
    }

    /** A push to send after the call: {method, params} to each session watching. */
    static class Push {
        /**
         * A copy of the recipient list taken when the push is queued, so a watch or unwatch after
         * that doesn't change who receives it.
         */
        final Collection<Session> to;
        final Map<String, Object> message;

        Push(Collection<Session> to, Map<String, Object> message) {
            this.to = to;
            this.message = message;
        }
    }

    /** A file sent with a multipart request. */
    static class Upload {
        final String contentType;
        final byte[] data;

        Upload(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** The result map of one call and the collections it carries. */
    class Reply {
        /**
         * Plain result fields of the call; toMap adds the collections to this same map.
         */
        final Map<String, Object> result = new LinkedHashMap<>();
        /**
         * Collection name, then row key, then row. LinkedHashMap keeps first insertion order,
         * which becomes the order of each list the client gets.
         */
        final Map<String, Map<Object, Map<String, Object>>> collections = new LinkedHashMap<>();
        /**
         * The user whose private fields addUser may include. Replies built for pushes pass null,
         * so broadcast rows never carry email or phone; sessionResult changes it after a log-in.
         */
        Integer viewer;

        Reply(Integer viewer) {
            this.viewer = viewer;
        }

        /**
         * A second row under the same key replaces the value but keeps the first position in the
         * list.
         */
        void row(String collection, Object key, Map<String, Object> row) {
            collections.computeIfAbsent(collection, k -> new LinkedHashMap<>()).put(key, row);
        }

        /**
         * Every add* helper asks this before anything else, which keeps each row once and stops
         * the recursion between games, teams and posts.
         */
        boolean has(String collection, Object key) {
            Map<Object, Map<String, Object>> c = collections.get(collection);
            return c != null && c.containsKey(key);
        }

        /**
         * Each collection becomes {list: rows in insertion order}. A collection created empty with
         * computeIfAbsent still yields an empty list, which is how searches send an explicit
         * no-results answer. The method writes into result itself and returns that same map.
         */
        Map<String, Object> toMap() {
            if (!collections.isEmpty()) {
                Map<String, Object> colls = new LinkedHashMap<>();
                for (Map.Entry<String, Map<Object, Map<String, Object>>> e : collections.entrySet()) {
                    Map<String, Object> holder = new LinkedHashMap<>();
                    holder.put("list", new ArrayList<>(e.getValue().values()));
                    colls.put(e.getKey(), holder);
                }
                result.put("collections", colls);
            }
            return result;
        }
    }

    // ---- the data ----
    final Map<Integer, Map<String, Object>> colors = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> levels = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> organizations = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> squads = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> segments = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> stoppages = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> teamTiers = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> ranks = new LinkedHashMap<>();
    /**
     * Public user rows; clients get copies from addUser, while email, phone, password and codes
     * sit in secrets under the same id.
     */
    final Map<Integer, Map<String, Object>> users = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> teams = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> games = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> scores = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> posts = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> composites = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> playlists = new LinkedHashMap<>();
    /**
     * Keyed by subscription id; lookups by user and team go through teamSubOf, a scan of every
     * row.
     */
    final Map<Integer, Map<String, Object>> teamSubs = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> gameSubs = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> followers = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> notifications = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> reports = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> events = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> invites = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> tickets = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> interests = new LinkedHashMap<>();
    /**
     * User id to chosen interest ids; sets made by users.interests.update are TreeSets, so replies
     * list those ids in ascending order.
     */
    final Map<Integer, Set<Integer>> userInterests = new HashMap<>();
    /** userId -> gameId -> cheers given */
    final Map<Integer, Map<Integer, Integer>> cheersGiven = new HashMap<>();
    /** private user data, never sent: password, email, phone, deviceId, twitterUserId, facebookUserId, codes */
    final Map<Integer, Map<String, Object>> secrets = new HashMap<>();
    /**
     * Access token to user id. A user holds one token per log-in or profile update; only
     * users.suspend removes tokens here.
     */
    final Map<String, Integer> tokens = new HashMap<>();
    /**
     * User id to the ids that user muted; notifyUser drops notifications from them and cards()
     * hides their posts.
     */
    final Map<Integer, Set<Integer>> muted = new HashMap<>();
    /** name -> stored file, served at /uploads/name */
    final Map<String, Upload> files = new HashMap<>();
    final List<Push> pushes = new ArrayList<>();
    /**
     * Sessions considered for pushes; in this class it is only read, by gameWatchers and
     * teamWatchers.
     */
    final Set<Session> sessions = new HashSet<>();

    /**
     * One counter for every id this class makes, whatever the table, so ids made here never repeat
     * across users, games, posts, notifications or composites.
     */
    private int nextId = 10000;
    /**
     * Source of the password-reset and SMS verification codes.
     */
    private final Random random = new Random();
    final String baseUrl;

    Backend(String baseUrl) {
        this.baseUrl = baseUrl;
        // Seed.fill gets this object once, while every table is still empty and before any call
        // can arrive.
        Seed.fill(this);
    }

    int newId() {
        return nextId++;
    }

    /**
     * Because the format is fixed-width and in UTC, these strings sort in time order, so the code
     * compares times with compareTo instead of parsing them.
     */
    static String now() {
        return dateTime(new Date());
    }

    static String dateTime(Date d) {
        // A new formatter on each call, as SimpleDateFormat keeps mutable state and can't be
        // shared between threads.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    // ---- params ----

    static Integer intParam(Map p, String key) {
        // Numbers are truncated by intValue (3.9 gives 3); text is trimmed first, so " 42 " gives
        // 42, while "4x", a boolean or a missing key gives null rather than an error.
        Object v = p.get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            try {
                return Integer.valueOf(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static String str(Map p, String key) {
        Object v = p.get(key);
        return v == null ? null : v.toString();
    }

    /**
     * Elements of a list that aren't numbers are dropped, so [5, "6"] gives [5]. A lone value goes
     * through intParam, so 5 or "5" both give [5] and anything else an empty list.
     */
    static List<Integer> intList(Map p, String key) {
        List<Integer> out = new ArrayList<>();
        Object v = p.get(key);
        if (v instanceof List) {
            for (Object o : (List) v) {
                if (o instanceof Number) out.add(((Number) o).intValue());
            }
        } else if (intParam(p, key) != null) {
            // one id, as a number or as the text the app sends (users.notifications.click)
            out.add(intParam(p, key));
        }
        return out;
    }

    /**
     * Only a real List counts; a single string gives an empty list, which every caller treats as
     * no filter.
     */
    static List<String> strList(Map p, String key) {
        List<String> out = new ArrayList<>();
        Object v = p.get(key);
        if (v instanceof List) {
            for (Object o : (List) v) out.add(String.valueOf(o));
        }
        return out;
    }

    /**
     * Missing, unreadable, zero or negative counts fall back to dflt: count -3 with dflt 50 gives
     * 50. No upper limit is applied here.
     */
    static int count(Map p, int dflt) {
        Integer c = intParam(p, "count");
        return c == null || c <= 0 ? dflt : c;
    }

    /**
     * Only Boolean true, the exact text "true" or a nonzero number count as true; "1" or "TRUE" as
     * text read as false.
     */
    static boolean truthy(Map p, String key) {
        Object v = p.get(key);
        return Boolean.TRUE.equals(v) || "true".equals(v) || (v instanceof Number && ((Number) v).intValue() != 0);
    }

    /**
     * Case-insensitive substring test. An empty q matches any non-null text, which is why an empty
     * search lists everything.
     */
    static boolean contains(Object text, String q) {
        return text != null && text.toString().toLowerCase().contains(q.toLowerCase());
    }

    static Map<String, Object> paramError(String field, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("field", field);
        e.put("message", message);
        return e;
    }

    /**
     * Takes alternating String keys and values and keeps their order; a null value is stored as a
     * null entry, which later containsKey checks see.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Also fails when the bound user id no longer has a row in users.
     */
    private int user(Session s) throws ApiError {
        if (s.userId == null || !users.containsKey(s.userId)) throw new ApiError("Not logged in");
        return s.userId;
    }

    private Map<String, Object> game(Map p) throws ApiError {
        Integer id = intParam(p, "gameId");
        if (id == null || !games.containsKey(id)) throw new ApiError("No such game");
        return games.get(id);
    }

    private Map<String, Object> post(Map p) throws ApiError {
        Integer id = intParam(p, "gamePostId");
        if (id == null || !posts.containsKey(id)) throw new ApiError("No such post");
        return posts.get(id);
    }

    /**
     * Only a stored Boolean true blocks; the id must already be known to exist, as
     * users.get(userId) is read without a check.
     */
    private void notSuspended(int userId) throws ApiError {
        if (Boolean.TRUE.equals(users.get(userId).get("suspended"))) throw new ApiError("This account is suspended");
    }

    // ---- rows with what they refer to ----

    void addColor(Reply r, Object id) {
        // Ids that aren't Integers, including null, and unknown colours add nothing.
        if (id instanceof Integer && colors.containsKey(id)) r.row("colorCollection", id, colors.get(id));
    }

    /**
     * Sends a copy so the per-viewer fields never reach the stored row: userRankId from rankOf,
     * suspended as 1 or 0, and only for the viewer's own row their email, phone and permissions
     * from secrets.
     */
    void addUser(Reply r, Integer id) {
        if (id == null || !users.containsKey(id) || r.has("userCollection", id)) return;
        Map<String, Object> u = new LinkedHashMap<>(users.get(id));
        u.put("userRankId", rankOf(id));
        // the app reads suspended as 1 or 0 (ProfileCardHeader)
        u.put("suspended", Boolean.TRUE.equals(u.get("suspended")) ? 1 : 0);
        if (id.equals(r.viewer)) {
            Map<String, Object> sec = secrets.get(id);
            u.put("email", sec.getOrDefault("email", ""));
            u.put("phone", sec.getOrDefault("phone", ""));
            // canLoginAsOtherUsers simply mirrors the user's isModerator flag.
            u.put("permissions", map("canLoginAsOtherUsers", Boolean.TRUE.equals(u.get("isModerator"))));
        }
        r.row("userCollection", id, u);
    }

    /**
     * The team row goes in before its colours, level of play, organization and squads, so has()
     * already sees it if anything below leads back to this team.
     */
    void addTeam(Reply r, Integer id) {
        if (id == null || !teams.containsKey(id) || r.has("teamCollection", id)) return;
        Map<String, Object> t = new LinkedHashMap<>(teams.get(id));
        List<Integer> past = new ArrayList<>();
        String now = now();
        for (Map<String, Object> g : games.values()) {
            // A game counts as past once its start string sorts before now(), so a game still
            // being played is already in pastGameIds.
            if ((id.equals(g.get("homeTeamId")) || id.equals(g.get("awayTeamId")))
                    && ((String) g.get("startDateTime")).compareTo(now) < 0) past.add((Integer) g.get("gameId"));
        }
        t.put("pastGameIds", past);
        r.row("teamCollection", id, t);
        addColor(r, t.get("color1Id"));
        addColor(r, t.get("color2Id"));
        addColor(r, t.get("color3Id"));
        Object lop = t.get("levelOfPlayId");
        if (levels.containsKey(lop)) r.row("levelOfPlayCollection", lop, levels.get(lop));
        Object org = t.get("organizationId");
        if (organizations.containsKey(org)) r.row("organizationCollection", org, organizations.get(org));
        for (Integer sq : intList(t, "squadIds")) {
            if (squads.containsKey(sq)) r.row("squadCollection", sq, squads.get(sq));
        }
    }

    /**
     * Copies the game and adds derived fields: box scores, counts of visible posts by type, the
     * number of score entries and the viewer's own chosen side; then it pulls in both teams, both
     * squads and every segment named by the last score or a box column.
     */
    void addGame(Reply r, Integer id) {
        if (id == null || !games.containsKey(id) || r.has("gameCollection", id)) return;
        Map<String, Object> g = new LinkedHashMap<>(games.get(id));
        g.put("boxScores", boxScores(id));
        int pictures = 0, videos = 0, total = 0;
        for (Map<String, Object> p : posts.values()) {
            // Posts with any hideLevel but 0 are left out of all three post counts.
            if (!id.equals(p.get("gameId")) || intParam(p, "hideLevel") != 0) continue;
            total++;
            if ("picture".equals(p.get("gamePostType"))) pictures++;
            if ("video".equals(p.get("gamePostType"))) videos++;
        }
        int quick = 0;
        // Counts every score entry for the game, including entries that only repeated the previous
        // score.
        for (Map<String, Object> s : scores.values()) if (id.equals(s.get("gameId"))) quick++;
        g.put("totalPosts", total);
        g.put("totalPictures", pictures);
        g.put("totalVideos", videos);
        g.put("totalQuickScores", quick);
        // With no viewer, or no side chosen by them, teamSelection is whatever the stored game row
        // holds.
        if (r.viewer != null) {
            Map<String, Object> sub = gameSubOf(r.viewer, id);
            if (sub != null && sub.get("teamSelection") != null) g.put("teamSelection", sub.get("teamSelection"));
        }
        r.row("gameCollection", id, g);
        addTeam(r, (Integer) g.get("homeTeamId"));
        addTeam(r, (Integer) g.get("awayTeamId"));
        for (String k : new String[]{"homeSquadId", "awaySquadId"}) {
            Object sq = g.get(k);
            if (squads.containsKey(sq)) r.row("squadCollection", sq, squads.get(sq));
        }
        Map last = (Map) g.get("lastScore");
        if (last != null) {
            for (String k : new String[]{"gameSegmentId", "stoppageGameSegmentId"}) {
                Object seg = last.get(k);
                if (segments.containsKey(seg)) r.row("gameSegmentCollection", seg, segments.get(seg));
            }
        }
        for (Object box : (List) g.get("boxScores")) {
            Object seg = ((Map) box).get("gameSegmentId");
            if (segments.containsKey(seg)) r.row("gameSegmentCollection", seg, segments.get(seg));
        }
    }

    /**
     * The post row sent is the stored map itself, not a copy. The parent goes in as a bare row
     * with its creator, without its own team, composite or game, and children are never added
     * here.
     */
    void addPost(Reply r, Integer id, boolean withGame) {
        if (id == null || !posts.containsKey(id) || r.has("gamePostCollection", id)) return;
        Map<String, Object> p = posts.get(id);
        r.row("gamePostCollection", id, p);
        addUser(r, (Integer) p.get("creatorUserId"));
        Object c = p.get("compositeId");
        if (composites.containsKey(c)) r.row("compositeCollection", c, composites.get(c));
        Integer parent = (Integer) p.get("parentGamePostId");
        if (parent != null && posts.containsKey(parent)) {
            r.row("gamePostCollection", parent, posts.get(parent));
            addUser(r, (Integer) posts.get(parent).get("creatorUserId"));
        }
        // addTeam would return on null anyway; the check only skips the call for game posts.
        if (p.get("teamId") != null) addTeam(r, (Integer) p.get("teamId"));
        if (withGame && p.get("gameId") != null) addGame(r, (Integer) p.get("gameId"));
    }

    // ---- derived values ----

    /** The box-score column a segment scores into: its quarter, half, inning... (ends fold into it). */
    static int boxSegment(int seg) {
        // Rounds down to a multiple of 10: with raw ids 101 and 107 both fall into column 100, 210
        // stays 210.
        if (seg == FINAL || seg == ENDMATCH) return -1;
        return seg - (seg % 10);
    }

    /** Points per box column, from the game's score history in order. */
    List<Map<String, Object>> boxScores(int gameId) {
        // Keeps, for each column, the totals of the last score entry in it; the LinkedHashMap
        // keeps a column where it first appeared even when later entries overwrite its totals.
        // Each column then reports the change from the previous column's totals. Example with raw
        // segments 101 at 3-0, 105 at 7-3, 201 at 10-3: columns 100 holds 7-3 and 200 holds 10-3,
        // giving [{100, 7, 3}, {200, 3, 0}].
        LinkedHashMap<Integer, int[]> endTotals = new LinkedHashMap<>();
        for (Map<String, Object> s : scores.values()) {
            if (!Integer.valueOf(gameId).equals(s.get("gameId"))) continue;
            Integer seg = (Integer) s.get("gameSegmentId");
            if (seg == null || boxSegment(seg) < 0) continue;
            endTotals.put(boxSegment(seg), new int[]{(Integer) s.get("homeTeamScore"), (Integer) s.get("awayTeamScore")});
        }
        List<Map<String, Object>> box = new ArrayList<>();
        int home = 0, away = 0;
        for (Map.Entry<Integer, int[]> e : endTotals.entrySet()) {
            box.add(map("gameSegmentId", e.getKey(), "homeTeamScore", e.getValue()[0] - home, "awayTeamScore", e.getValue()[1] - away));
            home = e.getValue()[0];
            away = e.getValue()[1];
        }
        return box;
    }

    /**
     * Counts every post the user made, hidden ones too, and every score entry they entered.
     */
    int activityOf(int userId) {
        int n = 0;
        for (Map<String, Object> p : posts.values()) if (Integer.valueOf(userId).equals(p.get("creatorUserId"))) n++;
        for (Map<String, Object> s : scores.values()) if (Integer.valueOf(userId).equals(s.get("userId"))) n++;
        return n;
    }

    /**
     * One rank step per 5 activities, capped at the number of ranks, and 1 when there are none:
     * with 5 ranks, 12 activities give 1 + 2 = 3, and 30 give min(5, 7) = 5.
     */
    int rankOf(int userId) {
        return ranks.isEmpty() ? 1 : Math.min(ranks.size(), 1 + activityOf(userId) / 5);
    }

    /** A fan's points in a game: 1 a cheer, 2 a score entered, 5 a post. */
    int gamePoints(int userId, int gameId) {
        // Example: 3 cheers given, one score entry and two posts in the game give 3 + 2 + 10 = 15.
        // Posts count whether hidden or not.
        int pts = cheersGiven.getOrDefault(userId, Collections.emptyMap()).getOrDefault(gameId, 0);
        for (Map<String, Object> s : scores.values()) {
            if (Integer.valueOf(userId).equals(s.get("userId")) && Integer.valueOf(gameId).equals(s.get("gameId"))) pts += 2;
        }
        for (Map<String, Object> p : posts.values()) {
            if (Integer.valueOf(userId).equals(p.get("creatorUserId")) && Integer.valueOf(gameId).equals(p.get("gameId"))) pts += 5;
        }
        return pts;
    }

    /**
     * Scans every team subscription; the subscribe paths here never make a second row for the same
     * user and team.
     */
    Map<String, Object> teamSubOf(int userId, int teamId) {
        for (Map<String, Object> s : teamSubs.values()) {
            if (s.get("userId").equals(userId) && s.get("teamId").equals(teamId)) return s;
        }
        return null;
    }

    Map<String, Object> gameSubOf(int userId, int gameId) {
        for (Map<String, Object> s : gameSubs.values()) {
            if (s.get("userId").equals(userId) && s.get("gameId").equals(gameId)) return s;
        }
        return null;
    }

    /**
     * Idempotent: returns the existing subscription, or makes one with no side and atTheGame 0.
     * Callers that need to know whether the user is a new fan must ask gameSubOf before calling
     * this.
     */
    Map<String, Object> subscribeGame(int userId, int gameId) {
        Map<String, Object> sub = gameSubOf(userId, gameId);
        if (sub == null) {
            int id = newId();
            sub = map("userGameSubscriptionId", id, "userId", userId, "gameId", gameId, "teamSelection", null,
                    "atTheGame", 0, "shareOnTW", "", "shareOnSMS", "", "subscribedDateTime", now());
            gameSubs.put(id, sub);
        }
        return sub;
    }

    /**
     * Keyed by the user id, so each game has one fan row per user; rootingFor is null for a fan
     * with no subscription.
     */
    Map<String, Object> fanRow(int userId, int gameId) {
        Map<String, Object> sub = gameSubOf(userId, gameId);
        return map("gameFanId", userId, "gameId", gameId, "userId", userId,
                "rootingFor", sub == null ? null : sub.get("teamSelection"), "gamePoints", gamePoints(userId, gameId));
    }

    /**
     * totalFans counts everyone fansOf finds, while only fans who picked home or away add to the
     * side totals. Example: fans with 15 points rooting home, 4 rooting away and 6 with no side
     * give 3 fans, 15 home and 4 away.
     */
    Map<String, Object> metricRow(int gameId) {
        int home = 0, away = 0, fans = 0;
        for (int uid : fansOf(gameId)) {
            Map<String, Object> sub = gameSubOf(uid, gameId);
            Object side = sub == null ? null : sub.get("teamSelection");
            int pts = gamePoints(uid, gameId);
            if ("home".equals(side)) home += pts;
            if ("away".equals(side)) away += pts;
            fans++;
        }
        return map("gameMetricId", gameId, "gameId", gameId, "totalFans", fans,
                "totalHomeGamePoints", home, "totalAwayGamePoints", away);
    }

    /**
     * A fan is anyone subscribed to the game, who entered a score, posted in it or cheered it; the
     * TreeSet yields them in ascending id order, which games.fans.search pages through.
     */
    Set<Integer> fansOf(int gameId) {
        Set<Integer> ids = new java.util.TreeSet<>();
        for (Map<String, Object> s : gameSubs.values()) if (s.get("gameId").equals(gameId)) ids.add((Integer) s.get("userId"));
        for (Map<String, Object> s : scores.values()) if (s.get("gameId").equals(gameId)) ids.add((Integer) s.get("userId"));
        for (Map<String, Object> p : posts.values()) if (Integer.valueOf(gameId).equals(p.get("gameId"))) ids.add((Integer) p.get("creatorUserId"));
        for (Map.Entry<Integer, Map<Integer, Integer>> e : cheersGiven.entrySet()) if (e.getValue().containsKey(gameId)) ids.add(e.getKey());
        return ids;
    }

    // ---- pushes and notifications ----

    List<Session> gameWatchers(Integer gameId) {
        // A null id matches no session, so a post with no game or no team reaches nobody on that
        // side.
        List<Session> to = new ArrayList<>();
        for (Session s : sessions) if (gameId != null && s.watchedGames.contains(gameId)) to.add(s);
        return to;
    }

    List<Session> teamWatchers(Integer teamId) {
        List<Session> to = new ArrayList<>();
        for (Session s : sessions) if (teamId != null && s.watchedTeams.contains(teamId)) to.add(s);
        return to;
    }

    /**
     * The params are built now, from the data as it stands when queued; nothing is queued when no
     * session is watching.
     */
    void push(Collection<Session> to, String method, Reply r) {
        if (to.isEmpty()) return;
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("method", method);
        msg.put("params", r.toMap());
        pushes.add(new Push(new ArrayList<>(to), msg));
    }

    /**
     * Recipients are the union of the post's game and team watchers, each session once; the reply
     * has no viewer and leaves out the game.
     */
    void pushPost(String method, int postId) {
        Map<String, Object> p = posts.get(postId);
        Set<Session> to = new HashSet<>(gameWatchers((Integer) p.get("gameId")));
        to.addAll(teamWatchers((Integer) p.get("teamId")));
        Reply r = new Reply(null);
        addPost(r, postId, false);
        push(to, method, r);
    }

    /**
     * Queues two pushes to the game's watchers: the fan row with its user, as an add or an update,
     * then the game's recalculated metrics.
     */
    void pushFan(int userId, int gameId, boolean added) {
        List<Session> to = gameWatchers(gameId);
        Reply fan = new Reply(null);
        fan.row("gameFanCollection", userId, fanRow(userId, gameId));
        addUser(fan, userId);
        push(to, added ? "events.gameFanAdd" : "events.gameFanUpdate", fan);
        Reply metric = new Reply(null);
        metric.row("gameMetricCollection", gameId, metricRow(gameId));
        push(to, "events.gameMetricUpdate", metric);
    }

    /**
     * Users aren't told about their own actions, nor about senders they muted; system notices,
     * with no sender, always go through.
     */
    void notifyUser(int userId, Integer fromUserId, String text, Integer postId, Integer gameId, Integer teamId) {
        if (fromUserId != null && fromUserId == userId) return;
        if (fromUserId != null && muted.getOrDefault(userId, Collections.emptySet()).contains(fromUserId)) return;
        int id = newId();
        List<Object> entities = new ArrayList<>();
        if (fromUserId != null) {
            String name = (String) users.get(fromUserId).get("displayName");
            // Marks the sender's name for the app to style, only when the text opens with it: a
            // 4-character name gives offset 0, length 4.
            if (text.startsWith(name)) entities.add(map("offset", 0, "length", name.length()));
        }
        // Exactly one icon field is set, by precedence: the sender, else the game, else the team.
        Map<String, Object> n = map("userNotificationId", id, "userId", userId, "text", text, "entities", entities,
                "isRead", false, "isHidden", false, "notificationDateTime", now(), "displayGamePostId", postId,
                "iconUserId", fromUserId, "iconGameId", fromUserId == null ? gameId : null,
                "iconTeamId", fromUserId == null && gameId == null ? teamId : null, "iconImageUrl", null);
        // where a tap on it leads (SSNotificationManager.routeJsonNotification)
        if (postId != null) {
            // Route precedence is post, game, team, then sender; a post with no game, that is a
            // team post, routes as teamGamePost, and a notice with none of these ids gets no
            // route.
            n.put("route", posts.containsKey(postId) && posts.get(postId).get("gameId") == null ? "teamGamePost" : "gamePost");
            n.put("routeGamePostId", postId);
        } else if (gameId != null) {
            n.put("route", "game");
            n.put("routeGameId", gameId);
        } else if (teamId != null) {
            n.put("route", "team");
            n.put("routeTeamId", teamId);
        } else if (fromUserId != null) {
            n.put("route", "user");
            n.put("routeUserId", fromUserId);
        }
        notifications.put(id, n);
    }

    /**
     * Reads users.get(userId) without a check, so callers pass ids already known to exist.
     */
    String displayName(int userId) {
        return (String) users.get(userId).get("displayName");
    }

    // ---- the methods ----

    /** Runs one call; its pushes are left in {@link #pushes}. */
    Map<String, Object> call(Session s, String method, Map p, Map<String, Upload> uploads) throws ApiError {
        // A call with no params behaves like one with an empty map, so every lookup below simply
        // finds nothing.
        if (p == null) p = new HashMap();
        // The viewer is the session's user, so that user's own row carries private fields; log-in
        // cases move it through sessionResult.
        Reply r = new Reply(s.userId);
        switch (method) {
            // reference data
            case "colors.list":
                for (Integer id : colors.keySet()) addColor(r, id);
                r.result.put("colorIds", new ArrayList<>(colors.keySet()));
                break;
            case "levelsOfPlay.list":
                // The whole organization and squad tables are sent along, whichever levels refer
                // to them.
                for (Map.Entry<Integer, Map<String, Object>> e : levels.entrySet()) r.row("levelOfPlayCollection", e.getKey(), e.getValue());
                for (Map.Entry<Integer, Map<String, Object>> e : organizations.entrySet()) r.row("organizationCollection", e.getKey(), e.getValue());
                for (Map.Entry<Integer, Map<String, Object>> e : squads.entrySet()) r.row("squadCollection", e.getKey(), e.getValue());
                r.result.put("levelOfPlayIds", new ArrayList<>(levels.keySet()));
                break;
            case "gameSegments.list":
                for (Map.Entry<Integer, Map<String, Object>> e : segments.entrySet()) r.row("gameSegmentCollection", e.getKey(), e.getValue());
                r.result.put("gameSegmentIds", new ArrayList<>(segments.keySet()));
                break;
            case "stoppageStatuses.search":
                // Sent as a plain list with a fixed version of 1, not as a collection.
                r.result.put("version", 1);
                r.result.put("list", new ArrayList<>(stoppages.values()));
                r.result.put("stoppageStatusIds", new ArrayList<>(stoppages.keySet()));
                break;
            case "teamTiers.search":
                for (Map.Entry<Integer, Map<String, Object>> e : teamTiers.entrySet()) r.row("teamTierCollection", e.getKey(), e.getValue());
                break;
            case "users.ranks.search":
                for (Map.Entry<Integer, Map<String, Object>> e : ranks.entrySet()) r.row("userRankCollection", e.getKey(), e.getValue());
                break;

            case "interests.search": {
                List<Integer> visible = new ArrayList<>();
                // Interests with a childInterestIds field are listed as visible; the others appear
                // only in list.
                for (Map<String, Object> i : interests.values()) if (i.get("childInterestIds") != null) visible.add((Integer) i.get("interestId"));
                r.result.put("list", new ArrayList<>(interests.values()));
                r.result.put("visibleInterestIds", visible);
                // A signed-out session gets an empty list here instead of an error.
                r.result.put("userInterestIds", s.userId == null ? new ArrayList<>()
                        : new ArrayList<>(userInterests.getOrDefault(s.userId, Collections.emptySet())));
                break;
            }
            case "users.interests.update": {
                int me = user(s);
                // Adds before removing, so an id in both lists ends up removed; unknown ids are
                // ignored when adding but removing needs no check.
                Set<Integer> mine = userInterests.computeIfAbsent(me, k -> new java.util.TreeSet<>());
                for (Integer id : intList(p, "interestIds")) if (interests.containsKey(id)) mine.add(id);
                mine.removeAll(intList(p, "removeInterestIds"));
                r.result.put("userInterestIds", new ArrayList<>(mine));
                break;
            }

            // session and account
            case "users.login":
                login(s, p, r);
                break;
            case "users.checkAccessToken": {
                Integer uid = tokens.get(str(p, "accessToken"));
                // userId is optional; when given, the token must belong to that user.
                if (uid == null || (intParam(p, "userId") != null && !uid.equals(intParam(p, "userId")))) {
                    throw new ApiError("Invalid access token");
                }
                // Stored with the user's secrets and never sent back.
                if (p.get("gcmRegId") != null) secrets.get(uid).put("gcmRegId", p.get("gcmRegId"));
                // Only a socket session is bound to the user; an HTTP request gets the answer but
                // binds nothing.
                if (s.conn != null) s.userId = uid;
                // Answers with the same token that was checked, not a new one.
                sessionResult(r, uid, str(p, "accessToken"));
                break;
            }
            case "users.update":
                updateUser(s, p, r, uploads);
                break;
            case "users.requestPasswordReset": {
                String email = str(p, "email");
                Integer uid = email == null ? null : userByLogin(email);
                // userByLogin also matches usernames, so the stored email must equal the one given
                // too; otherwise typing someone's username would pass.
                if (uid == null || !email.equalsIgnoreCase((String) secrets.get(uid).get("email"))) {
                    r.result.put("paramErrors", Collections.singletonList(paramError("email", "No account uses that email address.")));
                } else {
                    // Six digits with leading zeros: a draw of 4821 gives 004821. It goes only to
                    // standard output, and a new request replaces any earlier code.
                    String code = String.format("%06d", random.nextInt(1000000));
                    secrets.get(uid).put("passwordResetCode", code);
                    System.out.println("[stand-in server] password reset code for " + email + ": " + code);
                    r.result.put("userIds", Collections.singletonList(uid));
                }
                break;
            }
            case "users.verifications.send": {
                int uid = user(s);
                String phone = (String) secrets.get(uid).get("phone");
                if (phone == null || phone.isEmpty()) {
                    r.result.put("paramErrors", Collections.singletonList(paramError("phone", "Add a phone number first.")));
                } else {
                    // Four digits, zero-padded the same way; each send replaces the previous code.
                    String code = String.format("%04d", random.nextInt(10000));
                    secrets.get(uid).put("verificationCode", code);
                    System.out.println("[stand-in server] sms code for " + phone + ": " + code);
                    r.result.put("userIds", Collections.singletonList(uid));
                }
                break;
            }
            case "users.verifications.check": {
                int uid = user(s);
                Object code = secrets.get(uid).get("verificationCode");
                // Compared as text to the stored string; a success removes the code, so each code
                // works once.
                if (code == null || !code.equals(str(p, "code"))) {
                    r.result.put("paramErrors", Collections.singletonList(paramError("code", "That code is not right.")));
                } else {
                    secrets.get(uid).remove("verificationCode");
                    secrets.get(uid).put("phoneConfirmed", true);
                    r.result.put("phoneConfirmed", true);
                    r.result.put("userIds", Collections.singletonList(uid));
                    addUser(r, uid);
                }
                break;
            }
            case "users.get": {
                List<Integer> ids = intList(p, "userIds");
                for (Integer id : ids) {
                    addUser(r, id);
                    // Points sum gamePoints over every game, so this walks all games for each
                    // requested user.
                    if (users.containsKey(id) && truthy(p, "includeUserSupplements")) {
                        int points = 0;
                        for (Map<String, Object> g : games.values()) points += gamePoints(id, (Integer) g.get("gameId"));
                        r.row("userSupplementCollection", id, map("userSupplementId", id, "userId", id, "points", points));
                    }
                }
                r.result.put("userIds", ids);
                break;
            }
            case "users.search": {
                // A missing or empty name matches every user that has a username.
                String q = str(p, "name") == null ? "" : str(p, "name");
                List<Integer> ids = new ArrayList<>();
                for (Map<String, Object> u : users.values()) {
                    // Accounts with no username, such as anonymous device accounts, and suspended
                    // users never appear.
                    if (u.get("username") == null || Boolean.TRUE.equals(u.get("suspended"))) continue;
                    if (contains(u.get("username"), q) || contains(u.get("displayName"), q) || contains(u.get("fullName"), q)) {
                        ids.add((Integer) u.get("userId"));
                    }
                }
                // Paged before any rows are added, default 50 per page.
                ids = page(ids, p, 50);
                // sent even when empty: no match clears the results shown (FindGamesTeamsScreen)
                r.collections.computeIfAbsent("userCollection", k -> new LinkedHashMap<>());
                for (Integer id : ids) addUser(r, id);
                r.result.put("userIds", ids);
                break;
            }
            case "users.stats.search":
                for (Integer id : intList(p, "userIds")) {
                    if (!users.containsKey(id)) continue;
                    // Posts are split into pictures, videos and, for any other type, chats;
                    // postCheers sums the cheers received on all the user's posts, hidden ones
                    // included.
                    int subsN = 0, cheers = 0, postCheers = 0, pics = 0, vids = 0, chats = 0;
                    for (Map<String, Object> g : gameSubs.values()) if (g.get("userId").equals(id)) subsN++;
                    for (int c : cheersGiven.getOrDefault(id, Collections.emptyMap()).values()) cheers += c;
                    for (Map<String, Object> po : posts.values()) {
                        if (!id.equals(po.get("creatorUserId"))) continue;
                        postCheers += (Integer) po.get("cheers");
                        Object type = po.get("gamePostType");
                        if ("picture".equals(type)) pics++;
                        else if ("video".equals(type)) vids++;
                        else chats++;
                    }
                    r.row("userStatCollection", id, map("userStatId", id, "userId", id, "totals",
                            map("gameSubscriptions", subsN, "gameCheers", cheers, "gamePostCheers", postCheers,
                                    "gamePostPictures", pics, "gamePostVideos", vids, "gamePostChats", chats)));
                }
                break;
            case "users.activity.cards.search": {
                Integer uid = intParam(p, "userId");
                List<Integer> ids = new ArrayList<>();
                // Newest first and visible posts only; each card is keyed gamePost<id>, the same
                // scheme cards() uses.
                for (Map<String, Object> po : newestFirst(posts.values())) {
                    if (po.get("creatorUserId").equals(uid) && intParam(po, "hideLevel") == 0) ids.add((Integer) po.get("gamePostId"));
                }
                for (Integer id : page(ids, p, 100)) {
                    r.row("cardCollection", "gamePost" + id, map("cardType", "gamePost", "gamePostId", id));
                    addPost(r, id, true);
                }
                break;
            }
            case "users.suspend":
            case "users.unsuspend": {
                int me = user(s);
                if (!Boolean.TRUE.equals(users.get(me).get("isModerator"))) throw new ApiError("Only moderators can do that");
                Integer uid = intParam(p, "userId");
                if (uid == null || !users.containsKey(uid)) throw new ApiError("No such user");
                // Stores true or false by method. Suspending also drops every token of that user,
                // looping over a copy so the map can change; socket sessions already bound keep
                // their userId, and notSuspended stops them only where it is called.
                users.get(uid).put("suspended", "users.suspend".equals(method));
                if ("users.suspend".equals(method)) {
                    for (Map.Entry<String, Integer> t : new ArrayList<>(tokens.entrySet())) {
                        if (t.getValue().equals(uid)) tokens.remove(t.getKey());
                    }
                }
                addUser(r, uid);
                r.result.put("userIds", Collections.singletonList(uid));
                break;
            }

            // follow, mute, report, invites, purchases, events
            case "users.followers.add":
            case "users.followers.remove": {
                int me = user(s);
                for (Integer uid : intList(p, "userIds")) {
                    // Unknown users and the caller's own id are skipped without an error.
                    if (!users.containsKey(uid) || uid == me) continue;
                    Integer existing = null;
                    // Scans every follow row for an existing link from the caller to this user.
                    for (Map<String, Object> f : followers.values()) {
                        if (f.get("userId").equals(me) && f.get("followingUserId").equals(uid)) existing = (Integer) f.get("userFollowerId");
                    }
                    if ("users.followers.add".equals(method) && existing == null) {
                        int id = newId();
                        followers.put(id, map("userFollowerId", id, "userId", me, "followingUserId", uid, "followDateTime", now()));
                        // Only a new follow notifies; following again changes nothing.
                        notifyUser(uid, me, displayName(me) + " started following you.", null, null, null);
                    } else if ("users.followers.remove".equals(method) && existing != null) {
                        followers.remove(existing);
                    }
                }
                // Echoes the requested ids whether or not anything changed.
                r.result.put("userIds", intList(p, "userIds"));
                break;
            }
            case "users.followers.search": {
                List<Integer> whose = intList(p, "userIds");
                List<Integer> followed = intList(p, "followingUserIds");
                // sent even when empty: "follows no one" is an answer (ProfileCardHeader.updateFollowButton)
                r.collections.computeIfAbsent("userFollowerCollection", k -> new LinkedHashMap<>());
                for (Map<String, Object> f : followers.values()) {
                    // A row matches when its follower is in userIds or the followed user is in
                    // followingUserIds; giving both returns the union.
                    if (whose.contains(f.get("userId")) || followed.contains(f.get("followingUserId"))) {
                        r.row("userFollowerCollection", f.get("userFollowerId"), f);
                        addUser(r, (Integer) f.get("userId"));
                        addUser(r, (Integer) f.get("followingUserId"));
                    }
                }
                break;
            }
            case "users.muted.search": {
                int me = user(s);
                List<Integer> ids = new ArrayList<>(muted.getOrDefault(me, Collections.emptySet()));
                for (Integer id : ids) addUser(r, id);
                r.result.put("userIds", ids);
                break;
            }
            case "users.muted.add":
            case "users.muted.remove": {
                int me = user(s);
                Integer uid = intParam(p, "mutedUserId");
                // The target must exist either way; removing a user who isn't muted is not an
                // error, and the reply lists the whole muted set afterwards.
                if (uid == null || !users.containsKey(uid)) throw new ApiError("No such user");
                Set<Integer> set = muted.computeIfAbsent(me, k -> new HashSet<>());
                if ("users.muted.add".equals(method)) set.add(uid);
                else set.remove(uid);
                r.result.put("userIds", new ArrayList<>(set));
                break;
            }
            case "users.report":
            case "games.report":
            case "games.posts.report": {
                int me = user(s);
                // The method picks both the param name and the table the target must be in; the
                // report row stores the target under that same key.
                String key = "users.report".equals(method) ? "userId" : "games.report".equals(method) ? "gameId" : "gamePostId";
                Integer target = intParam(p, key);
                Map<Integer, Map<String, Object>> table = "userId".equals(key) ? users : "gameId".equals(key) ? games : posts;
                if (target == null || !table.containsKey(target)) throw new ApiError("Nothing to report");
                int id = newId();
                reports.put(id, map("reportId", id, "reporterUserId", me, key, target, "reason", p.get("reason"),
                        "note", p.get("note"), "reportDateTime", now()));
                r.result.put("reportIds", Collections.singletonList(id));
                break;
            }
            case "users.invites.add": {
                int me = user(s);
                int id = newId();
                // Kept as given; the emails and phone numbers aren't checked or contacted by
                // anything in this class.
                invites.put(id, map("inviteId", id, "userId", me, "message", p.get("message"), "fixedMessage", p.get("fixedMessage"),
                        "emails", p.get("emails"), "phoneNumbers", p.get("phoneNumbers"), "inviteDateTime", now()));
                Map<String, Object> follow = new HashMap<>();
                follow.put("userIds", intList(p, "followUserIds"));
                // Reuses users.followers.add through call() on the same session; its own reply is
                // dropped, while its follows and notifications stay.
                call(s, "users.followers.add", follow, null);
                r.result.put("inviteIds", Collections.singletonList(id));
                break;
            }
            case "users.purchases.add":
                // The log-in check comes first, so a signed-out caller gets Not logged in rather
                // than this error.
                user(s);
                // no store to check receipts against: nothing is ever bought here
                throw new ApiError("The purchase could not be verified");
            case "events.add": {
                int id = newId();
                // Stores every param except the access token; userId is null for a signed-out
                // session.
                Map<String, Object> e = new LinkedHashMap<>(p);
                e.remove("accessToken");
                e.put("eventId", id);
                e.put("userId", s.userId);
                e.put("eventDateTime", now());
                events.put(id, e);
                r.result.put("eventIds", Collections.singletonList(id));
                break;
            }

            // notifications
            case "users.notifications.search": {
                int me = user(s);
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> n : notifications.values()) {
                    if (n.get("userId").equals(me) && !Boolean.TRUE.equals(n.get("isHidden"))) list.add(n);
                }
                // Notifications are stored in creation order, so reversing puts the newest first
                // before paging, default 100.
                Collections.reverse(list);
                // sent even when empty: the list empties after "Clear All" (NotificationsAdapter.refresh)
                r.collections.computeIfAbsent("userNotificationCollection", k -> new LinkedHashMap<>());
                for (Map<String, Object> n : page(list, p, 100)) {
                    r.row("userNotificationCollection", n.get("userNotificationId"), n);
                    // Icon rows come along; a null id adds nothing.
                    addUser(r, (Integer) n.get("iconUserId"));
                    addGame(r, (Integer) n.get("iconGameId"));
                    addTeam(r, (Integer) n.get("iconTeamId"));
                }
                break;
            }
            case "users.notifications.info.get": {
                int me = user(s);
                int unread = 0;
                for (Map<String, Object> n : notifications.values()) {
                    if (n.get("userId").equals(me) && !Boolean.TRUE.equals(n.get("isRead")) && !Boolean.TRUE.equals(n.get("isHidden"))) unread++;
                }
                // Keyed by the user id, with a single total for all types that counts unread
                // notifications that aren't hidden.
                r.row("userNotificationInfoCollection", me, map("userNotificationInfoId", me, "userId", me,
                        "notificationUnreadTotals", Collections.singletonList(map("type", "all", "count", unread))));
                break;
            }
            case "users.notifications.update":
            case "users.notifications.updateAll":
            case "users.notifications.click": {
                int me = user(s);
                // click takes the singular key, which may hold one id as text; intList accepts
                // that. updateAll ignores the ids and touches every notification of the caller.
                List<Integer> ids = "users.notifications.click".equals(method) ? intList(p, "userNotificationId") : intList(p, "userNotificationIds");
                List<Integer> changed = new ArrayList<>();
                for (Map<String, Object> n : notifications.values()) {
                    if (!n.get("userId").equals(me)) continue;
                    if (!"users.notifications.updateAll".equals(method) && !ids.contains(n.get("userNotificationId"))) continue;
                    if ("users.notifications.click".equals(method)) {
                        n.put("isRead", true);
                        n.put("clickDateTime", now());
                    } else {
                        // Only flags present in params change; a missing key leaves the flag as it
                        // was.
                        if (p.containsKey("isRead")) n.put("isRead", truthy(p, "isRead"));
                        if (p.containsKey("isHidden")) n.put("isHidden", truthy(p, "isHidden"));
                    }
                    // Only the caller's own notifications change and are reported; ids of other
                    // users' notifications are ignored.
                    changed.add((Integer) n.get("userNotificationId"));
                }
                r.result.put("userNotificationIds", changed);
                break;
            }

            // teams
            case "teams.get": {
                List<Integer> ids = new ArrayList<>();
                for (Integer id : intList(p, "teamIds")) {
                    if (!teams.containsKey(id)) continue;
                    ids.add(id);
                    addTeam(r, id);
                }
                r.result.put("teamIds", ids);
                break;
            }
            case "teams.add":
                addTeam(s, p, r);
                break;
            case "recommended.teams.search":
                searchTeams(s, p, r);
                break;
            case "users.teams.subscribe":
            case "users.teams.unsubscribe": {
                int me = user(s);
                Integer teamId = intParam(p, "teamId");
                if (teamId == null || !teams.containsKey(teamId)) throw new ApiError("No such team");
                Map<String, Object> sub = teamSubOf(me, teamId);
                // Both directions are idempotent, and the reply always names the team and sends
                // its row.
                if ("users.teams.subscribe".equals(method) && sub == null) {
                    int id = newId();
                    sub = map("userTeamSubscriptionId", id, "userId", me, "teamId", teamId, "subscribedDateTime", now());
                    teamSubs.put(id, sub);
                } else if ("users.teams.unsubscribe".equals(method) && sub != null) {
                    teamSubs.remove(sub.get("userTeamSubscriptionId"));
                }
                r.result.put("teamIds", Collections.singletonList(teamId));
                addTeam(r, teamId);
                break;
            }
            case "users.teams.subscriptions.search": {
                Integer uid = intParam(p, "userId");
                // A missing userId or -1 means the caller, who must then be logged in; any other
                // id needs no log-in.
                if (uid == null || uid == -1) uid = user(s);
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> sub : teamSubs.values()) if (sub.get("userId").equals(uid)) list.add(sub);
                // Sorted by team name only when asked, otherwise left in subscription order.
                if ("name".equals(p.get("sortBy")) || "teamName".equals(p.get("sortBy"))) {
                    list.sort(Comparator.comparing(x -> String.valueOf(teams.get(x.get("teamId")).get("teamName"))));
                }
                List<Integer> ids = new ArrayList<>();
                for (Map<String, Object> sub : list) {
                    r.row("userTeamSubscriptionCollection", sub.get("userTeamSubscriptionId"), sub);
                    Integer teamId = (Integer) sub.get("teamId");
                    ids.add(teamId);
                    addTeam(r, teamId);
                    // The team's creator is sent as its general manager, keyed by the team id.
                    Integer gm = (Integer) teams.get(teamId).get("createdByUserId");
                    if (gm != null) {
                        r.row("generalManagerCollection", teamId, map("generalManagerId", teamId, "userId", gm, "teamId", teamId));
                        addUser(r, gm);
                    }
                }
                r.result.put("teamIds", ids);
                break;
            }
            case "teams.subscriptions.search": {
                List<Integer> teamIds = intList(p, "teamIds");
                List<Integer> ids = new ArrayList<>();
                for (Map<String, Object> sub : teamSubs.values()) {
                    // Distinct subscriber ids across the listed teams in subscription order, then
                    // paged, default 100.
                    if (teamIds.contains(sub.get("teamId")) && !ids.contains(sub.get("userId"))) ids.add((Integer) sub.get("userId"));
                }
                ids = page(ids, p, 100);
                for (Integer id : ids) addUser(r, id);
                r.result.put("userIds", ids);
                break;
            }
            case "teams.watch":
            case "teams.unwatch":
                // Watching needs no log-in; the reply lists every team the session watches
                // afterwards.
                for (Integer id : intList(p, "teamIds")) {
                    if ("teams.watch".equals(method)) s.watchedTeams.add(id);
                    else s.watchedTeams.remove(id);
                }
                r.result.put("teamIds", new ArrayList<>(s.watchedTeams));
                break;
            case "teams.gamePosts.search": {
                List<Integer> teamIds = intList(p, "teamIds");
                List<String> types = strList(p, "gamePostTypes");
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> po : posts.values()) {
                    // Only team posts, which have no game, and hidden ones are included.
                    if (!teamIds.contains(po.get("teamId")) || po.get("gameId") != null) continue;
                    if (!types.isEmpty() && !types.contains(po.get("gamePostType"))) continue;
                    list.add(po);
                }
                // Oldest first unless orderBy is DESC, the opposite default from
                // games.posts.search.
                list = "DESC".equals(p.get("orderBy")) ? newestFirst(list) : oldestFirst(list);
                List<Integer> ids = new ArrayList<>();
                for (Map<String, Object> po : page(list, p, 300)) {
                    ids.add((Integer) po.get("gamePostId"));
                    addPost(r, (Integer) po.get("gamePostId"), false);
                }
                r.result.put("gamePostIds", ids);
                break;
            }
            case "teams.gamePosts.add": {
                int me = user(s);
                // Checked before anything changes, so a suspended user leaves no trace.
                notSuspended(me);
                Integer teamId = intParam(p, "teamId");
                if (teamId == null || !teams.containsKey(teamId)) throw new ApiError("No such team");
                String text = str(p, "userText");
                if (text == null || text.trim().isEmpty()) throw new ApiError("Write something first");
                // Made as a chat post with no game; newPost queues the add push to the team's
                // watchers.
                int id = newPost(me, null, teamId, intParam(p, "parentGamePostId"), null, text, null, null, "chat", null);
                addPost(r, id, false);
                r.result.put("gamePostIds", Collections.singletonList(id));
                break;
            }

            // games
            case "games.get": {
                List<Integer> ids = new ArrayList<>();
                for (Integer id : intList(p, "gameIds")) {
                    if (!games.containsKey(id)) continue;
                    ids.add(id);
                    addGame(r, id);
                }
                r.result.put("gameIds", ids);
                break;
            }
            case "games.add":
                addGame(s, p, r);
                break;
            case "games.search": {
                List<Integer> teamIds = intList(p, "teamIds");
                List<String> sports = strList(p, "sportNames");
                String after = str(p, "afterDateTime"), before = str(p, "beforeDateTime");
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> g : games.values()) {
                    // Each empty filter lets every game through; a team filter matches either
                    // side.
                    if (!teamIds.isEmpty() && !teamIds.contains(g.get("homeTeamId")) && !teamIds.contains(g.get("awayTeamId"))) continue;
                    if (!sports.isEmpty() && !sports.contains(g.get("sportName"))) continue;
                    String start = (String) g.get("startDateTime");
                    // The bounds are compared as text, so they must use the same UTC yyyy-MM-dd
                    // HH:mm:ss form; both are inclusive.
                    if (after != null && start.compareTo(after) < 0) continue;
                    if (before != null && start.compareTo(before) > 0) continue;
                    list.add(g);
                }
                // Earliest start first, reversed for DESC, then paged, default 100.
                list.sort(Comparator.comparing(g -> (String) g.get("startDateTime")));
                if ("DESC".equals(p.get("orderBy"))) Collections.reverse(list);
                r.result.put("gameIds", gameIds(r, page(list, p, 100)));
                break;
            }
            case "recommended.games.search": {
                String q = str(p, "teamName") == null ? "" : str(p, "teamName");
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> g : games.values()) {
                    // An empty teamName matches every game; otherwise either team's name, mascot,
                    // city or acronym must contain it.
                    if (q.isEmpty() || teamMatches((Integer) g.get("homeTeamId"), q) || teamMatches((Integer) g.get("awayTeamId"), q)) list.add(g);
                }
                list.sort(Comparator.comparing(g -> (String) g.get("startDateTime")));
                // Latest start first.
                Collections.reverse(list);
                if (s.userId != null) {
                    final int me = s.userId;
                    // List.sort is stable, so this only moves games of subscribed teams ahead
                    // (false sorts before true) and keeps the latest-first order within each
                    // group; a signed-out session keeps plain date order.
                    list.sort(Comparator.comparing(g -> teamSubOf(me, (Integer) g.get("homeTeamId")) == null
                            && teamSubOf(me, (Integer) g.get("awayTeamId")) == null));
                }
                r.result.put("gameIds", gameIds(r, page(list, p, 50)));
                break;
            }
            case "users.recommended.cards.search":
                cards(s, p, r);
                break;
            case "users.games.subscriptions.search": {
                Integer uid = intParam(p, "userId");
                if (uid == null || uid == -1) uid = user(s);
                List<Integer> ids = new ArrayList<>();
                for (Map<String, Object> sub : gameSubs.values()) {
                    if (!sub.get("userId").equals(uid)) continue;
                    r.row("userGameSubscriptionCollection", sub.get("userGameSubscriptionId"), sub);
                    ids.add((Integer) sub.get("gameId"));
                    addGame(r, (Integer) sub.get("gameId"));
                }
                r.result.put("gameIds", ids);
                break;
            }
            case "users.games.unsubscribe": {
                int me = user(s);
                Map<String, Object> g = game(p);
                Map<String, Object> sub = gameSubOf(me, (Integer) g.get("gameId"));
                // Not subscribed is not an error; the user may still count as a fan through
                // scores, posts or cheers.
                if (sub != null) gameSubs.remove(sub.get("userGameSubscriptionId"));
                r.result.put("gameIds", Collections.singletonList(g.get("gameId")));
                break;
            }
            case "users.games.options.update": {
                int me = user(s);
                Map<String, Object> g = game(p);
                // Setting options subscribes the user first when needed.
                Map<String, Object> sub = subscribeGame(me, (Integer) g.get("gameId"));
                // Only the keys present change; sending teamSelection as null clears the side.
                if (p.containsKey("teamSelection")) sub.put("teamSelection", p.get("teamSelection"));
                if (p.containsKey("atTheGame")) sub.put("atTheGame", intParam(p, "atTheGame"));
                r.row("userGameSubscriptionCollection", sub.get("userGameSubscriptionId"), sub);
                // Always pushed as an update, even when subscribeGame just made this fan.
                pushFan(me, (Integer) g.get("gameId"), false);
                break;
            }
            case "users.games.getShareSettings": {
                int me = user(s);
                Map<String, Object> g = game(p);
                Map<String, Object> sub = gameSubOf(me, (Integer) g.get("gameId"));
                // Keyed by the game id; empty strings when the user has no subscription.
                r.row("userGameShareSettingCollection", g.get("gameId"), map("userGameShareSettingId", g.get("gameId"),
                        "userId", me, "gameId", g.get("gameId"),
                        "shareOnTW", sub == null ? "" : sub.get("shareOnTW"), "shareOnSMS", sub == null ? "" : sub.get("shareOnSMS")));
                break;
            }
            case "games.fans.search":
                for (Integer gid : intList(p, "gameIds")) {
                    if (!games.containsKey(gid)) continue;
                    List<Integer> fans = page(new ArrayList<>(fansOf(gid)), p, 1000);
                    for (Integer uid : fans) {
                        // The key gameId:userId keeps one row per user per game when several games
                        // are asked for; paging, default 1000, applies to each game's fans
                        // separately.
                        r.row("gameFanCollection", gid + ":" + uid, fanRow(uid, gid));
                        addUser(r, uid);
                    }
                }
                break;
            case "games.metrics.search":
                for (Integer gid : intList(p, "gameIds")) {
                    if (games.containsKey(gid)) r.row("gameMetricCollection", gid, metricRow(gid));
                }
                break;
            case "games.watch":
            case "games.streams.watch":
            case "games.unwatch":
                for (Integer id : intList(p, "gameIds")) {
                    // games.streams.watch is handled the same as games.watch.
                    if ("games.unwatch".equals(method)) s.watchedGames.remove(id);
                    else s.watchedGames.add(id);
                }
                r.result.put("gameIds", new ArrayList<>(s.watchedGames));
                break;

            // scoring
            case "games.scores.add":
                addScore(s, p, r);
                break;
            case "games.cheers.add": {
                int me = user(s);
                Map<String, Object> g = game(p);
                int gid = (Integer) g.get("gameId");
                Integer home = intParam(p, "homeTeamCheers"), away = intParam(p, "awayTeamCheers");
                // Missing counts are 0 and negative ones become 0, so the totals only ever go up.
                home = home == null ? 0 : Math.max(0, home);
                away = away == null ? 0 : Math.max(0, away);
                g.put("homeTeamCheers", (Integer) g.get("homeTeamCheers") + home);
                g.put("awayTeamCheers", (Integer) g.get("awayTeamCheers") + away);
                // merge adds to the user's running count for this game, which feeds gamePoints and
                // fansOf.
                cheersGiven.computeIfAbsent(me, k -> new HashMap<>()).merge(gid, home + away, Integer::sum);
                Reply ev = new Reply(null);
                // The pushed row carries only the two totals, not the whole game.
                ev.row("gameCollection", gid, map("gameId", gid, "homeTeamCheers", g.get("homeTeamCheers"), "awayTeamCheers", g.get("awayTeamCheers")));
                push(gameWatchers(gid), "events.updateGameCheers", ev);
                // Cheering can make a new fan, but it is pushed as an update.
                pushFan(me, gid, false);
                addGame(r, gid);
                r.result.put("gameIds", Collections.singletonList(gid));
                break;
            }

            // posts
            case "games.posts.search":
                searchPosts(p, r);
                break;
            case "games.posts.get": {
                List<Integer> ids = new ArrayList<>();
                for (Integer id : intList(p, "gamePostIds")) {
                    if (!posts.containsKey(id)) continue;
                    ids.add(id);
                    addPost(r, id, truthy(p, "includeGames"));
                    // Children come without their games, even when includeGames is set.
                    for (Integer child : intList(posts.get(id), "childrenGamePostIds")) addPost(r, child, false);
                }
                r.result.put("gamePostIds", ids);
                break;
            }
            case "games.posts.add":
                addGamePost(s, p, r, uploads);
                break;
            case "games.posts.cheers.add": {
                int me = user(s);
                Map<String, Object> po = post(p);
                Integer n = intParam(p, "cheers");
                // A missing count means one cheer; an explicit 0 changes nothing and sends no
                // notification, yet the update push still goes out.
                n = n == null ? 1 : Math.max(0, n);
                po.put("cheers", (Integer) po.get("cheers") + n);
                int pid = (Integer) po.get("gamePostId");
                // notifyUser drops this when users cheer their own post.
                if (n > 0) notifyUser((Integer) po.get("creatorUserId"), me, displayName(me) + " cheered your post.", pid, null, null);
                pushPost("events.gamePostUpdate", pid);
                addPost(r, pid, false);
                r.result.put("gamePostIds", Collections.singletonList(pid));
                break;
            }
            case "games.posts.delete": {
                int me = user(s);
                Map<String, Object> po = post(p);
                // Only the creator or a moderator may delete.
                if (!po.get("creatorUserId").equals(me) && !Boolean.TRUE.equals(users.get(me).get("isModerator"))) {
                    throw new ApiError("You can only delete your own posts");
                }
                // A soft delete: the row stays, and hideLevel 2 keeps it out of counts, cards and
                // filtered searches while replies still point to it.
                po.put("hideLevel", 2);
                int pid = (Integer) po.get("gamePostId");
                pushPost("events.gamePostUpdate", pid);
                addPost(r, pid, false);
                r.result.put("gamePostIds", Collections.singletonList(pid));
                break;
            }
            case "composites.search": {
                Map<String, Object> g = game(p);
                List<Integer> ids = new ArrayList<>();
                for (Map<String, Object> po : newestFirst(posts.values())) {
                    Object c = po.get("compositeId");
                    // Distinct composites of visible posts in the game, newest post first; a
                    // composite used by several posts appears once.
                    if (g.get("gameId").equals(po.get("gameId")) && c != null && intParam(po, "hideLevel") == 0 && !ids.contains(c)) {
                        ids.add((Integer) c);
                        r.row("compositeCollection", c, composites.get(c));
                    }
                }
                r.result.put("compositeIds", ids);
                break;
            }
            case "playlists.get": {
                List<Integer> ids = new ArrayList<>();
                for (Integer id : intList(p, "playlistIds")) {
                    Map<String, Object> pl = playlists.get(id);
                    if (pl == null) continue;
                    ids.add(id);
                    r.row("playlistCollection", id, pl);
                    // Each member brings its post with its game, and its override composite when
                    // that exists.
                    for (Object m : (List) pl.get("members")) {
                        addPost(r, (Integer) ((Map) m).get("gamePostId"), true);
                        Object c = ((Map) m).get("overrideCompositeId");
                        if (composites.containsKey(c)) r.row("compositeCollection", c, composites.get(c));
                    }
                }
                r.result.put("playlistIds", ids);
                break;
            }
            case "resources.tickets.create": {
                int me = user(s);
                // Between 1 and 10 tickets: count 25 gives 10, a missing count 1.
                int n = Math.min(10, count(p, 1));
                List<Integer> ids = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    int id = newId();
                    tickets.put(id, map("resourceTicketId", id, "userId", me, "file", null));
                    ids.add(id);
                }
                r.result.put("resourceTicketIds", ids);
                break;
            }
            case "resources.upload": {
                int me = user(s);
                Integer tid = intParam(p, "resourceTicketId");
                Map<String, Object> t = tid == null ? null : tickets.get(tid);
                // A ticket can only be used by the user who created it.
                if (t == null || !t.get("userId").equals(me)) throw new ApiError("No such resource ticket");
                Upload u = uploads == null ? null : uploads.get("resource");
                if (u == null) throw new ApiError("No file sent");
                // The name depends only on the ticket, so a second upload to the same ticket
                // replaces the file.
                String name = "resource-" + tid + extension(u.contentType);
                files.put(name, u);
                t.put("file", name);
                r.result.put("resourceTicketIds", Collections.singletonList(tid));
                r.result.put("url", baseUrl + "/uploads/" + name);
                break;
            }
            case "games.posts.sportfx.version2.add":
                addSportFxPost(s, p, r);
                break;
            default:
                throw new ApiError("Unknown method " + method);
        }
        return r.toMap();
    }

    /**
     * Clamps offset to the list and falls back to dflt for count: 10 items, offset 8, count 5 give
     * items 8 and 9; a negative offset starts at 0. Returns a copy, not a view.
     */
    static <T> List<T> page(List<T> list, Map p, int dflt) {
        Integer off = intParam(p, "offset");
        int from = off == null ? 0 : Math.max(0, Math.min(off, list.size()));
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + count(p, dflt))));
    }

    List<Map<String, Object>> newestFirst(Collection<Map<String, Object>> list) {
        List<Map<String, Object>> out = oldestFirst(list);
        Collections.reverse(out);
        return out;
    }

    /**
     * Sorts by the posted time string and, within the same second, by post id, so creation order
     * holds; newestFirst reverses both.
     */
    List<Map<String, Object>> oldestFirst(Collection<Map<String, Object>> list) {
        List<Map<String, Object>> out = new ArrayList<>(list);
        out.sort(Comparator.comparing((Map<String, Object> x) -> (String) x.get("postedDateTime"))
                .thenComparing(x -> (Integer) x.get("gamePostId")));
        return out;
    }

    List<Integer> gameIds(Reply r, List<Map<String, Object>> list) {
        List<Integer> ids = new ArrayList<>();
        for (Map<String, Object> g : list) {
            ids.add((Integer) g.get("gameId"));
            addGame(r, (Integer) g.get("gameId"));
        }
        return ids;
    }

    boolean teamMatches(Integer teamId, String q) {
        Map<String, Object> t = teams.get(teamId);
        return t != null && (contains(t.get("teamName"), q) || contains(t.get("mascot1"), q) || contains(t.get("city"), q)
                || contains(t.get("acronymTeamName"), q));
    }

    /**
     * Matches substrings of the content type: image/png gives .png, image/jpeg .jpg, video/mp4
     * .mp4, anything else no extension.
     */
    static String extension(String contentType) {
        if (contentType == null) return "";
        if (contentType.contains("png")) return ".png";
        if (contentType.contains("jpeg") || contentType.contains("jpg")) return ".jpg";
        if (contentType.contains("mp4")) return ".mp4";
        return "";
    }

    // ---- session ----

    Integer userByLogin(String login) {
        // Case-insensitive match on username or stored email, first match in user order; password
        // reset checks the email again because this also accepts a username.
        for (Map<String, Object> u : users.values()) {
            Integer id = (Integer) u.get("userId");
            if (login.equalsIgnoreCase(String.valueOf(u.get("username"))) || login.equalsIgnoreCase(String.valueOf(secrets.get(id).get("email")))) {
                return id;
            }
        }
        return null;
    }

    /**
     * A null username marks an account not yet named: users.search hides it and device log-in
     * reuses only such accounts. The empty secrets map must exist, as other code reads
     * secrets.get(id) without a null check.
     */
    int newUser(String username, String displayName) {
        int id = newId();
        users.put(id, map("userId", id, "username", username, "displayName", displayName == null ? "" : displayName,
                "fullName", "", "city", "", "imageUrl", "", "imageThumbnailUrl", "", "backgroundImageUrl", "",
                "suspended", false, "isModerator", false, "hasBoosterClubUntil", null, "createdDateTime", now()));
        secrets.put(id, new HashMap<>());
        return id;
    }

    void login(Session s, Map p, Reply r) throws ApiError {
        Integer uid;
        // The first credential present decides the mode: email or username with password, then
        // Twitter, then Facebook, then device id.
        if (p.get("emailOrUsername") != null) {
            uid = userByLogin(str(p, "emailOrUsername"));
            if (uid == null || !String.valueOf(p.get("password")).equals(secrets.get(uid).get("password"))) {
                throw new ApiError("The username or password is not right.");
            }
        } else if (p.get("twitterAuthData") != null) {
            Map<String, String> auth = new HashMap<>();
            // Reads key=value pairs joined by &: oauth_token=t&user_id=42&screen_name=ab gives
            // three entries; a part with no = or starting with = is skipped.
            for (String part : str(p, "twitterAuthData").split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) auth.put(part.substring(0, eq), part.substring(eq + 1));
            }
            String twitterId = auth.get("user_id"), screenName = auth.get("screen_name");
            if (twitterId == null || auth.get("oauth_token") == null) throw new ApiError("Twitter log-in data is incomplete");
            uid = null;
            // Looks for the account linked to this Twitter id; a new one is made only when none
            // is.
            for (Map.Entry<Integer, Map<String, Object>> e : secrets.entrySet()) {
                if (twitterId.equals(e.getValue().get("twitterUserId"))) uid = e.getKey();
            }
            if (uid == null) {
                // The screen name becomes the username only when no account uses it as username or
                // email; otherwise the new account stays unnamed but still shows the screen name.
                String name = screenName != null && userByLogin(screenName) == null ? screenName : null;
                uid = newUser(name, screenName);
                secrets.get(uid).put("twitterUserId", twitterId);
            }
        } else if (p.get("facebookAuthData") != null) {
            // the Facebook stand-in's tokens read "local.<Facebook user id>.<nonce>"
            String[] parts = str(p, "facebookAuthData").split("\\.");
            if (parts.length != 3 || !parts[0].equals("local") || parts[1].isEmpty()) throw new ApiError("Facebook log-in data is not valid");
            String facebookId = parts[1];
            uid = null;
            for (Map.Entry<Integer, Map<String, Object>> e : secrets.entrySet()) {
                if (facebookId.equals(e.getValue().get("facebookUserId"))) uid = e.getKey();
            }
            if (uid == null) {
                uid = newUser(null, "Facebook user");
                // The username needs the new id, so it is set after newUser.
                users.get(uid).put("username", "fb" + uid);
                secrets.get(uid).put("facebookUserId", facebookId);
            }
        } else if (p.containsKey("deviceId")) {
            // anonymous: one account per device id; a device with no id gets a new one each time
            uid = null;
            for (Map.Entry<Integer, Map<String, Object>> e : secrets.entrySet()) {
                // Reuses only an account with this device id that still has no username; once
                // named, the next device log-in makes a fresh anonymous account.
                if (p.get("deviceId") != null && p.get("deviceId").equals(e.getValue().get("deviceId")) && users.get(e.getKey()).get("username") == null) uid = e.getKey();
            }
            if (uid == null) {
                uid = newUser(null, "Fan");
                users.get(uid).put("displayName", "Fan " + uid);
                secrets.get(uid).put("deviceId", p.get("deviceId"));
            }
        } else {
            throw new ApiError("Give emailOrUsername and password");
        }
        // Suspended accounts are refused here, after the credential check and before any token is
        // made.
        notSuspended(uid);
        // Every log-in adds a new token; earlier tokens stay valid.
        String token = UUID.randomUUID().toString();
        tokens.put(token, uid);
        if (s.conn != null) s.userId = uid;
        sessionResult(r, uid, token);
    }

    void sessionResult(Reply r, int uid, String token) {
        // Making the logged-in user the viewer lets addUser include their email, phone and
        // permissions.
        r.viewer = uid;
        r.result.put("userIds", Collections.singletonList(uid));
        r.result.put("accessToken", token);
        r.result.put("phoneConfirmed", Boolean.TRUE.equals(secrets.get(uid).get("phoneConfirmed")));
        r.result.put("requiresVerificationLevelToPost", StandInServer.requiresVerificationLevelToPost());
        addUser(r, uid);
    }

    void updateUser(Session s, Map p, Reply r, Map<String, Upload> uploads) throws ApiError {
        int uid = user(s);
        Map<String, Object> u = users.get(uid);
        Map<String, Object> sec = secrets.get(uid);
        // All field errors are collected first; if any exist, nothing changes and only paramErrors
        // come back.
        List<Map<String, Object>> errors = new ArrayList<>();
        String username = str(p, "username"), password = str(p, "password"), email = str(p, "email");
        if (username != null) {
            Integer other = userByLogin(username);
            // 3 to 20 letters, digits or _; userByLogin also matches emails, so a username equal
            // to another account's email counts as taken.
            if (!username.matches("[A-Za-z0-9_]{3,20}")) errors.add(paramError("username", "Usernames are 3 to 20 letters, digits or _."));
            else if (other != null && other != uid) errors.add(paramError("username", "That username is taken."));
        }
        if (password != null && password.length() < 5) errors.add(paramError("password", "Passwords need at least 5 characters."));
        if (email != null) {
            Integer other = userByLogin(email);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add(paramError("email", "That email address is not valid."));
            else if (other != null && other != uid) errors.add(paramError("email", "That email address is already used."));
        }
        // An unnamed account must choose a username in the same call before it can set a password
        // or an email.
        if (u.get("username") == null && username == null && (password != null || email != null)) {
            errors.add(paramError("username", "Choose a username."));
        }
        if (!errors.isEmpty()) {
            r.result.put("paramErrors", errors);
            return;
        }
        if (username != null) {
            u.put("username", username);
            // An automatic Fan <id> display name gives way to the new username; any other display
            // name stays.
            if (String.valueOf(u.get("displayName")).startsWith("Fan ")) u.put("displayName", username);
        }
        if (password != null) sec.put("password", password);
        if (email != null) sec.put("email", email);
        // A changed phone number drops the confirmation; sending the same number keeps it.
        if (p.get("phone") != null && !p.get("phone").equals(sec.get("phone"))) {
            sec.put("phone", str(p, "phone"));
            sec.put("phoneConfirmed", false);
        }
        for (String k : new String[]{"displayName", "fullName", "city", "state", "slogan", "website"}) {
            if (p.get(k) != null) u.put(k, str(p, k));
        }
        // the name every screen shows follows the one the user set: the full name, else the username
        String fullName = str(p, "fullName");
        // This runs after the field loop, so fullName overrides a displayName sent with it; an
        // empty fullName falls back to the username when there is one.
        if (fullName != null && !fullName.isEmpty()) u.put("displayName", fullName);
        else if (fullName != null && u.get("username") != null) u.put("displayName", u.get("username"));
        if (uploads != null) {
            Upload profile = uploads.get("profilePicture"), background = uploads.get("backgroundPicture");
            // With is_both_pic the profile picture also becomes the background; a separate
            // background upload still wins, as it is stored afterwards.
            boolean both = "true".equals(p.get("is_both_pic"));
            if (profile != null) {
                // newId in the name makes each upload a new file and URL.
                String url = store("user-" + uid + "-profile-" + newId(), profile);
                u.put("imageUrl", url);
                u.put("imageThumbnailUrl", url);
                if (both) {
                    u.put("backgroundImageUrl", url);
                    u.put("backgroundImageThumbnailUrl", url);
                }
            }
            if (background != null) {
                String url = store("user-" + uid + "-background-" + newId(), background);
                u.put("backgroundImageUrl", url);
                u.put("backgroundImageThumbnailUrl", url);
            }
        }
        // A fresh token is issued even though the session stays the same; earlier tokens remain
        // valid.
        String token = UUID.randomUUID().toString();
        tokens.put(token, uid);
        sessionResult(r, uid, token);
    }

    String store(String name, Upload u) {
        name = name + extension(u.contentType);
        files.put(name, u);
        return baseUrl + "/uploads/" + name;
    }

    // ---- teams ----

    void addTeam(Session s, Map p, Reply r) throws ApiError {
        int me = user(s);
        // Picking an existing team returns it at once, creating nothing and subscribing no one.
        Integer picked = intParam(p, "userPickedTeamId");
        if (picked != null && teams.containsKey(picked)) {
            addTeam(r, picked);
            r.result.put("teamIds", Collections.singletonList(picked));
            return;
        }
        String name = str(p, "teamName");
        if (name == null || name.trim().isEmpty()) throw new ApiError("The team needs a name.");
        name = name.trim();
        List<Map<String, Object>> errors = new ArrayList<>();
        Integer lop = intParam(p, "levelOfPlayId");
        if (lop == null || !levels.containsKey(lop)) errors.add(paramError("levelOfPlayId", "Choose a level of play."));
        Integer org = intParam(p, "organizationId");
        // The organization must be one the chosen level lists; this is only checked once the level
        // itself is valid.
        if (lop != null && levels.containsKey(lop) && (org == null || !intList(levels.get(lop), "organizationIds").contains(org))) {
            errors.add(paramError("organizationId", "Choose an organization for this level of play."));
        }
        for (String k : new String[]{"color1Id", "color2Id", "color3Id"}) {
            Integer c = intParam(p, k);
            // 0: no colour chosen (the app sends all three as 0 without a primary colour)
            if (c != null && c != 0 && !colors.containsKey(c)) errors.add(paramError(k, "Unknown color."));
        }
        if (!errors.isEmpty()) {
            r.result.put("paramErrors", errors);
            return;
        }
        String city = str(p, "city") == null ? "" : str(p, "city").trim();
        List<Integer> ignore = intList(p, "duplicateTeamIdsToIgnore");
        List<Object> dups = new ArrayList<>();
        for (Map<String, Object> t : teams.values()) {
            // A team is a possible duplicate when either name contains the other, ignoring case,
            // so Eagles and Central Eagles match both ways; a given city must also match, ignoring
            // case. Ids in duplicateTeamIdsToIgnore are passed over.
            if (ignore.contains(t.get("teamId")) || !contains(t.get("teamName"), name) && !contains(name, String.valueOf(t.get("teamName")))) continue;
            if (!city.isEmpty() && !city.equalsIgnoreCase(String.valueOf(t.get("city")))) continue;
            addTeam(r, (Integer) t.get("teamId"));
            dups.add(r.collections.get("teamCollection").get(t.get("teamId")));
        }
        // Any duplicate stops the creation; the app has to call again with those ids to ignore
        // before the team is made.
        if (!dups.isEmpty()) {
            r.result.put("status", "possibleDuplicatesFound");
            r.result.put("possibleDuplicates", dups);
            return;
        }
        int id = newId();
        // Squads come from the chosen organization, and the first becomes the default squad.
        List<Integer> squadIds = intList(organizations.get(org), "squadIds");
        // state falls back to province, then to an empty string.
        Map<String, Object> t = map("teamId", id, "teamName", name, "minTeamName", name, "acronymTeamName", acronym(name),
                "mascot1", str(p, "mascot1") == null ? "" : str(p, "mascot1"), "mascot2", "", "city", city,
                "state", str(p, "state") != null ? str(p, "state") : str(p, "province") == null ? "" : str(p, "province"),
                "country", str(p, "country") == null ? "" : str(p, "country"), "varsityLetter", name.substring(0, 1).toUpperCase(),
                "color1Id", intParam(p, "color1Id"), "color2Id", intParam(p, "color2Id"), "color3Id", intParam(p, "color3Id"),
                "levelOfPlayId", lop, "organizationId", org, "squadIds", squadIds,
                "defaultSquadId", squadIds.isEmpty() ? null : squadIds.get(0), "teamTierId", levels.get(lop).get("teamTierId"),
                "sportNames", new ArrayList<>(), "mascotTeamPictureIds", new ArrayList<>(), "backgroundTeamPictureIds", new ArrayList<>(),
                "createdByUserId", me, "createdDateTime", now());
        teams.put(id, t);
        int subId = newId();
        // The creator is subscribed to the new team straight away.
        teamSubs.put(subId, map("userTeamSubscriptionId", subId, "userId", me, "teamId", id, "subscribedDateTime", now()));
        addTeam(r, id);
        r.result.put("teamIds", Collections.singletonList(id));
    }

    /**
     * First letter of each word, at most 4: North Valley High School Eagles gives NVHS.
     */
    static String acronym(String name) {
        StringBuilder b = new StringBuilder();
        for (String w : name.split("\\s+")) if (!w.isEmpty()) b.append(Character.toUpperCase(w.charAt(0)));
        return b.length() > 4 ? b.substring(0, 4) : b.toString();
    }

    /**
     * Breadth-first over childTeamTierIds; out.add fails for a tier already seen, so cycles end.
     * The starting id is included even when it isn't a known tier.
     */
    Set<Integer> tierAndChildren(int tierId) {
        Set<Integer> out = new HashSet<>();
        List<Integer> todo = new ArrayList<>(Collections.singletonList(tierId));
        while (!todo.isEmpty()) {
            Integer t = todo.remove(0);
            if (!out.add(t) || !teamTiers.containsKey(t)) continue;
            todo.addAll(intList(teamTiers.get(t), "childTeamTierIds"));
        }
        return out;
    }

    void searchTeams(Session s, Map p, Reply r) {
        // searchTeam ("home" / "away") tells the side being chosen, not a name
        String q = str(p, "teamName") != null ? str(p, "teamName") : "";
        Integer tier = intParam(p, "teamTierId");
        // A tier filter also takes every tier below it.
        Set<Integer> tiers = tier == null ? null : tierAndChildren(tier);
        String sport = str(p, "sportName");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> t : teams.values()) {
            if (!q.isEmpty() && !teamMatches((Integer) t.get("teamId"), q)) continue;
            if (tiers != null && !tiers.contains(t.get("teamTierId"))) continue;
            List<String> sports = strList(t, "sportNames");
            // Teams with no sportNames yet pass any sport filter.
            if (sport != null && !sports.isEmpty() && !sports.contains(sport)) continue;
            list.add(t);
        }
        final Map<Object, Integer> fans = new HashMap<>();
        // Subscriber count per team; the most followed come first, then by name.
        for (Map<String, Object> sub : teamSubs.values()) fans.merge(sub.get("teamId"), 1, Integer::sum);
        list.sort(Comparator.comparing((Map<String, Object> t) -> -fans.getOrDefault(t.get("teamId"), 0))
                .thenComparing(t -> String.valueOf(t.get("teamName"))));
        List<Integer> ids = new ArrayList<>();
        // sent even when empty: no match clears the results shown (FindGamesTeamsScreen)
        r.collections.computeIfAbsent("teamCollection", k -> new LinkedHashMap<>());
        for (Map<String, Object> t : page(list, p, 50)) {
            ids.add((Integer) t.get("teamId"));
            addTeam(r, (Integer) t.get("teamId"));
        }
        r.result.put("teamIds", ids);
    }

    // ---- games ----

    void addGame(Session s, Map p, Reply r) throws ApiError {
        int me = user(s);
        Integer picked = intParam(p, "userPickedGameId");
        // Picking an existing game subscribes the caller to it and returns it, with no other
        // checks.
        if (picked != null && games.containsKey(picked)) {
            subscribeGame(me, picked);
            addGame(r, picked);
            r.result.put("gameId", picked);
            r.result.put("gameIds", Collections.singletonList(picked));
            return;
        }
        String sport = str(p, "sportName");
        Integer home = intParam(p, "homeTeamId"), away = intParam(p, "awayTeamId");
        if (sport == null || sport.isEmpty()) throw new ApiError("Choose a sport.");
        if (home == null || !teams.containsKey(home) || away == null || !teams.containsKey(away)) throw new ApiError("Choose both teams.");
        if (home.equals(away)) throw new ApiError("A team can't play itself.");
        String segType = str(p, "gameSegmentType");
        List<Map<String, Object>> errors = new ArrayList<>();
        if (segType == null || segType.isEmpty()) errors.add(paramError("gameSegmentType", "Choose how the game is divided."));
        String start = now();
        // The local time is read in localGameTimezone, or UTC when missing, and stored as a UTC
        // string; TimeZone.getTimeZone gives GMT for an id it doesn't know. Without a start time
        // the game starts now.
        if (p.get("localStartDateTime") != null) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String tz = str(p, "localGameTimezone");
                f.setTimeZone(TimeZone.getTimeZone(tz == null ? "UTC" : tz));
                start = dateTime(f.parse(str(p, "localStartDateTime")));
            } catch (java.text.ParseException e) {
                errors.add(paramError("localStartDateTime", "The start time is not valid."));
            }
        }
        if (!errors.isEmpty()) {
            r.result.put("paramErrors", errors);
            return;
        }
        // Seconds: 24 hours for a large window, 3 hours otherwise.
        long window = "large".equals(p.get("duplicateCheckWindow")) ? 24 * 3600 : 3 * 3600;
        List<Integer> ignore = intList(p, "duplicateGameIdsToIgnore");
        List<Object> dups = new ArrayList<>();
        for (Map<String, Object> g : games.values()) {
            // Same two teams in either order and the same sport; a start 90 minutes from an
            // existing game's is 5400 seconds apart, inside the default 10800.
            Set<Object> pair = new HashSet<>(java.util.Arrays.asList(g.get("homeTeamId"), g.get("awayTeamId")));
            if (ignore.contains(g.get("gameId")) || !pair.contains(home) || !pair.contains(away) || !sport.equals(g.get("sportName"))) continue;
            if (Math.abs(seconds((String) g.get("startDateTime")) - seconds(start)) > window) continue;
            addGame(r, (Integer) g.get("gameId"));
            dups.add(r.collections.get("gameCollection").get(g.get("gameId")));
        }
        if (!dups.isEmpty()) {
            r.result.put("status", "possibleDuplicatesFound");
            r.result.put("possibleDuplicates", dups);
            return;
        }
        int id = newId();
        Integer homeSquad = intParam(p, "homeSquadId"), awaySquad = intParam(p, "awaySquadId");
        // Squads default to each team's defaultSquadId; cheers start at 0, and lastScore is absent
        // until a score arrives.
        games.put(id, map("gameId", id, "sportName", sport, "gameSegmentType", segType, "startDateTime", start,
                "homeTeamId", home, "awayTeamId", away,
                "homeSquadId", homeSquad != null ? homeSquad : teams.get(home).get("defaultSquadId"),
                "awaySquadId", awaySquad != null ? awaySquad : teams.get(away).get("defaultSquadId"),
                "url", baseUrl + "/games/" + id, "minUrl", baseUrl + "/g/" + id,
                "homeTeamCheers", 0, "awayTeamCheers", 0, "createdByUserId", me));
        // Adds the sport to both teams' sportNames when new, which searchTeams later filters on.
        for (Integer t : new Integer[]{home, away}) {
            List<Object> sports = (List<Object>) teams.get(t).get("sportNames");
            if (!sports.contains(sport)) sports.add(sport);
        }
        // The creator becomes a fan through a subscription.
        subscribeGame(me, id);
        addGame(r, id);
        r.result.put("gameId", id);
        r.result.put("gameIds", Collections.singletonList(id));
    }

    /**
     * An unreadable time counts as 0 seconds, far outside any duplicate window of a real date.
     */
    static long seconds(String dateTime) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(dateTime).getTime() / 1000;
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    void addScore(Session s, Map p, Reply r) throws ApiError {
        int me = user(s);
        notSuspended(me);
        Map<String, Object> g = game(p);
        int gid = (Integer) g.get("gameId");
        Map last = (Map) g.get("lastScore");
        Integer home = intParam(p, "homeTeamScore"), away = intParam(p, "awayTeamScore"), seg = intParam(p, "gameSegmentId");
        // Missing fields repeat the last score, so a call with only a new segment keeps the
        // points; with no last score, points default to 0 and the segment to none.
        if (home == null) home = last == null ? 0 : (Integer) last.get("homeTeamScore");
        if (away == null) away = last == null ? 0 : (Integer) last.get("awayTeamScore");
        if (seg == null) seg = last == null ? null : (Integer) last.get("gameSegmentId");
        if (home < 0 || away < 0 || home > 999 || away > 999) throw new ApiError("Scores run from 0 to 999.");
        if (seg == null || !segments.containsKey(seg)) throw new ApiError("Choose a game segment.");
        Integer stoppage = intParam(p, "stoppageStatusId");
        // Stoppage 0 or missing means none, stored as null; otherwise the stoppage is tied to this
        // score's segment.
        if (stoppage != null && stoppage != 0 && !stoppages.containsKey(stoppage)) throw new ApiError("Unknown stoppage status.");
        int id = newId();
        Map<String, Object> score = map("gameScoreId", id, "gameId", gid, "userId", me, "homeTeamScore", home,
                "awayTeamScore", away, "gameSegmentId", seg, "updateDateTime", now(),
                "stoppageStatusId", stoppage == null || stoppage == 0 ? null : stoppage,
                "stoppageGameSegmentId", stoppage == null || stoppage == 0 ? null : seg,
                "stoppageUntilDateTime", p.get("stoppageUntilDateTime"), "stoppageMessage", p.get("stoppageMessage"));
        scores.put(id, score);
        // lastScore is a copy without gameId, so the stored score row and the game's summary don't
        // share a map.
        Map<String, Object> newLast = new LinkedHashMap<>(score);
        newLast.remove("gameId");
        g.put("lastScore", newLast);
        // Asked before subscribeGame makes the subscription, so the fan push can say add or
        // update.
        boolean newFan = gameSubOf(me, gid) == null;
        subscribeGame(me, gid);
        for (Map<String, Object> sub : gameSubs.values()) {
            // Only a FINAL entry notifies, every subscriber but the scorer, with the away team
            // named first.
            if (sub.get("gameId").equals(gid) && !sub.get("userId").equals(me) && seg == FINAL) {
                notifyUser((Integer) sub.get("userId"), null, "Final: " + teams.get(g.get("awayTeamId")).get("minTeamName") + " " + away
                        + ", " + teams.get(g.get("homeTeamId")).get("minTeamName") + " " + home, null, gid, null);
            }
        }
        // Queued in order: the score with the full game, the new box scores, then the fan row and
        // metrics.
        Reply ev = new Reply(null);
        addGame(ev, gid);
        ev.row("gameScoreCollection", id, score);
        push(gameWatchers(gid), "events.gameScoreAdd", ev);
        Reply box = new Reply(null);
        box.row("gameCollection", gid, map("gameId", gid, "boxScores", boxScores(gid)));
        push(gameWatchers(gid), "events.gameBoxScoreUpdate", box);
        pushFan(me, gid, newFan);
        addGame(r, gid);
        r.row("gameScoreCollection", id, score);
        r.result.put("gameScoreIds", Collections.singletonList(id));
        r.result.put("gameIds", Collections.singletonList(gid));
    }

    void cards(Session s, Map p, Reply r) {
        // An empty cardTypes means games, posts and playlists together.
        List<String> types = strList(p, "cardTypes");
        if (types.isEmpty()) types = java.util.Arrays.asList("game", "gamePost", "playlist");
        // Each entry is {mine, time, card row, type, id}, sorted and then trimmed below.
        List<Object[]> cards = new ArrayList<>();
        Integer me = s.userId;
        for (Map<String, Object> g : games.values()) {
            if (!types.contains("game")) break;
            int gid = (Integer) g.get("gameId");
            // A game is mine when the viewer is subscribed to it or to either team.
            boolean mine = me != null && (gameSubOf(me, gid) != null || teamSubOf(me, (Integer) g.get("homeTeamId")) != null
                    || teamSubOf(me, (Integer) g.get("awayTeamId")) != null);
            Map last = (Map) g.get("lastScore");
            // Games sort by their latest score time, or by their start time before any score.
            String when = last != null ? (String) last.get("updateDateTime") : (String) g.get("startDateTime");
            cards.add(new Object[]{mine, when, map("cardType", "game", "gameId", gid), "game", gid});
        }
        for (Map<String, Object> po : posts.values()) {
            // Only top-level, visible posts of a game; replies and team posts never become cards.
            if (!types.contains("gamePost") || po.get("gameId") == null || po.get("parentGamePostId") != null || intParam(po, "hideLevel") != 0) continue;
            // Posts by users the viewer muted are skipped.
            if (me != null && muted.getOrDefault(me, Collections.emptySet()).contains(po.get("creatorUserId"))) continue;
            boolean mine = me != null && gameSubOf(me, (Integer) po.get("gameId")) != null;
            cards.add(new Object[]{mine, po.get("postedDateTime"), map("cardType", "gamePost", "gamePostId", po.get("gamePostId")), "gamePost", po.get("gamePostId")});
        }
        for (Map<String, Object> pl : playlists.values()) {
            if (!types.contains("playlist")) break;
            // Playlists never count as mine.
            cards.add(new Object[]{false, pl.get("updateDateTime"), map("cardType", "playlist", "playlistId", pl.get("playlistId")), "playlist", pl.get("playlistId")});
        }
        // The viewer's own items first, then the newest time first, comparing time strings.
        cards.sort(Comparator.comparing((Object[] c) -> !(Boolean) c[0]).thenComparing(c -> (String) c[1], Comparator.reverseOrder()));
        // No offset here: count, default 100, takes the top of the sorted list.
        int n = count(p, 100);
        for (Object[] c : cards.subList(0, Math.min(n, cards.size()))) {
            // Keys join type and id, as gamePost10005, so ids from different tables can't collide.
            r.row("cardCollection", c[3] + "" + c[4], (Map<String, Object>) c[2]);
            if ("game".equals(c[3])) addGame(r, (Integer) c[4]);
            else if ("gamePost".equals(c[3])) addPost(r, (Integer) c[4], true);
            else {
                r.row("playlistCollection", c[4], playlists.get(c[4]));
                for (Object m : (List) playlists.get(c[4]).get("members")) addPost(r, (Integer) ((Map) m).get("gamePostId"), true);
            }
        }
    }

    // ---- posts ----

    void searchPosts(Map p, Reply r) {
        Integer gameId = intParam(p, "gameId"), teamId = intParam(p, "teamId");
        List<Integer> creators = intList(p, "creatorUserIds");
        List<String> types = strList(p, "gamePostTypes");
        // gamePostTypes may also arrive as an array instead of a List, which strList would miss.
        if (types.isEmpty() && p.get("gamePostTypes") instanceof Object[]) {
            for (Object o : (Object[]) p.get("gamePostTypes")) types.add(String.valueOf(o));
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> po : posts.values()) {
            if (gameId != null && !gameId.equals(po.get("gameId"))) continue;
            // A team filter accepts the team's own posts and every post in a game the team plays.
            if (teamId != null && !teamId.equals(po.get("teamId")) && !gameOfTeam(po.get("gameId"), teamId)) continue;
            if (!creators.isEmpty() && !creators.contains(po.get("creatorUserId"))) continue;
            if (!types.isEmpty() && !types.contains(po.get("gamePostType"))) continue;
            if (truthy(p, "onlyComposites") && po.get("compositeId") == null) continue;
            // Hidden posts are left out when skipHidden is set or when filtering by creators or
            // team; a search by game alone includes them.
            if ((truthy(p, "skipHidden") || !creators.isEmpty() || teamId != null) && intParam(po, "hideLevel") != 0) continue;
            // With no game, team or creator filter, team posts, which have no game, are left out.
            if (po.get("gameId") == null && gameId == null && teamId == null && creators.isEmpty()) continue;
            list.add(po);
        }
        // Newest first unless orderBy is ASC, then paged, default 100.
        list = "ASC".equals(p.get("orderBy")) ? oldestFirst(list) : newestFirst(list);
        List<Integer> ids = new ArrayList<>();
        for (Map<String, Object> po : page(list, p, 100)) {
            ids.add((Integer) po.get("gamePostId"));
            addPost(r, (Integer) po.get("gamePostId"), truthy(p, "includeGames"));
        }
        r.result.put("gamePostIds", ids);
    }

    boolean gameOfTeam(Object gameId, int teamId) {
        Map<String, Object> g = games.get(gameId);
        return g != null && (g.get("homeTeamId").equals(teamId) || g.get("awayTeamId").equals(teamId));
    }

    /**
     * Shared by every path that makes a post: it checks the parent, stores the row, links it under
     * its parent, notifies the parent's author and queues the pushes. New posts start visible,
     * uncheered and with side none.
     */
    int newPost(int creator, Integer gameId, Integer teamId, Integer parentId, Integer rootId, String text,
                String scoreText, Object hashTags, String type, Integer compositeId) throws ApiError {
        Map<String, Object> parent = null;
        if (parentId != null) {
            parent = posts.get(parentId);
            if (parent == null) throw new ApiError("No such post to reply to");
            // A root given by the caller is used only if that post exists; otherwise it comes from
            // the parent's root or the parent itself: a reply to 10005, whose root is 10001, gets
            // root 10001.
            if (rootId == null || !posts.containsKey(rootId)) {
                rootId = parent.get("rootGamePostId") != null ? (Integer) parent.get("rootGamePostId") : parentId;
            }
        }
        int id = newId();
        // Top-level posts get a null root even when a rootId was passed.
        Map<String, Object> po = map("gamePostId", id, "gameId", gameId, "teamId", teamId, "creatorUserId", creator,
                "userText", text == null ? "" : text, "userTextEntities", urlEntities(text == null ? "" : text), "scoreText", scoreText == null ? "" : scoreText,
                "hashTags", hashTags == null ? new ArrayList<>() : hashTags, "teamSelection", "none", "postedDateTime", now(),
                "url", baseUrl + "/posts/" + id, "cheers", 0, "hideLevel", 0, "processingStatus", "complete",
                "parentGamePostId", parentId, "rootGamePostId", parentId == null ? null : rootId,
                "childrenGamePostIds", new ArrayList<Integer>(), "compositeId", compositeId, "gamePostType", type);
        posts.put(id, po);
        if (parent != null) {
            ((List<Integer>) parent.get("childrenGamePostIds")).add(id);
            // The parent's author is told unless they replied to themselves or muted the replier;
            // the parent's update push is queued before the new post's add push.
            notifyUser((Integer) parent.get("creatorUserId"), creator, displayName(creator) + " replied to your post.", id, null, null);
            pushPost("events.gamePostUpdate", parentId);
        }
        pushPost("events.gamePostAdd", id);
        return id;
    }

    static final java.util.regex.Pattern URL = java.util.regex.Pattern.compile("(?i)\\b(https?://|www\\.)\\S+");

    /** The URLs in a post's text, as the app's linkifier reads them (InternalBrowserLinkifier): offsets into the text. */
    static List<Object> urlEntities(String text) {
        List<Object> entities = new ArrayList<>();
        java.util.regex.Matcher m = URL.matcher(text);
        while (m.find()) {
            String url = m.group().replaceAll("[.,;:!?)'\"]+$", ""); // the sentence's punctuation isn't the link's
            entities.add(map("entityType", "url", "offset", m.start(), "length", url.length(),
                    "url", url.toLowerCase().startsWith("www.") ? "http://" + url : url));
        }
        return entities;
    }

    /**
     * none, null or any other value gives no team.
     */
    Integer teamOfSelection(Map<String, Object> g, Object selection) {
        if ("home".equals(selection)) return (Integer) g.get("homeTeamId");
        if ("away".equals(selection)) return (Integer) g.get("awayTeamId");
        return null;
    }

    void addGamePost(Session s, Map p, Reply r, Map<String, Upload> uploads) throws ApiError {
        int me = user(s);
        notSuspended(me);
        Map<String, Object> g = game(p);
        int gid = (Integer) g.get("gameId");
        String text = str(p, "userText");
        // The picture may come as backgroundPicture or profilePicture; a new picture makes a new
        // composite, and only without one is sourceCompositeId reused, if it exists.
        Upload picture = uploads == null ? null : uploads.get("backgroundPicture");
        if (picture == null && uploads != null) picture = uploads.get("profilePicture");
        Integer source = intParam(p, "sourceCompositeId");
        Integer compositeId = null;
        if (picture != null) {
            compositeId = newId();
            String url = store("composite-" + compositeId, picture);
            Upload overlay = uploads.get("overlayPicture");
            Map<String, Object> c = map("compositeId", compositeId, "gameId", gid, "creatorUserId", me,
                    "compositePictureUrl", url, "compositePictureThumbnailUrl", url,
                    "backgroundPictureUrl", url, "backgroundPictureThumbnailUrl", url,
                    "overlayPictureUrl", overlay == null ? null : store("overlay-" + compositeId, overlay),
                    "overlayId", intParam(p, "overlayId"), "overlaySettings", p.get("overlaySettings"));
            composites.put(compositeId, c);
        } else if (source != null && composites.containsKey(source)) {
            compositeId = source;
        }
        // A post needs text, a composite or a scoreText.
        if ((text == null || text.trim().isEmpty()) && compositeId == null && str(p, "scoreText") == null) {
            throw new ApiError("Write something or add a picture first");
        }
        Object selection = p.get("teamSelection");
        // The type is picture whenever a composite is attached, otherwise chat; teamId comes from
        // the side the poster picked.
        int id = newPost(me, gid, teamOfSelection(g, selection), intParam(p, "parentGamePostId"), intParam(p, "rootGamePostId"),
                text, str(p, "scoreText"), p.get("hashTags"), compositeId == null ? "chat" : "picture", compositeId);
        // The post keeps the raw selection, while newPost set teamId from it.
        posts.get(id).put("teamSelection", selection == null ? "none" : selection);
        boolean newFan = gameSubOf(me, gid) == null;
        Map<String, Object> sub = subscribeGame(me, gid);
        // atTheGame changes only when sent.
        if (p.get("atTheGame") != null) sub.put("atTheGame", intParam(p, "atTheGame"));
        pushFan(me, gid, newFan);
        addPost(r, id, true);
        r.result.put("gamePostIds", Collections.singletonList(id));
    }

    void addSportFxPost(Session s, Map p, Reply r) throws ApiError {
        int me = user(s);
        notSuspended(me);
        Map<String, Object> g = game(p);
        int gid = (Integer) g.get("gameId");
        // The original video ticket alone decides video or image, and so which tickets are
        // required.
        boolean video = p.get("originalVideoResourceTicketId") != null;
        String[] keys = video
                ? new String[]{"originalVideoResourceTicketId", "alphaMaskOverlayVideoResourceTicketId", "opaqueOverlayVideoResourceTicketId"}
                : new String[]{"originalImageResourceTicketId", "renderedImageResourceTicketId"};
        List<String> urls = new ArrayList<>();
        for (String k : keys) {
            Integer tid = intParam(p, k);
            Map<String, Object> t = tid == null ? null : tickets.get(tid);
            // Every required ticket must exist and belong to the caller.
            if (t == null || !t.get("userId").equals(me)) throw new ApiError("Unknown resource ticket for " + k);
            // A ticket with no upload yet still gets a /resources/<id> URL.
            urls.add(t.get("file") != null ? baseUrl + "/uploads/" + t.get("file") : baseUrl + "/resources/" + tid);
        }
        int cid = newId();
        Map<String, Object> c = map("compositeId", cid, "gameId", gid, "creatorUserId", me, "jobData", p.get("jobData"));
        // Video: original, alpha mask and opaque overlay as the composite; image: original as
        // background, rendered as composite.
        if (video) {
            c.put("videoUrl", urls.get(0));
            c.put("videoThumbnailUrl", urls.get(0));
            c.put("videoCompositeUrl", urls.get(2));
            c.put("videoCompositeThumbnailUrl", urls.get(2));
            c.put("alphaMaskOverlayVideoUrl", urls.get(1));
        } else {
            c.put("backgroundPictureUrl", urls.get(0));
            c.put("backgroundPictureThumbnailUrl", urls.get(0));
            c.put("compositePictureUrl", urls.get(1));
            c.put("compositePictureThumbnailUrl", urls.get(1));
        }
        composites.put(cid, c);
        Object selection = p.get("teamSelection");
        int id = newPost(me, gid, teamOfSelection(g, selection), null, null, str(p, "userText"), null, null,
                video ? "video" : "picture", cid);
        posts.get(id).put("teamSelection", selection == null ? "none" : selection);
        subscribeGame(me, gid);
        // Always pushed as a fan update, even for a new fan.
        pushFan(me, gid, false);
        addPost(r, id, true);
        r.result.put("gamePostIds", Collections.singletonList(id));
    }
}
