/*
 * Part of the backend replacement (see Backend): the routes for other profiles (view, presence, stars, details, contacts), encounters, likes, gallery access, and the map (nearby sharing, public escorts).
 */
package com.obvozo.stubs;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProfileRoutes implements Backend.Routes {
    /** An account counts as online this long after its last authenticated call (the app polls every 5 s). */
    static final Duration ONLINE = Duration.ofSeconds(60);
    static final Duration NEARBY_LIFE = Duration.ofHours(12);

    /** An encounter request from creator to peer; confirmed by the peer. Also a gallery access request from viewer to owner. */
    private static final class Pair { final String id = Backend.newId(); String from, to; boolean done; Pair(String from, String to) { this.from = from; this.to = to; } }
    /** A shared approximate position, until it expires. */
    private static final class Spot { double lat, lon; Instant expires; }

    private final Backend b;
    private final Map<String, Pair> encounters = new LinkedHashMap<>();
    private final Map<String, Pair> galleryRequests = new LinkedHashMap<>();
    /** Rated account id -> rater id -> stars. */
    private final Map<String, Map<String, Integer>> stars = new HashMap<>();
    /** "liker>liked" for every like given. */
    private final Set<String> likes = new HashSet<>();
    private final Map<String, Spot> nearby = new HashMap<>();

    ProfileRoutes(Backend b) { this.b = b; }

    @Override public Backend.Reply handle(Backend.Call c) throws Exception {
        if (c.is("GET", "/profiles/*/view")) { c.user(); return view(c.arg(0)); }
        if (c.is("GET", "/profiles/*/presence")) { Account a = b.account(c.arg(0)); return a == null ? gone() : Backend.Reply.ok(Backend.obj("online", online(a))); }
        if (c.is("GET", "/profiles/*/stars")) return b.account(c.arg(0)) == null ? gone() : Backend.Reply.ok(starSummary(c.arg(0)));
        if (c.is("POST", "/profiles/*/stars")) return rate(c.user(), c.arg(0), c.body());
        if (c.is("GET", "/profiles/*/profile-details")) return details(c.user(), c.arg(0));
        if (c.is("GET", "/profiles/*/public-contacts")) { c.user(); Account a = b.account(c.arg(0)); return a == null ? gone() : Backend.Reply.ok(contacts(a)); }
        if (c.is("GET", "/profiles/*/nearby-status")) { c.user(); return b.account(c.arg(0)) == null ? gone() : Backend.Reply.ok(spotJson(c.arg(0))); }
        if (c.is("GET", "/encounters")) return Backend.Reply.ok(encounterList(c.user()));
        if (c.is("POST", "/encounters/*/confirm")) return confirm(c.user(), c.arg(0));
        if (c.is("POST", "/encounters/*")) return meet(c.user(), c.arg(0));
        if (c.is("POST", "/likes/*")) return like(c.user(), c.arg(0));
        if (c.is("POST", "/gallery/*/request")) return requestGallery(c.user(), c.arg(0));
        if (c.is("GET", "/gallery/requests")) return Backend.Reply.ok(galleryRequestList(c.user()));
        if (c.is("POST", "/gallery/access/*/approve")) return approve(c.user(), c.arg(0));
        if (c.is("GET", "/gallery/*/items")) return galleryItems(c.user(), c.arg(0));
        if (c.is("GET", "/nearby/me")) return Backend.Reply.ok(spotJson(c.user().id));
        if (c.is("POST", "/nearby")) return share(c.user(), c.body());
        if (c.is("DELETE", "/nearby")) { hideNearby(c.user().id); return Backend.Reply.ok(Backend.obj("active", false)); }
        if (c.is("GET", "/nearby")) return around(c.user(), c.query.getOrDefault("radius", "50"));
        if (c.is("GET", "/public/escorts")) return Backend.Reply.ok(escorts());
        if (c.is("GET", "/public/escorts/*")) return escort(c.arg(0));
        return null;
    }

    /** Stops the account's nearby sharing (a profile-type change switches Maps off). */
    void hideNearby(String accountId) { nearby.remove(accountId); }

    private static Backend.Reply gone() { return Backend.Reply.error(404, "profile_not_found"); }

    private Backend.Reply view(String id) throws JSONException {
        Account a = b.account(id);
        if (a == null) return gone();
        JSONObject profile = a.profileJson();
        profile.put("professional", a.professional());
        profile.put("venue", a.business());
        return Backend.Reply.ok(Backend.obj("profile", profile, "tonight", b.discover.tonight(id)));
    }

    // ---- stars and encounters

    private JSONObject starSummary(String id) {
        Map<String, Integer> votes = stars.getOrDefault(id, Map.of());
        int count = 0, sum = 0;
        for (Map.Entry<String, Integer> v : votes.entrySet()) if (b.account(v.getKey()) != null) { count++; sum += v.getValue(); }
        return Backend.obj("count", count, "average", count == 0 ? 0 : Math.round(sum * 10.0 / count) / 10.0);
    }

    private Pair between(Map<String, Pair> pairs, String a, String z) {
        for (Pair p : pairs.values()) if (p.from.equals(a) && p.to.equals(z) || p.from.equals(z) && p.to.equals(a)) return p;
        return null;
    }

    private Backend.Reply rate(Account me, String id, JSONObject body) {
        if (b.account(id) == null) return gone();
        int n = body.optInt("stars", 0);
        if (n < 1 || n > 5) return Backend.Reply.error(400, "invalid_stars");
        Pair met = between(encounters, me.id, id);
        if (met == null || !met.done) return Backend.Reply.error(403, "encounter_required");
        stars.computeIfAbsent(id, k -> new HashMap<>()).put(me.id, n);
        return Backend.Reply.ok(starSummary(id));
    }

    private JSONObject encounterJson(Pair p) { return Backend.obj("id", p.id, "creator_id", p.from, "peer_id", p.to, "status", p.done ? "confirmed" : "pending"); }

    private JSONArray encounterList(Account me) {
        JSONArray out = new JSONArray();
        for (Pair p : encounters.values())
            if ((p.from.equals(me.id) || p.to.equals(me.id)) && b.account(p.from) != null && b.account(p.to) != null) out.put(encounterJson(p));
        return out;
    }

    /** A pending encounter from the caller to the user; the one already between them when there is one. */
    private Backend.Reply meet(Account me, String id) {
        Account peer = b.account(id);
        if (peer == null) return gone();
        if (peer == me) return Backend.Reply.error(400, "self_encounter");
        Pair p = between(encounters, me.id, id);
        if (p == null) {
            p = new Pair(me.id, id);
            encounters.put(p.id, p);
            b.notify(peer, "Conferma incontro", me.displayName + " chiede di confermare il vostro incontro.", me.id);
        }
        return Backend.Reply.ok(encounterJson(p));
    }

    private Backend.Reply confirm(Account me, String encounterId) {
        Pair p = encounters.get(encounterId);
        if (p == null || b.account(p.from) == null) return Backend.Reply.error(404, "encounter_not_found");
        if (!p.to.equals(me.id)) return Backend.Reply.error(403, "peer_only");
        p.done = true;
        return Backend.Reply.ok(encounterJson(p));
    }

    private Backend.Reply like(Account me, String id) {
        Account other = b.account(id);
        if (other == null) return gone();
        if (other == me) return Backend.Reply.error(400, "self_like");
        boolean matched = likes.contains(id + ">" + me.id);
        if (likes.add(me.id + ">" + id))
            b.notify(other, matched ? "♥ Match!" : "♥ Nuovo interesse", me.displayName + (matched ? " ricambia il tuo interesse." : " ha mostrato interesse per te."), me.id);
        return Backend.Reply.ok(Backend.obj("matched", matched));
    }

    // ---- profile details and contacts

    private Backend.Reply details(Account me, String id) throws JSONException {
        Account a = b.account(id);
        if (a == null) return gone();
        JSONObject d = new JSONObject(a.details.toString());
        if (!a.showAge && a != me) { d.remove("age"); d.remove("age_female"); d.remove("age_male"); }
        return Backend.Reply.ok(Backend.obj("profile_details", d));
    }

    /** The public contacts; an escort's WhatsApp and Telegram only when published. */
    private static JSONObject contacts(Account a) {
        boolean escort = a.professional();
        return Backend.obj("address", a.contactAddress, "phone", a.contactPhone,
            "whatsapp", !escort || a.shareWhatsapp ? a.whatsapp : "", "telegram", !escort || a.shareTelegram ? a.telegram : "",
            "map_enabled", a.mapEnabled, "latitude", a.latitude, "longitude", a.longitude);
    }

    // ---- private gallery

    private Backend.Reply requestGallery(Account me, String ownerId) {
        Account owner = b.account(ownerId);
        if (owner == null) return gone();
        if (owner == me) return Backend.Reply.error(400, "own_gallery");
        Pair p = null;
        for (Pair r : galleryRequests.values()) if (r.from.equals(me.id) && r.to.equals(ownerId)) p = r;
        if (p == null) {
            p = new Pair(me.id, ownerId);
            galleryRequests.put(p.id, p);
            b.notify(owner, "🔒 Richiesta gallery", me.displayName + " chiede di vedere la tua gallery privata.", me.id);
        }
        return Backend.Reply.ok(Backend.obj("id", p.id, "status", p.done ? "approved" : "pending"));
    }

    private JSONArray galleryRequestList(Account me) {
        JSONArray out = new JSONArray();
        for (Pair p : galleryRequests.values()) {
            Account viewer = b.account(p.from);
            if (p.to.equals(me.id) && viewer != null) out.put(Backend.obj("id", p.id, "viewer_id", viewer.id, "viewer_name", viewer.displayName, "status", p.done ? "approved" : "pending"));
        }
        return out;
    }

    private Backend.Reply approve(Account me, String requestId) {
        Pair p = galleryRequests.get(requestId);
        if (p == null || b.account(p.from) == null) return Backend.Reply.error(404, "request_not_found");
        if (!p.to.equals(me.id)) return Backend.Reply.error(403, "owner_only");
        p.done = true;
        return Backend.Reply.ok(Backend.obj("id", p.id, "status", "approved"));
    }

    private Backend.Reply galleryItems(Account me, String ownerId) {
        Account owner = b.account(ownerId);
        if (owner == null) return gone();
        boolean allowed = owner == me;
        for (Pair p : galleryRequests.values()) if (p.done && p.from.equals(me.id) && p.to.equals(ownerId)) allowed = true;
        if (!allowed) return Backend.Reply.error(403, "gallery_locked");
        JSONArray out = new JSONArray();
        for (JSONObject item : owner.gallery) out.put(Backend.obj("id", item.optString("id"), "mime", item.optString("mime", "image/jpeg"), "data", item.optString("data"), "private", item.optBoolean("private")));
        return Backend.Reply.ok(out);
    }

    // ---- map

    /** The account's sharing, dropping it once expired. */
    private Spot spot(String accountId) {
        Spot s = nearby.get(accountId);
        if (s != null && !s.expires.isAfter(b.now())) { nearby.remove(accountId); s = null; }
        return s;
    }

    private JSONObject spotJson(String accountId) {
        Spot s = spot(accountId);
        return s == null ? Backend.obj("active", false) : Backend.obj("active", true, "approximate_lat", s.lat, "approximate_lon", s.lon);
    }

    /** Keeps the position rounded to 0.01° (about 1 km) for 12 hours. */
    private Backend.Reply share(Account me, JSONObject body) {
        double lat = body.optDouble("lat", Double.NaN), lon = body.optDouble("lon", Double.NaN);
        if (!(lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180)) return Backend.Reply.error(400, "invalid_position");
        Spot s = new Spot();
        s.lat = Math.round(lat * 100) / 100.0; s.lon = Math.round(lon * 100) / 100.0; s.expires = b.now().plus(NEARBY_LIFE);
        nearby.put(me.id, s);
        return Backend.Reply.ok(spotJson(me.id));
    }

    /** Other sharing accounts within the radius (km) of the caller's own shared point; none while the caller shares nothing. */
    private Backend.Reply around(Account me, String radiusText) {
        double radius = Double.parseDouble(radiusText);
        if (!(radius > 0 && radius <= 500)) return Backend.Reply.error(400, "invalid_radius");
        JSONArray out = new JSONArray();
        Spot mine = spot(me.id);
        if (mine == null) return Backend.Reply.ok(out);
        for (String id : new ArrayList<>(nearby.keySet())) {
            Account a = b.account(id); Spot s = spot(id);
            if (a == null || a == me || s == null) continue;
            if (kilometres(mine, s) <= radius) out.put(Backend.obj("user_id", a.id, "display_name", a.displayName));
        }
        return Backend.Reply.ok(out);
    }

    static double kilometres(Spot a, Spot z) {
        double p1 = Math.toRadians(a.lat), p2 = Math.toRadians(z.lat), dp = p2 - p1, dl = Math.toRadians(z.lon - a.lon);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private JSONArray escorts() {
        JSONArray out = new JSONArray();
        for (Account a : b.accounts.values()) if (a.professional()) out.put(Backend.obj("user_id", a.id, "display_name", a.displayName));
        return out;
    }

    private Backend.Reply escort(String id) {
        Account a = b.account(id);
        if (a == null || !a.professional()) return gone();
        return Backend.Reply.ok(Backend.obj("profile", Backend.obj("display_name", a.displayName),
            "contacts", Backend.obj("map_enabled", a.mapEnabled, "latitude", a.latitude, "longitude", a.longitude)));
    }

    /** Online: seen within ONLINE of now (the search's online filter asks too). */
    boolean online(Account a) { return a.lastSeen != null && !a.lastSeen.plus(ONLINE).isBefore(b.now()); }
}
