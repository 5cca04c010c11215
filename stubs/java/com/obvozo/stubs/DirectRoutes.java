/*
 * Part of the backend replacement (see Backend): the routes for direct messages.
 */
package com.obvozo.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

final class DirectRoutes implements Backend.Routes {
    /** One message; read turns true when the receiver opens the thread. */
    private static final class Message { String id, senderId, body, createdAt; boolean read; }

    /** The 1:1 thread of a pair of accounts. */
    private static final class Conversation { final String id = Backend.newId(), a, b; final List<Message> messages = new ArrayList<>(); Conversation(String a, String b) { this.a = a; this.b = b; } }

    private final Backend b;
    /** Thread id -> thread, the most recently written last. */
    private final Map<String, Conversation> threads = new LinkedHashMap<>();

    DirectRoutes(Backend b) { this.b = b; }

    @Override public Backend.Reply handle(Backend.Call c) throws Exception {
        if (c.is("GET", "/direct")) return list(c.user());
        if (c.is("GET", "/direct/*/messages")) return read(c.user(), threads.get(c.arg(0)));
        if (c.is("POST", "/direct/thread/*/messages")) { Account me = c.user(); Conversation t = threads.get(c.arg(0)); return t == null || !member(t, me) ? Backend.Reply.error(404, "not_found") : send(me, t, c.body().optString("body")); }
        if (c.is("POST", "/direct/*")) return first(c.user(), b.account(c.arg(0)), c.body().optString("body"));
        return null;
    }

    private static boolean member(Conversation t, Account a) { return t.a.equals(a.id) || t.b.equals(a.id); }

    private static String peer(Conversation t, Account me) { return t.a.equals(me.id) ? t.b : t.a; }

    /** The caller's threads, newest first, with the peer's messages the caller has not read yet. */
    private Backend.Reply list(Account me) {
        List<Object> out = new ArrayList<>();
        for (Conversation t : threads.values()) {
            Account peer = member(t, me) ? b.account(peer(t, me)) : null;
            if (peer == null || t.messages.isEmpty()) continue;
            int unread = 0;
            for (Message m : t.messages) if (!m.read && !m.senderId.equals(me.id)) unread++;
            out.add(0, Backend.obj("id", t.id, "peer_id", peer.id, "peer_name", peer.displayName, "peer_type", peer.profileType,
                "last_message", t.messages.get(t.messages.size() - 1).body, "unread_count", unread));
        }
        return Backend.Reply.ok(new JSONArray(out));
    }

    /** The thread's messages, oldest first; reading them marks the peer's messages read. */
    private Backend.Reply read(Account me, Conversation t) {
        if (t == null || !member(t, me)) return Backend.Reply.error(404, "not_found");
        JSONArray out = new JSONArray();
        for (Message m : t.messages) {
            if (!m.senderId.equals(me.id)) m.read = true;
            out.put(Backend.obj("id", m.id, "body", m.body, "sender_id", m.senderId, "created_at", m.createdAt));
        }
        return Backend.Reply.ok(out);
    }

    /** A first message to an account: finds or opens the thread of the pair, then sends. */
    private Backend.Reply first(Account me, Account to, String body) {
        if (to == null) return Backend.Reply.error(404, "not_found");
        if (to.id.equals(me.id)) return Backend.Reply.error(400, "invalid_request");
        Conversation found = null;
        for (Conversation t : threads.values()) if (member(t, me) && member(t, to)) found = t;
        return send(me, found == null ? new Conversation(me.id, to.id) : found, body);
    }

    /** Appends a trimmed, non-empty message from an account whose free period runs (402 after it), tells the receiver and moves the thread to the end. */
    private Backend.Reply send(Account me, Conversation t, String body) {
        Account to = b.account(peer(t, me));
        if (to == null) return Backend.Reply.error(404, "not_found");
        if (body.trim().isEmpty()) return Backend.Reply.error(400, "body_required");
        if ("expired".equals(me.membership(b.now()))) return Backend.Reply.error(402, "premium_required");
        Message m = new Message();
        m.id = Backend.newId(); m.senderId = me.id; m.body = body.trim(); m.createdAt = b.now().toString();
        t.messages.add(m);
        threads.remove(t.id); threads.put(t.id, t);
        b.notify(to, "Nuovo messaggio", me.displayName + ": " + m.body, me.id);
        return Backend.Reply.ok(Backend.obj("thread", Backend.obj("id", t.id), "message", Backend.obj("id", m.id, "body", m.body, "sender_id", m.senderId, "created_at", m.createdAt)));
    }
}
