package com.velnemex.standin.server;

import org.java_websocket.WebSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What reached the running stand-in server, for tests to check: a user's private data, events; and a dropped connection. */
public final class BackendState {
    private BackendState() {
    }

    /** The private value (password, phone, verificationCode, facebookUserId...) of the user with that id. */
    public static Object secret(int userId, String key) {
        Backend backend = StandInServer.backend();
        synchronized (backend) {
            Map<String, Object> secrets = backend.secrets.get(userId);
            return secrets == null ? null : secrets.get(key);
        }
    }

    /** The events.add requests the server has kept, oldest first. */
    public static List<Map<String, Object>> events() {
        Backend backend = StandInServer.backend();
        synchronized (backend) {
            return new ArrayList<>(backend.events.values());
        }
    }

    /** The ids of the teams the user follows. */
    public static List<Integer> teamsOf(int userId) {
        Backend backend = StandInServer.backend();
        List<Integer> ids = new ArrayList<>();
        synchronized (backend) {
            for (Map<String, Object> sub : backend.teamSubs.values()) {
                if (Integer.valueOf(userId).equals(sub.get("userId"))) ids.add((Integer) sub.get("teamId"));
            }
        }
        return ids;
    }

    /** The user row's field (username, displayName...). */
    public static Object user(int userId, String key) {
        Backend backend = StandInServer.backend();
        synchronized (backend) {
            Map<String, Object> user = backend.users.get(userId);
            return user == null ? null : user.get(key);
        }
    }

    /** Closes the user's sockets from the server's side, as a server that drops its connections does. */
    public static void closeSockets(int userId) {
        Backend backend = StandInServer.backend();
        List<WebSocket> open = new ArrayList<>();
        synchronized (backend) {
            for (Backend.Session s : backend.sessions) if (Integer.valueOf(userId).equals(s.userId)) open.add((WebSocket) s.conn);
        }
        for (WebSocket conn : open) conn.close();
    }
}
