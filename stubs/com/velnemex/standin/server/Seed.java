/*
 * Stand-in backend: the small data set the stand-in server starts with (colors, levels of play,
 * game segments, stoppage statuses, team tiers, ranks, users, teams, games), then scores, posts,
 * subscriptions and follows made through the server's own methods so that everything derived
 * from them (box scores, totals, notifications) is consistent.
 */
package com.velnemex.standin.server;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.velnemex.standin.server.Backend.map;

class Seed {

    static void fill(Backend b) {
        Object[][] colors = {
                {1, "Red", 200, 16, 46}, {2, "Royal Blue", 29, 66, 186}, {3, "Green", 0, 122, 51},
                {4, "Gold", 255, 184, 28}, {5, "Black", 20, 20, 20}, {6, "White", 255, 255, 255},
                {7, "Orange", 255, 103, 0}, {8, "Purple", 95, 37, 159}, {9, "Navy", 0, 33, 71},
                {10, "Maroon", 128, 0, 32}, {11, "Silver", 165, 172, 175}, {12, "Yellow", 255, 230, 0}};
        for (Object[] c : colors) {
            int r = (Integer) c[2], g = (Integer) c[3], bl = (Integer) c[4];
            boolean dark = (r * 299 + g * 587 + bl * 114) / 1000 < 140;
            b.colors.put((Integer) c[0], map("colorId", c[0], "name", c[1], "a", 255, "r", r, "g", g, "b", bl,
                    "isDark", dark,
                    "darkColor", dark ? map("a", 255, "r", r, "g", g, "b", bl) : map("a", 255, "r", r / 2, "g", g / 2, "b", bl / 2),
                    "foregroundColor", dark ? map("a", 255, "r", 255, "g", 255, "b", 255) : map("a", 255, "r", 0, "g", 0, "b", 0)));
        }

        // tier 1 is the root the app's tier lists start from ("All"); its children are the levels
        Object[][] tiers = {{1, "All", new Integer[]{7, 2, 3, 6}}, {7, "Professional", new Integer[0]},
                {2, "College", new Integer[0]}, {3, "High School", new Integer[]{4, 5}}, {4, "Varsity", new Integer[0]},
                {5, "Junior Varsity", new Integer[0]}, {6, "Youth & Rec", new Integer[0]}};
        for (Object[] t : tiers) {
            b.teamTiers.put((Integer) t[0], map("teamTierId", t[0], "display", t[1],
                    "childTeamTierIds", new ArrayList<>(Arrays.asList((Integer[]) t[2]))));
        }

        Object[][] squads = {{1000, "Team", "Team"}, {1001, "Boys Varsity", "V"}, {1002, "Boys JV", "JV"},
                {1003, "Girls Varsity", "V"}, {1004, "Girls JV", "JV"}, {1005, "Men", "M"}, {1006, "Women", "W"},
                {1007, "First Team", "1st"}};
        for (Object[] s : squads) {
            b.squads.put((Integer) s[0], map("squadId", s[0], "display", s[1], "shortDisplay", s[2], "gameCardDisplay", s[1]));
        }
        Object[][] orgs = {{1000, "Other", new Integer[]{1000}}, {1001, "Boys", new Integer[]{1001, 1002}},
                {1002, "Girls", new Integer[]{1003, 1004}}, {1003, "Men's", new Integer[]{1005}},
                {1004, "Women's", new Integer[]{1006}}, {1005, "Pro League", new Integer[]{1007}}};
        for (Object[] o : orgs) {
            b.organizations.put((Integer) o[0], map("organizationId", o[0], "display", o[1],
                    "squadIds", new ArrayList<>(Arrays.asList((Integer[]) o[2]))));
        }
        Object[][] levels = {{1000, "Other", new Integer[]{1000}, 6}, {1001, "High School", new Integer[]{1001, 1002}, 4},
                {1002, "College", new Integer[]{1003, 1004}, 2}, {1003, "Professional", new Integer[]{1005}, 7}};
        for (Object[] l : levels) {
            b.levels.put((Integer) l[0], map("levelOfPlayId", l[0], "display", l[1],
                    "organizationIds", new ArrayList<>(Arrays.asList((Integer[]) l[2])), "teamTierId", l[3]));
        }

        segments(b);

        Object[][] stops = {
                {1, "Delay", "Delayed", "Play has stopped for a while.", "true", "false", "false", "true", "false"},
                {2, "Ppd", "Postponed", "The game will be finished another day.", "true", "false", "false", "true", "false"},
                {3, "Susp", "Suspended", "Play was stopped and will resume later.", "true", "false", "false", "true", "false"},
                {4, "Canc", "Cancelled", "The game will not be played.", "false", "true", "true", "false", "false"},
                {5, "Forf", "Forfeit", "One team forfeited the game.", "false", "true", "false", "false", "true"}};
        for (Object[] s : stops) {
            b.stoppages.put((Integer) s[0], map("stoppageStatusId", s[0], "minDisplay", s[1], "longDisplay", s[2],
                    "description", s[3], "shouldHaveResumeDate", s[4], "isFinalStatus", s[5], "isNoContest", s[6],
                    "shouldRetainScore", s[7], "shouldHaveWinner", s[8]));
        }

        String[][] ranks = {{"1", "Rookie", "RK"}, {"2", "Starter", "ST"}, {"3", "All-Star", "AS"}, {"4", "MVP", "MVP"}, {"5", "Hall of Famer", "HOF"}};
        for (String[] r : ranks) {
            int id = Integer.parseInt(r[0]);
            b.ranks.put(id, map("userRankId", id, "display", r[1], "abbreviationDisplay", r[2]));
        }

        Object[][] interests = {{1, "Sports", new Integer[]{11, 12, 13, 14}}, {2, "Levels", new Integer[]{21, 22, 23}},
                {3, "Social Networks", new Integer[]{31, 32}}, {11, "Basketball", null}, {12, "Football", null},
                {13, "Soccer", null}, {14, "Baseball", null}, {21, "High School", null}, {22, "College", null},
                {23, "Professional", null}, {31, "Twitter", null}, {32, "Facebook", null}};
        for (Object[] i : interests) {
            b.interests.put((Integer) i[0], map("interestId", i[0], "display", i[1],
                    "childInterestIds", i[2] == null ? null : new ArrayList<>(Arrays.asList((Integer[]) i[2]))));
        }

        user(b, 101, "coachdan", "Dan Rivera", "Springfield", "dan@example.com", "tigers2024", true);
        user(b, 102, "sarahk", "Sarah Kim", "Shelbyville", "sarah@example.com", "sharks2024", false);
        user(b, 103, "mikefan", "Mike Lopez", "Capital City", "mike@example.com", "eagles2024", false);

        team(b, 201, "Springfield Central", "Tigers", "Springfield", "IL", 4, 5, 1001, 1001, 101, "basketball", "baseball");
        team(b, 202, "Shelbyville High", "Sharks", "Shelbyville", "IL", 2, 6, 1001, 1001, 102, "basketball", "baseball");
        team(b, 203, "Capital City", "Eagles", "Capital City", "IL", 1, 6, 1002, 1003, null, "football", "baseball");
        team(b, 204, "Ogdenville", "Otters", "Ogdenville", "IL", 3, 4, 1002, 1003, null, "football");
        team(b, 205, "North Haverbrook", "Hornets", "North Haverbrook", "IL", 8, 12, 1001, 1002, null, "soccer");
        team(b, 206, "Riverside", "Rams", "Riverside", "IL", 10, 11, 1001, 1002, null, "soccer");

        long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        game(b, 301, "basketball", "quarter", now - 3600 * 1000, 201, 202, 1001, 1001, 101);
        game(b, 302, "football", "quarter", now - day, 203, 204, 1005, 1005, 103);
        game(b, 303, "soccer", "half", now + day, 205, 206, 1003, 1003, 102);
        game(b, 304, "baseball", "inning-9", now - 2 * 3600 * 1000, 202, 203, 1001, 1005, 102);

        Backend.Session dan = session(b, 101), sarah = session(b, 102), mike = session(b, 103);
        try {
            call(b, dan, "users.interests.update", "interestIds", Arrays.asList(11, 14, 21));
            call(b, dan, "users.teams.subscribe", "teamId", 201);
            call(b, sarah, "users.teams.subscribe", "teamId", 202);
            call(b, mike, "users.teams.subscribe", "teamId", 203);
            call(b, mike, "users.followers.add", "userIds", Collections.singletonList(101));
            call(b, sarah, "users.followers.add", "userIds", Collections.singletonList(101));
            call(b, dan, "users.games.options.update", "gameId", 301, "teamSelection", "home", "atTheGame", 1);
            call(b, sarah, "users.games.options.update", "gameId", 301, "teamSelection", "away", "atTheGame", 0);

            int[][] game301 = {{10010, 12, 10}, {10020, 30, 24}, {10025, 30, 24}, {10030, 41, 38}};
            for (int[] s : game301) {
                call(b, dan, "games.scores.add", "gameId", 301, "gameSegmentId", s[0], "homeTeamScore", s[1], "awayTeamScore", s[2]);
            }
            int[][] game302 = {{10010, 7, 0}, {10020, 14, 7}, {10030, 14, 14}, {10040, 21, 14}, {Backend.FINAL, 21, 14}};
            for (int[] s : game302) {
                call(b, mike, "games.scores.add", "gameId", 302, "gameSegmentId", s[0], "homeTeamScore", s[1], "awayTeamScore", s[2]);
            }
            int[][] game304 = {{13012, 0, 1}, {13017, 2, 1}, {13022, 2, 1}, {13027, 2, 2}, {13032, 3, 2}};
            for (int[] s : game304) {
                call(b, sarah, "games.scores.add", "gameId", 304, "gameSegmentId", s[0], "homeTeamScore", s[1], "awayTeamScore", s[2]);
            }
            call(b, sarah, "games.cheers.add", "gameId", 301, "homeTeamCheers", 0, "awayTeamCheers", 12);
            call(b, dan, "games.cheers.add", "gameId", 301, "homeTeamCheers", 20, "awayTeamCheers", 0);

            Map<String, Backend.Upload> photo = new HashMap<>();
            photo.put("backgroundPicture", new Backend.Upload("image/png", png(255, 184, 28)));
            int first = postId(b.call(sarah, "games.posts.add", params("gameId", 301, "teamSelection", "away",
                    "userText", "Sharks fighting back in the 3rd!", "scoreText", "Tigers 41, Sharks 38 in the 3rd Quarter"), photo));
            call(b, mike, "games.posts.add", "gameId", 301, "parentGamePostId", first, "rootGamePostId", first,
                    "teamSelection", "none", "userText", "What a game");
            call(b, dan, "games.posts.cheers.add", "gamePostId", first, "cheers", 3);
            photo.put("backgroundPicture", new Backend.Upload("image/png", png(200, 16, 46)));
            int second = postId(b.call(mike, "games.posts.add", params("gameId", 302, "teamSelection", "home",
                    "userText", "Eagles win it!", "scoreText", "Final: Eagles 21, Otters 14"), photo));
            call(b, dan, "games.posts.add", "gameId", 304, "teamSelection", "home", "userText", "Tight one going into the 4th");
            call(b, dan, "teams.gamePosts.add", "teamId", 201, "userText", "Practice moves to 4pm on Thursday.");
            call(b, sarah, "teams.gamePosts.add", "teamId", 201, "userText", "Good luck this week!");

            List<Object> members = new ArrayList<>();
            members.add(map("gamePostId", first, "overrideCompositeId", null, "doNotDisplayGame", false));
            members.add(map("gamePostId", second, "overrideCompositeId", null, "doNotDisplayGame", false));
            b.playlists.put(601, map("playlistId", 601, "name", "Plays of the Week", "members", members,
                    "updateDateTime", Backend.dateTime(new Date(now - 2 * 3600 * 1000))));
        } catch (Backend.ApiError e) {
            throw new IllegalStateException("seed failed: " + e.getMessage(), e);
        }
        b.sessions.clear();
        b.pushes.clear();
    }

