/*
 * Part of the backend replacement (see Backend): the routes for calls and notifications.
 */
package com.obvozo.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CallRoutes implements Backend.Routes {
    /** One call between two accounts; its signals are numbered in the order they arrive. */
    private static final class CallState {
        final String id = Backend.newId(), callerId, calleeId, kind;
        String state = "ringing";
        final List<JSONObject> signals = new ArrayList<>();
        CallState(String callerId, String calleeId, String kind) { this.callerId = callerId; this.calleeId = calleeId; this.kind = kind; }
        JSONObject json() { return Backend.obj("id", id, "caller_id", callerId, "callee_id", calleeId, "kind", kind, "state", state); }
    }

    private final Backend b;
    private final Map<String, CallState> calls = new LinkedHashMap<>();

    CallRoutes(Backend b) { this.b = b; }

    @Override public Backend.Reply handle(Backend.Call c) throws Exception {
        if (c.is("GET", "/notifications")) return Backend.Reply.ok(notifications(c.user()));
        if (c.is("POST", "/calls")) return ring(c.user(), c.body());
        if (c.is("GET", "/calls/incoming")) return incoming(c.user());
        // The call page's bridge sends a GET that carries a body as POST, so both are accepted.
        if (!c.method.equals("GET") && !c.method.equals("POST")) return null;
        String m = c.method;
        if (c.is(m, "/calls/config")) { c.user(); return Backend.Reply.ok(Backend.obj("iceServers", new JSONArray())); }
        if (c.is(m, "/calls/*/accept") || c.is(m, "/calls/*/end") || c.is(m, "/calls/*/signals")) {
            Account me = c.user();
            CallState call = calls.get(c.arg(0));
            if (call == null) return Backend.Reply.error(404, "call_not_found");
            if (!me.id.equals(call.callerId) && !me.id.equals(call.calleeId)) return Backend.Reply.error(403, "not_a_party");
            String action = c.parts[2];
            if (action.equals("end")) { call.state = "ended"; return Backend.Reply.ok(Backend.obj("call", call.json())); }
            if (action.equals("accept")) {
                if (!me.id.equals(call.calleeId)) return Backend.Reply.error(403, "not_the_callee");
                if (call.state.equals("ended")) return Backend.Reply.error(409, "call_ended");
                call.state = "active";
                return Backend.Reply.ok(Backend.obj("call", call.json()));
            }
            return m.equals("POST") && !c.rawBody.isBlank() ? signal(me, call, c.body()) : signals(me, call, c.query.getOrDefault("after", "0"));
        }
        return null;
    }

    /** Newest first, as V1.notificationsScreen lists them. */
    private JSONArray notifications(Account me) {
        JSONArray out = new JSONArray();
        for (int i = me.notifications.size() - 1; i >= 0; i--) out.put(me.notifications.get(i));
        return out;
    }

    /** Another client places a call; it rings for the callee and becomes a notification. */
    private Backend.Reply ring(Account me, JSONObject f) {
        Account callee = b.account(f.optString("calleeId"));
        String kind = f.optString("kind", "video");
        if (callee == null) return Backend.Reply.error(404, "user_not_found");
        if (callee == me || !kind.equals("video") && !kind.equals("audio")) return Backend.Reply.error(400, "invalid_call");
        CallState call = new CallState(me.id, callee.id, kind);
        calls.put(call.id, call);
        b.notify(callee, "Chiamata in arrivo", me.displayName + (kind.equals("video") ? " · Videochiamata" : " · Chiamata audio"), me.id);
        return Backend.Reply.ok(Backend.obj("call", call.json()));
    }

    /** The newest call still ringing for the caller as callee, from an account that still exists. */
    private Backend.Reply incoming(Account me) {
        CallState found = null;
        for (CallState call : calls.values()) if (call.calleeId.equals(me.id) && call.state.equals("ringing") && b.account(call.callerId) != null) found = call;
        if (found == null) return Backend.Reply.ok(Backend.obj("call", JSONObject.NULL));
        return Backend.Reply.ok(Backend.obj("call", Backend.obj("id", found.id, "caller_id", found.callerId, "caller_name", b.account(found.callerId).displayName, "kind", found.kind)));
    }

    private Backend.Reply signal(Account me, CallState call, JSONObject data) {
        if (call.state.equals("ended")) return Backend.Reply.error(409, "call_ended");
        JSONObject s = Backend.obj("id", call.signals.size() + 1, "from", me.id, "data", data);
        call.signals.add(s);
        return Backend.Reply.ok(Backend.obj("id", s.optInt("id"), "state", call.state));
    }

    /** The other party's signals after the cursor, with the call's state. */
    private Backend.Reply signals(Account me, CallState call, String after) {
        long n = Long.parseLong(after);
        JSONArray out = new JSONArray();
        for (JSONObject s : call.signals) if (s.optLong("id") > n && !me.id.equals(s.optString("from"))) out.put(s);
        return Backend.Reply.ok(Backend.obj("signals", out, "state", call.state));
    }
}
