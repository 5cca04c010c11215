/*
 * Part of the backend replacement (see Backend): the routes for home feeds, search, Last Minute and tonight.
 */
package com.obvozo.stubs;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class DiscoverRoutes implements Backend.Routes {
    static final int PAGE = 10, NEW_COUPLES = 20;
    /** Joined this recently counts as new. */
    static final Duration NEW = Duration.ofDays(30);
    static final List<String> KINDS = Arrays.asList("serata", "giornata", "weekend", "viaggio");
    static final List<String> SCOPES = Arrays.asList("people", "professionals", "venues", "hotels");
    static final Set<String> FLAGS = Set.of("mutual", "online", "verified", "new", "tonight", "travel");
    /** The filters of GET /discover/search; those of VENUE_KEYS also apply to venue rows. */
    static final Set<String> SEARCH_KEYS = Set.of("nickname", "profileType", "country", "city", "region", "province", "scope", "composition", "identity",
        "orientation", "orientation1", "orientation2", "seeking", "mutual", "role", "lifestyle", "activity", "minAge", "maxAge", "online", "verified", "new", "tonight", "travel", "offset");
    static final Set<String> VENUE_KEYS = Set.of("nickname", "profileType", "country", "city", "region", "province", "scope", "activity", "offset");

    /** One Last Minute as POST /last-minute stores it. */
    private static final class LastMinute { String kind, country, province, city, lookingFor, message; int days; List<String> venueIds; Instant created, updated, expires; }

    /** One tonight entry: its place, and the types wanted ("types:A|B") or "profile" for the normal seeks. */
    private static final class Tonight { String place, areaLabel, lookingFor; Instant expires; }

    private final Backend b;
    private final Map<String, LastMinute> lastMinutes = new LinkedHashMap<>();
    /** Account id -> tonight entry, oldest post first. */
    private final Map<String, Tonight> tonights = new LinkedHashMap<>();

    DiscoverRoutes(Backend b) { this.b = b; }

    @Override public Backend.Reply handle(Backend.Call c) throws Exception {
        if (c.is("GET", "/discover/new-couples")) return Backend.Reply.ok(newCouples(c.user(), c.query));
        if (c.is("GET", "/discover/last-minute/compatible")) return Backend.Reply.ok(compatibleLastMinutes(c.user(), c.query));
        if (c.is("GET", "/discover/tonight/compatible")) return Backend.Reply.ok(compatibleTonight(c.user()));
        if (c.is("GET", "/discover/search")) return search(c.user(), c.query);
        if (c.is("GET", "/last-minute/me")) return Backend.Reply.ok(Backend.obj("last_minute", orNull(lastMinute(c.user()))));
        if (c.is("POST", "/last-minute")) return publish(c.user(), c.body());
        if (c.is("DELETE", "/last-minute")) return Backend.Reply.ok(Backend.obj("deleted", lastMinutes.remove(c.user().id) != null));
        if (c.is("GET", "/last-minute/*")) {
            c.user();
            Account a = b.account(c.arg(0));
            return a == null ? Backend.Reply.error(404, "not_found") : Backend.Reply.ok(Backend.obj("last_minute", orNull(lastMinute(a))));
        }
        if (c.is("POST", "/tonight")) return tonight(c.user(), c.body());
        if (c.is("DELETE", "/tonight")) { Account me = c.user(); return Backend.Reply.ok(Backend.obj("deleted", tonights.remove(me.id) != null)); }
        return null;
    }

    /** The account's unexpired tonight entry (its place among its keys), or null. ProfileRoutes shows it on the profile. */
    JSONObject tonight(String accountId) {
        Tonight t = activeTonight(accountId);
        if (t == null) return null;
        return Backend.obj("place", t.place, "area_label", t.areaLabel, "looking_for", String.join(", ", wanted(b.account(accountId))), "expires_at", t.expires.toString());
    }

    /** Ends the account's tonight entry (a profile-type change switches Stasera off). */
    void endTonight(String accountId) { tonights.remove(accountId); }

    private static Object orNull(Object o) { return o == null ? JSONObject.NULL : o; }

    private Instant now() { return b.now().truncatedTo(ChronoUnit.SECONDS); }

    private Tonight activeTonight(String accountId) {
        Tonight t = tonights.get(accountId);
        return t != null && t.expires.isAfter(b.now()) && b.account(accountId) != null ? t : null;
    }

    /** Newest accounts first, the gone ones aside. */
    private List<Account> newestFirst() { List<Account> all = new ArrayList<>(b.accounts.values()); Collections.reverse(all); return all; }

    private boolean joinedRecently(Account a) { return a.createdAt != null && a.createdAt.isAfter(b.now().minus(NEW)); }

    /** True when the asked text is blank or the stored one contains it, case aside. */
    static boolean has(String stored, String asked) {
        asked = asked == null ? "" : asked.trim().toLowerCase(Locale.ROOT);
        return asked.isEmpty() || stored != null && stored.toLowerCase(Locale.ROOT).contains(asked);
    }

    /** The asked area (country, province, city parameters) holds the place; a province counts only where the place has one. */
    static boolean inArea(Map<String, String> q, String country, String province, String city) {
        return has(country, q.get("country")) && (province.isEmpty() || has(province, q.get("province"))) && has(city, q.get("city"));
    }

    /** The types the account looks for now: its tonight choice while active, else its seeks. */
    private List<String> wanted(Account a) {
        Tonight t = activeTonight(a.id);
        if (t != null && t.lookingFor.startsWith("types:")) return Arrays.asList(t.lookingFor.substring(6).split("\\|"));
        return a.seeks;
    }

    /** Whether x wants a profile of type t: venues and hotels welcome everyone and are welcome to all. */
    static boolean wants(Account x, List<String> types, String t) {
        return x.business() || Account.business(t) || types.contains(t);
    }

    static boolean mutual(Account a, List<String> aWants, Account me, List<String> meWants) {
        return wants(a, aWants, me.profileType) && wants(me, meWants, a.profileType);
    }

    private JSONArray newCouples(Account me, Map<String, String> q) {
        JSONArray out = new JSONArray();
        for (Account a : newestFirst())
            if (out.length() < NEW_COUPLES && a != me && "Coppia".equals(a.profileType) && joinedRecently(a) && inArea(q, a.country, a.province, a.city))
                out.put(Backend.obj("user_id", a.id, "display_name", a.displayName, "city", a.city));
        return out;
    }

    private JSONArray compatibleLastMinutes(Account me, Map<String, String> q) {
        List<Object[]> found = new ArrayList<>();
        for (Map.Entry<String, LastMinute> e : lastMinutes.entrySet()) {
            Account a = b.account(e.getKey());
            LastMinute m = e.getValue();
            JSONObject item = a == null || a == me ? null : lastMinute(a);
            if (item != null && inArea(q, m.country, m.province, m.city) && mutual(a, a.seeks, me, me.seeks)) found.add(new Object[]{m.updated, item});
        }
        found.sort((x, y) -> ((Instant) y[0]).compareTo((Instant) x[0]));
        JSONArray out = new JSONArray();
        for (Object[] f : found) out.put(f[1]);
        return out;
    }

    private JSONArray compatibleTonight(Account me) {
        JSONArray out = new JSONArray();
        List<String> ids = new ArrayList<>(tonights.keySet());
        Collections.reverse(ids);
        for (String id : ids) {
            Account a = b.account(id);
            Tonight t = activeTonight(id);
            if (t != null && a != me && mutual(a, wanted(a), me, wanted(me)))
                out.put(Backend.obj("user_id", a.id, "display_name", a.displayName, "place", t.place, "profile_type", a.profileType, "country", a.country, "city", a.city));
        }
        return out;
    }

    /** The account's unexpired Last Minute as the app reads it, with its venue tags, or null. */
    private JSONObject lastMinute(Account a) {
        LastMinute m = lastMinutes.get(a.id);
        if (m == null || !m.expires.isAfter(b.now())) return null;
        JSONArray tags = new JSONArray();
        for (String id : m.venueIds) {
            JSONObject v = b.venues.venue(id);
            if (v != null) tags.put(Backend.obj("id", id, "name", v.optString("name"), "owner_user", v.optString("owner_user")));
        }
        return Backend.obj("user_id", a.id, "display_name", a.displayName, "kind", m.kind, "country", m.country, "province", m.province, "city", m.city,
            "looking_for", m.lookingFor, "message", m.message, "duration_days", m.days, "venue_ids", new JSONArray(m.venueIds), "tags", tags,
            "created_at", m.created.toString(), "updated_at", m.updated.toString(), "expires_at", m.expires.toString());
    }

    /** Upserts the caller's Last Minute: 1-31 days, a country and a city, up to 10 existing venues. */
    private Backend.Reply publish(Account me, JSONObject f) {
        String kind = f.optString("kind", "serata"), country = f.optString("country").trim(), city = f.optString("city").trim(), message = f.optString("message").trim();
        int days = f.optInt("days", 0);
        if (!KINDS.contains(kind)) return Backend.Reply.error(400, "invalid_kind");
        if (days < 1 || days > 31) return Backend.Reply.error(400, "invalid_days");
        if (country.isEmpty() || city.isEmpty()) return Backend.Reply.error(400, "zone_required");
        if (message.length() > 1000) return Backend.Reply.error(400, "message_too_long");
        List<String> venues = new ArrayList<>(new LinkedHashSet<>(Backend.strings(f.optJSONArray("venueIds"))));
        if (venues.size() > 10) return Backend.Reply.error(400, "too_many_tags");
        for (String id : venues) if (b.venues.venue(id) == null) return Backend.Reply.error(400, "unknown_venue");
        LastMinute old = lastMinutes.get(me.id), m = new LastMinute();
        m.kind = kind; m.country = country; m.province = f.optString("province").trim(); m.city = city;
        m.lookingFor = f.optString("lookingFor").trim(); m.message = message; m.days = days; m.venueIds = venues;
        m.updated = now();
        m.created = old != null && old.expires.isAfter(b.now()) ? old.created : m.updated;
        m.expires = m.updated.plusSeconds(days * 86400L);
        lastMinutes.put(me.id, m);
        return Backend.Reply.ok(Backend.obj("last_minute", lastMinute(me)));
    }

    /** Upserts the caller's tonight entry, expiring after its hours (8 unless given, at most a day). */
    private Backend.Reply tonight(Account me, JSONObject f) {
        String place = f.optString("place").trim(), looking = f.optString("lookingFor", "profile").trim();
        int hours = f.optInt("hours", 8);
        if (place.isEmpty()) return Backend.Reply.error(400, "place_required");
        if (hours < 1 || hours > 24) return Backend.Reply.error(400, "invalid_hours");
        if (looking.isEmpty()) looking = "profile";
        if (!looking.equals("profile") && !(looking.startsWith("types:") && AccountRoutes.PROFILE_TYPES.containsAll(Arrays.asList(looking.substring(6).split("\\|")))))
            return Backend.Reply.error(400, "invalid_looking_for");
        Tonight t = new Tonight();
        t.place = place; t.areaLabel = f.optString("areaLabel").trim(); t.lookingFor = looking;
        t.expires = now().plus(Duration.ofHours(hours));
        tonights.remove(me.id);
        tonights.put(me.id, t);
        return Backend.Reply.ok(Backend.obj("tonight", tonight(me.id)));
    }

    /** The result family of an account for the search's scope. */
    static String family(String profileType) {
        return "Professionista".equals(profileType) ? "professionals" : "Locale / Club".equals(profileType) ? "venues" : "Hotel / Resort".equals(profileType) ? "hotels" : "people";
    }

    /** An age bound of the search: null when absent, -1 when it is no age of 18-99. */
    static Integer age(String v) {
        if (v == null) return null;
        return v.matches("\\d{1,3}") && Integer.parseInt(v) >= 18 && Integer.parseInt(v) <= 99 ? Integer.parseInt(v) : -1;
    }

    private Backend.Reply search(Account me, Map<String, String> q) {
        for (Map.Entry<String, String> e : q.entrySet())
            if (!SEARCH_KEYS.contains(e.getKey()) || FLAGS.contains(e.getKey()) && !"true".equals(e.getValue())) return Backend.Reply.error(400, "invalid_filter");
        String scope = q.get("scope"), offsetText = q.getOrDefault("offset", "0");
        Integer min = age(q.get("minAge")), max = age(q.get("maxAge"));
        if (scope != null && !SCOPES.contains(scope)) return Backend.Reply.error(400, "invalid_filter");
        if (Integer.valueOf(-1).equals(min) || Integer.valueOf(-1).equals(max) || min != null && max != null && min > max) return Backend.Reply.error(400, "invalid_age_range");
        if (!offsetText.matches("\\d{1,9}")) return Backend.Reply.error(400, "invalid_offset");
        List<JSONObject> rows = new ArrayList<>();
        for (Account a : newestFirst())
            if (a != me && matches(me, a, q, min, max))
                rows.add(Backend.obj("kind", "profile", "user_id", a.id, "display_name", a.displayName, "profile_type", a.profileType, "country", a.country, "province", a.province, "city", a.city));
        if (VENUE_KEYS.containsAll(q.keySet()))
            for (JSONObject v : b.venues.all()) {
                Account owner = b.account(v.optString("owner_user"));
                String type = owner != null && "Hotel / Resort".equals(owner.profileType) ? "Hotel / Resort" : "Locale / Club";
                String where = v.optString("area") + " · " + (owner == null ? "" : owner.country + " · " + owner.province + " · " + owner.city + " · " + owner.searchDetails.optString("region"));
                if ((scope == null || scope.equals(family(type))) && has(v.optString("name"), q.get("nickname")) && (!q.containsKey("profileType") || type.equals(q.get("profileType")))
                    && has(where, q.get("country")) && has(where, q.get("city")) && has(where, q.get("region")) && has(where, q.get("province"))
                    && (!q.containsKey("activity") || owner != null && q.get("activity").equals(owner.searchDetails.optString("activity"))))
                    rows.add(Backend.obj("kind", "venue", "id", v.optString("id"), "display_name", v.optString("name"), "profile_type", type,
                        "area", v.optString("area"), "description", v.optString("description"), "owner_user", v.optString("owner_user")));
            }
        int total = rows.size(), from = Math.min(total, Integer.parseInt(offsetText)), to = Math.min(total, from + PAGE);
        return Backend.Reply.ok(Backend.obj("items", new JSONArray(rows.subList(from, to)), "total", total, "nextOffset", to < total ? (Object) to : JSONObject.NULL));
    }

    /** The orientations of the account's members: [member 1, member 2] for a couple, [own] otherwise. */
    static List<String> orientations(Account a) {
        if ("Coppia".equals(a.profileType)) return Arrays.asList(a.details.optString("orientation_female"), a.details.optString("orientation_male"));
        return Collections.singletonList(a.details.optString("orientation"));
    }

    /** The declared ages: both of a couple, the own otherwise; none for a venue or hotel, nor while hidden (showAge off), so a range cannot reveal them. */
    static List<Integer> ages(Account a) {
        if (a.business() || !a.showAge) return Collections.emptyList();
        if ("Coppia".equals(a.profileType)) return Arrays.asList(a.details.optInt("age_female"), a.details.optInt("age_male"));
        return Collections.singletonList(a.details.optInt("age"));
    }

    static boolean listed(JSONObject details, String key, String asked) {
        return asked == null || Backend.strings(details.optJSONArray(key)).contains(asked);
    }

    static boolean same(String stored, String asked) { return asked == null || asked.equals(stored); }

    /** Whether the account meets every filter of the search, on its declared data only. */
    private boolean matches(Account me, Account a, Map<String, String> q, Integer min, Integer max) {
        List<String> orient = orientations(a);
        JSONObject sd = a.searchDetails;
        if (!same(family(a.profileType), q.get("scope")) || !has(a.displayName, q.get("nickname")) || !same(a.profileType, q.get("profileType"))) return false;
        if (!has(a.country, q.get("country")) || !has(a.city, q.get("city")) || !has(a.province, q.get("province")) || !has(sd.optString("region"), q.get("region"))) return false;
        if (!same(sd.optString("composition"), q.get("composition")) || !same(sd.optString("activity"), q.get("activity"))) return false;
        if (!listed(sd, "identities", q.get("identity")) || !listed(sd, "roles", q.get("role")) || !listed(sd, "lifestyles", q.get("lifestyle"))) return false;
        if (q.containsKey("orientation") && !orient.contains(q.get("orientation")) || !same(orient.get(0), q.get("orientation1"))) return false;
        if (q.containsKey("orientation2") && (orient.size() < 2 || !orient.get(1).equals(q.get("orientation2")))) return false;
        if (q.containsKey("seeking") && !a.seeks.contains(q.get("seeking")) || q.containsKey("mutual") && !mutual(a, a.seeks, me, me.seeks)) return false;
        if (min != null || max != null) {
            List<Integer> ages = ages(a);
            if (ages.isEmpty()) return false;
            for (int age : ages) if (age < (min == null ? 18 : min) || age > (max == null ? 99 : max)) return false;
        }
        if (q.containsKey("online") && !b.profiles.online(a)) return false;
        if (q.containsKey("verified") && !a.verified || q.containsKey("new") && !joinedRecently(a)) return false;
        if (q.containsKey("tonight") && activeTonight(a.id) == null) return false;
        LastMinute lm = lastMinutes.get(a.id);
        return !q.containsKey("travel") || lm != null && lm.expires.isAfter(b.now()) && "viaggio".equals(lm.kind);
    }
}