    static void user(Backend b, int id, String username, String name, String city, String email, String password, boolean moderator) {
        String avatar = b.store("user-" + id + "-profile", new Backend.Upload("image/png", png(40 * (id % 5), 90, 160)));
        b.users.put(id, map("userId", id, "username", username, "displayName", name, "fullName", name, "city", city,
                "imageUrl", avatar, "imageThumbnailUrl", avatar, "backgroundImageUrl", "", "suspended", false,
                "isModerator", moderator, "hasBoosterClubUntil", null, "createdDateTime", Backend.now()));
        Map<String, Object> secret = new HashMap<>();
        secret.put("email", email);
        secret.put("password", password);
        b.secrets.put(id, secret);
    }

    static void team(Backend b, int id, String name, String mascot, String city, String state, int color1, int color2,
                     int level, int org, Integer manager, String... sports) {
        List<Integer> squadIds = new ArrayList<>((List<Integer>) b.organizations.get(org).get("squadIds"));
        b.teams.put(id, map("teamId", id, "teamName", name + " " + mascot, "minTeamName", name, "acronymTeamName", Backend.acronym(name),
                "mascot1", mascot, "mascot2", "", "city", city, "state", state, "country", "US",
                "varsityLetter", name.substring(0, 1), "color1Id", color1, "color2Id", color2, "color3Id", null,
                "levelOfPlayId", level, "organizationId", org, "squadIds", squadIds, "defaultSquadId", squadIds.get(0),
                "teamTierId", b.levels.get(level).get("teamTierId"), "sportNames", new ArrayList<>(Arrays.asList(sports)),
                "mascotTeamPictureIds", new ArrayList<>(), "backgroundTeamPictureIds", new ArrayList<>(),
                "createdByUserId", manager, "createdDateTime", Backend.now()));
    }

