/*
 * Part of the backend replacement (see Backend): the routes for venues, events, help requests and the venue chat.
 * No translation service can be had here, so the venue chat answers every message untranslated.
 */
package com.obvozo.stubs;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class VenueRoutes implements Backend.Routes {
    /** The hidden QA venue that the app hard-codes (V20, V21); it exists from the start and is not listed. */
    static final String QA_VENUE_ID = "33333333-3333-4333-8333-333333333333", QA_VENUE_CODE = "SB-QA-PLANB-CITA-2026";
    static final List<String> SUPPORT_CATEGORIES = Arrays.asList("accesso", "connessione", "profilo", "mappa", "pagamenti", "altro");
    static final int MAX_CHECK_IN_HOURS = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Venue { String id, name, area, description, owner, code; boolean hidden; }
    private static final class Event { String title, area, description, publisher; }
    private static final class Message { String author, body; }

    private final Backend b;
    private final Map<String, Venue> venues = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final Map<String, JSONObject> supportRequests = new LinkedHashMap<>();
    /** venue id -> (account id -> end of the check-in). */
    private final Map<String, Map<String, Instant>> checkIns = new LinkedHashMap<>();
    /** venue id -> its chat, oldest first. */
    private final Map<String, List<Message>> chats = new LinkedHashMap<>();

    VenueRoutes(Backend b) {
        this.b = b;
        Venue qa = new Venue();
        qa.id = QA_VENUE_ID; qa.name = "Plan B · Centro Commerciale Cita"; qa.area = "Maspalomas"; qa.description = "Ambiente QA nascosto";
        qa.owner = ""; qa.code = QA_VENUE_CODE; qa.hidden = true;
        venues.put(qa.id, qa);
    }

    @Override public Backend.Reply handle(Backend.Call c) throws Exception {
        if (c.is("GET", "/venues")) return Backend.Reply.ok(new JSONArray(all()));
        if (c.is("GET", "/events")) return Backend.Reply.ok(events());
        if (c.is("POST", "/venues")) return publishVenue(c.user(), c.body());
        if (c.is("POST", "/events")) return publishEvent(c.user(), c.body());
        if (c.is("POST", "/support/requests")) return support(c.user(), c.body());
        if (c.is("GET", "/chat/translation-status")) { c.user(); return Backend.Reply.ok(Backend.obj("configured", false)); }
        if (c.is("GET", "/venues/*/chat-qr")) {
            Account me = c.user(); Venue v = venues.get(c.arg(0));
            if (v == null) return Backend.Reply.error(404, "venue_not_found");
            return me.id.equals(v.owner) ? Backend.Reply.ok(Backend.obj("qr_code", v.code)) : Backend.Reply.error(403, "not_venue_owner");
        }
        if (c.is("POST", "/venues/*/check-in")) return checkIn(c.user(), venues.get(c.arg(0)), c.body());
        if (c.is("DELETE", "/venues/*/check-in")) {
            Account me = c.user(); Venue v = venues.get(c.arg(0));
            if (v == null) return Backend.Reply.error(404, "venue_not_found");
            if (checkIns.containsKey(v.id)) checkIns.get(v.id).remove(me.id);
            return Backend.Reply.ok(Backend.obj("checked_in", false));
        }
        if (c.is("POST", "/venues/*/chat/messages")) {
            Account me = c.user(); Venue v = venues.get(c.arg(0));
            Backend.Reply refused = refusal(me, v);
            if (refused != null) return refused;
            String body = c.body().optString("body").trim();
            if (body.isEmpty()) return Backend.Reply.error(400, "body_required");
            Message m = new Message(); m.author = me.id; m.body = body;
            chats.computeIfAbsent(v.id, k -> new ArrayList<>()).add(m);
            return Backend.Reply.ok(message(m, me));
        }
        if (c.is("GET", "/venues/*/chat/presence")) {
            Account me = c.user(); Venue v = venues.get(c.arg(0));
            Backend.Reply refused = refusal(me, v);
            if (refused != null) return refused;
            JSONArray out = new JSONArray();
            for (String id : checkIns.get(v.id).keySet()) { Account a = b.account(id); if (a != null && checkedIn(v, id)) out.put(Backend.obj("display_name", a.displayName, "profile_type", a.profileType)); }
            return Backend.Reply.ok(out);
        }
        if (c.is("GET", "/venues/*/chat/messages")) {
            Account me = c.user(); Venue v = venues.get(c.arg(0));
            Backend.Reply refused = refusal(me, v);
            if (refused != null) return refused;
            JSONArray out = new JSONArray();
            for (Message m : chats.getOrDefault(v.id, List.of())) { Account a = b.account(m.author); if (a != null) out.put(message(m, a)); }
            return Backend.Reply.ok(out);
        }
        return null;
    }

    /** The venue as GET /venues lists it ({id, name, area, description, owner_user}), or null when there is none with that id. */
    JSONObject venue(String id) { Venue v = id == null ? null : venues.get(id); return v != null && listed(v) ? json(v) : null; }

    /** The venues as GET /venues lists them. DiscoverRoutes' search shows them as venue rows. */
    java.util.List<JSONObject> all() { java.util.List<JSONObject> out = new java.util.ArrayList<>(); for (Venue v : venues.values()) if (listed(v)) out.add(json(v)); return out; }

    /** A venue is listed unless it is the hidden QA venue or its publisher's account is gone. */
    private boolean listed(Venue v) { return !v.hidden && b.account(v.owner) != null; }

    private static JSONObject json(Venue v) { return Backend.obj("id", v.id, "name", v.name, "area", v.area, "description", v.description, "owner_user", v.owner); }

    /** The events of publishers still here; venue_name is the publisher's newest venue ("" without one), starts_at "" since the app sends none. */
    private JSONArray events() {
        JSONArray out = new JSONArray();
        for (Event e : events) {
            if (b.account(e.publisher) == null) continue;
            String venueName = "";
            for (Venue v : venues.values()) if (e.publisher.equals(v.owner)) venueName = v.name;
            out.put(Backend.obj("title", e.title, "area", e.area, "venue_name", venueName, "starts_at", "", "description", e.description));
        }
        return out;
    }

    private Backend.Reply publishVenue(Account me, JSONObject f) {
        if (!me.business()) return Backend.Reply.error(403, "business_account_required");
        if (f.optString("name").trim().isEmpty()) return Backend.Reply.error(400, "name_required");
        Venue v = new Venue();
        v.id = Backend.newId(); v.name = f.optString("name").trim(); v.area = f.optString("area").trim(); v.description = f.optString("description").trim();
        v.owner = me.id; v.code = "OBV-" + String.format("%08X", RANDOM.nextInt());
        venues.put(v.id, v);
        return Backend.Reply.ok(json(v));
    }

    private Backend.Reply publishEvent(Account me, JSONObject f) {
        if (!me.business()) return Backend.Reply.error(403, "business_account_required");
        if (f.optString("title").trim().isEmpty()) return Backend.Reply.error(400, "title_required");
        Event e = new Event();
        e.title = f.optString("title").trim(); e.area = f.optString("area").trim(); e.description = f.optString("description").trim(); e.publisher = me.id;
        events.add(e);
        return Backend.Reply.ok(Backend.obj("title", e.title, "area", e.area));
    }

    /** Keeps the help request and mails its code to the contact address (the account's, when none is given). */
    private Backend.Reply support(Account me, JSONObject f) {
        String message = f.optString("message").trim(), category = f.optString("category"), email = f.optString("contactEmail").trim();
        if (message.length() < 10) return Backend.Reply.error(400, "message_too_short");
        if (!SUPPORT_CATEGORIES.contains(category)) return Backend.Reply.error(400, "invalid_category");
        if (!AccountRoutes.email(email)) email = me.email;
        String id = Backend.newId(), subject = f.optString("subject").trim();
        boolean sent = true;
        try { b.mail(email, id, "Obvozo assistenza: richiesta " + id + " ricevuta · " + category + " · " + subject + " · " + message); }
        catch (IllegalStateException e) { sent = false; }
        supportRequests.put(id, Backend.obj("id", id, "user_id", me.id, "contact_email", email, "subject", subject, "category", category,
            "message", message, "email_sent", sent, "created_at", b.now().toString()));
        return Backend.Reply.of(201, Backend.obj("id", id, "email_sent", sent));
    }

    private Backend.Reply checkIn(Account me, Venue v, JSONObject f) {
        if (v == null) return Backend.Reply.error(404, "venue_not_found");
        if (!v.code.equals(f.optString("qrCode").trim())) return Backend.Reply.error(403, "invalid_code");
        int hours = f.optInt("hours", MAX_CHECK_IN_HOURS);
        Instant until = b.now().plusSeconds(3600L * (hours < 1 || hours > MAX_CHECK_IN_HOURS ? MAX_CHECK_IN_HOURS : hours));
        checkIns.computeIfAbsent(v.id, k -> new LinkedHashMap<>()).put(me.id, until);
        return Backend.Reply.ok(Backend.obj("checked_in", true, "expires_at", until.toString()));
    }

    private boolean checkedIn(Venue v, String accountId) {
        Instant until = checkIns.getOrDefault(v.id, Map.of()).get(accountId);
        return until != null && until.isAfter(b.now());
    }

    /** Why the account may not use the venue's chat (unknown venue, no active check-in), or null. */
    private Backend.Reply refusal(Account me, Venue v) {
        if (v == null) return Backend.Reply.error(404, "venue_not_found");
        return checkedIn(v, me.id) ? null : Backend.Reply.error(403, "check_in_required");
    }

    /** A chat message as the app reads it; untranslated, since no translation service is configured. */
    private static JSONObject message(Message m, Account author) {
        return Backend.obj("display_name", author.displayName, "body", m.body, "body_original", m.body, "translated", false);
    }
}