    static void game(Backend b, int id, String sport, String segType, long start, int home, int away,
                     int homeSquad, int awaySquad, int creator) {
        b.games.put(id, map("gameId", id, "sportName", sport, "gameSegmentType", segType,
                "startDateTime", Backend.dateTime(new Date(start)), "homeTeamId", home, "awayTeamId", away,
                "homeSquadId", homeSquad, "awaySquadId", awaySquad, "url", b.baseUrl + "/games/" + id,
                "minUrl", b.baseUrl + "/g/" + id, "homeTeamCheers", 0, "awayTeamCheers", 0, "createdByUserId", creator));
        b.subscribeGame(creator, id);
    }

    static void segments(Backend b) {
        String[] ord = {"", "1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "9th", "10th", "11th", "12th",
                "13th", "14th", "15th", "16th", "17th"};
        for (int n = 1; n <= 4; n++) {
            seg(b, 10000 + 10 * n, ord[n] + " Quarter", "Q" + n, "" + n);
            if (n != 2) seg(b, 10005 + 10 * n, "End of " + ord[n] + " Quarter", "End Q" + n, "" + n);
        }
        seg(b, 10025, "Halftime", "Half", "2");
        seg(b, 11010, "1st Half", "H1", "1");
        seg(b, 11012, "End of 1st Half", "End H1", "1");
        seg(b, 11015, "Halftime", "Half", "1");
        seg(b, 11020, "2nd Half", "H2", "2");
        seg(b, 11025, "End of 2nd Half", "End H2", "2");
        for (int n = 1; n <= 5; n++) {
            seg(b, 12000 + 10 * n, "Game " + n, "G" + n, "G" + n);
            seg(b, 12005 + 10 * n, "End of Game " + n, "End G" + n, "G" + n);
        }
        seg(b, Backend.ENDMATCH, "End of Match", "End", "");
        for (int n = 1; n <= 17; n++) {
            int base = 13000 + 10 * n;
            seg(b, base, ord[n] + " Inning", "I" + n, "" + n);
            seg(b, base + 2, "Top of the " + ord[n], "T" + n, "" + n);
            seg(b, base + 7, "Bottom of the " + ord[n], "B" + n, "" + n);
            seg(b, base + 8, "End of the " + ord[n], "End " + n, "" + n);
        }
        for (int n = 1; n <= 3; n++) {
            seg(b, 14000 + 10 * n, ord[n] + " Period", "P" + n, "" + n);
            seg(b, 14005 + 10 * n, "End of " + ord[n] + " Period", "End P" + n, "" + n);
        }
        seg(b, 15010, "Match", "Match", "M");
        for (int n = 1; n <= 4; n++) {
            seg(b, 19640 + 10 * n, "Overtime " + n, "OT" + n, "OT" + n);
            seg(b, 19645 + 10 * n, "End of Overtime " + n, "End OT" + n, "OT" + n);
        }
        seg(b, Backend.FINAL, "Final", "Final", "F");
    }

    static void seg(Backend b, int id, String longDisplay, String shortDisplay, String boxDisplay) {
        b.segments.put(id, map("gameSegmentId", id, "longDisplay", longDisplay, "shortDisplay", shortDisplay, "boxDisplay", boxDisplay));
    }

    static Backend.Session session(Backend b, int userId) {
        Backend.Session s = new Backend.Session();
        s.userId = userId;
        return s;
    }

    static Map<String, Object> params(Object... kv) {
        return new HashMap<>(map(kv));
    }

    static Map<String, Object> call(Backend b, Backend.Session s, String method, Object... kv) throws Backend.ApiError {
        return b.call(s, method, params(kv), null);
    }

    static int postId(Map<String, Object> result) {
        return (Integer) ((List) result.get("gamePostIds")).get(0);
    }

    /** A 64x48 PNG of one colour. */
    static byte[] png(int r, int g, int bl) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, (r << 16) | (g << 8) | bl);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
