/*
 * Part of the backend replacement (see Backend): the routes for accounts, sign-in, mail codes and
 * the own profile and settings.
 */
package com.obvozo.stubs;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountRoutes implements Backend.Routes {
    static final List<String> PROFILE_TYPES = Arrays.asList("Coppia", "Singola", "Singolo", "Gay", "Lesbica", "Trans", "Trav / Crossdresser", "Professionista", "Locale / Club", "Hotel / Resort");
    static final List<String> ORIENTATIONS = Arrays.asList("Etero", "Gay", "Lesbica", "Bisex", "Bisex attivo", "Bisex passivo", "Bicurioso/a", "Pansessuale", "Asessuale", "Demisessuale", "In esplorazione", "Altro", "Soft");
    static final Duration CODE_LIFE = Duration.ofMinutes(15);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A registration waiting for its emailed code. */
    private static final class Pending { JSONObject form; String email, code; Instant expires, sent; int attempts; }
    /** A password reset waiting for its emailed code. */
    private static final class Reset { String code; Instant expires; int attempts; }

    private final Backend b;
    private final Map<String, Pending> pending = new HashMap<>();
    /** Account id -> its password reset. */
    private final Map<String, Reset> resets = new HashMap<>();

    AccountRoutes(Backend b) { this.b = b; }

    @Override public Backend.Reply handle(Backend.Call c) throws Exception {
        if (c.is("GET", "/auth/config")) return Backend.Reply.ok(Backend.obj("emailVerificationRequired", true));
        if (c.is("POST", "/auth/register")) return register(c.body());
        if (c.is("POST", "/auth/verify-email")) return verify(c.body());
        if (c.is("POST", "/auth/resend-email")) return resend(c.body());
        if (c.is("POST", "/auth/login")) return login(c.body());
        if (c.is("GET", "/me")) { Account me = c.user(); return Backend.Reply.ok(Backend.obj("user", Backend.obj("id", me.id, "email", me.email), "profile", me.profileJson())); }
        if (c.is("POST", "/auth/forgot-password")) return forgot(c.body());
        if (c.is("POST", "/auth/reset-password")) return reset(c.body());
        if (c.is("PATCH", "/me/profile")) return editProfile(c.user(), c.body());
        if (c.is("PATCH", "/me/province")) { Account me = c.user(); me.province = text(c.body(), "province", me.province); return Backend.Reply.ok(Backend.obj("profile", me.profileJson())); }
        if (c.is("GET", "/me/membership")) { Account me = c.user(); String status = me.membership(b.now());
            return Backend.Reply.ok("trial".equals(status) ? Backend.obj("status", status, "days_remaining", (Duration.between(b.now(), me.createdAt.plus(Account.TRIAL)).toSeconds() + 86399) / 86400) : Backend.obj("status", status)); }
        if (c.is("GET", "/me/profile-details")) return Backend.Reply.ok(Backend.obj("profile_details", c.user().details));
        if (c.is("PUT", "/me/profile-details")) {
            Account me = c.user(); JSONObject d = details(me.profileType, c.body());
            if (d == null) return Backend.Reply.error(400, "invalid_profile_details");
            me.details = d; return Backend.Reply.ok(Backend.obj("profile_details", d));
        }
        if (c.is("GET", "/me/privacy")) return Backend.Reply.ok(Backend.obj("showAge", c.user().showAge));
        if (c.is("PATCH", "/me/privacy")) {
            Account me = c.user(); Object show = c.body().opt("showAge");
            if (!(show instanceof Boolean)) return Backend.Reply.error(400, "invalid_privacy");
            me.showAge = (Boolean) show; return Backend.Reply.ok(Backend.obj("showAge", me.showAge));
        }
        if (c.is("PUT", "/me/profile-type")) return changeType(c.user(), c.body());
        if (c.is("DELETE", "/me/account")) {
            Account me = c.user();
            if (!me.password.equals(c.body().optString("password"))) return Backend.Reply.error(401, "invalid_password");
            b.revokeSessions(me); b.accounts.remove(me.id); resets.remove(me.id);
            return Backend.Reply.ok(Backend.obj("deleted", true));
        }
        if (c.is("POST", "/me/profile-media")) {
            Account me = c.user(); String kind = c.body().optString("kind"), data = image(c.body());
            if (!kind.equals("avatar") && !kind.equals("cover") || data == null) return Backend.Reply.error(400, "invalid_media");
            if (kind.equals("avatar")) me.avatar = data; else me.cover = data;
            return Backend.Reply.ok(media(me));
        }
        if (c.is("DELETE", "/me/profile-media/*")) {
            Account me = c.user(); boolean avatar = c.arg(0).equals("avatar");
            if ((avatar ? me.avatar : c.arg(0).equals("cover") ? me.cover : null) == null) return Backend.Reply.error(404, "not_found");
            if (avatar) me.avatar = null; else me.cover = null;
            return Backend.Reply.ok(media(me));
        }
        if (c.is("GET", "/profiles/*/profile-media")) { Account a = b.account(c.arg(0)); return a == null ? Backend.Reply.error(404, "not_found") : Backend.Reply.ok(media(a)); }
        if (c.is("GET", "/gallery/*/public")) {
            Account a = b.account(c.arg(0));
            if (a == null) return Backend.Reply.error(404, "not_found");
            JSONArray out = new JSONArray();
            for (JSONObject item : a.gallery) if (!item.optBoolean("private")) out.put(item);
            return Backend.Reply.ok(out);
        }
        if (c.is("POST", "/gallery/items")) return addGalleryItem(c.user(), c.body());
        if (c.is("DELETE", "/gallery/items/*")) {
            Account me = c.user(); String id = c.arg(0);
            if (me.gallery.removeIf(item -> id.equals(item.optString("id")))) return Backend.Reply.ok(Backend.obj("deleted", true));
            for (Account a : b.accounts.values()) for (JSONObject item : a.gallery) if (id.equals(item.optString("id"))) return Backend.Reply.error(403, "not_owner");
            return Backend.Reply.error(404, "not_found");
        }
        if (c.is("GET", "/profiles/*/search-details")) { c.user(); Account a = b.account(c.arg(0)); return a == null ? Backend.Reply.error(404, "not_found") : Backend.Reply.ok(searchDetails(a)); }
        if (c.is("PUT", "/me/search-details")) return saveSearchDetails(c.user(), c.body());
        if (c.is("GET", "/me/public-contacts")) return Backend.Reply.ok(contacts(c.user()));
        if (c.is("PUT", "/me/public-contacts")) return saveContacts(c.user(), c.body());
        return null;
    }

    static String code() { return String.format("%06d", RANDOM.nextInt(1_000_000)); }

    /** True for no phone or one with + and the international prefix (spaces aside). */
    static boolean phone(String p) { p = p.replace(" ", ""); return p.isEmpty() || p.matches("\\+[0-9]{6,15}"); }

    /** True for no Telegram name or one of 5-32 letters, digits and _ (an @ in front aside). */
    static boolean telegram(String t) { t = t.trim().replaceFirst("^@", ""); return t.isEmpty() || t.matches("[A-Za-z0-9_]{5,32}"); }

    /** True for an address of the form name@domain.tld (sign-up, password reset, help requests). */
    static boolean email(String e) { return e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    Account byEmail(String email) { for (Account a : b.accounts.values()) if (a.email.equalsIgnoreCase(email)) return a; return null; }

    Account byPhone(String phone) { for (Account a : b.accounts.values()) if (!a.phone.isEmpty() && a.phone.equals(phone)) return a; return null; }

    /** The error code the wizard's form earns, or null when the account can be made. */
    String refusal(JSONObject f) {
        String email = f.optString("email").trim(), phone = f.optString("phone").trim();
        if (!email(email) || f.optString("password").length() < 8) return "email_password_required";
        if (f.optString("firstName").trim().isEmpty() || f.optString("lastName").trim().isEmpty() || f.optString("birthDate").trim().isEmpty()) return "private_identity_required";
        try { if (Period.between(LocalDate.parse(f.optString("birthDate").trim()), LocalDate.now(b.clock)).getYears() < 18) return "adult_birth_date_required"; }
        catch (Exception e) { return "adult_birth_date_required"; }
        if (!phone(phone) || !phone(f.optString("whatsapp"))) return "phone_international_required";
        if (!telegram(f.optString("telegram"))) return "invalid_profile";
        if (byEmail(email) != null) return "email_exists";
        if (!phone.isEmpty() && byPhone(phone.replace(" ", "")) != null) return "email_or_phone_exists";
        if (!PROFILE_TYPES.contains(f.optString("profileType")) || f.optString("displayName").trim().isEmpty() || details(f.optString("profileType"), f) == null
            || !PROFILE_TYPES.subList(0, 8).containsAll(Backend.strings(f.optJSONArray("seeks")))) return "invalid_profile";
        for (Pending p : pending.values()) if (p.email.equalsIgnoreCase(email) && p.expires.isAfter(b.now())) return "verification_pending";
        return null;
    }

    private Backend.Reply register(JSONObject f) {
        String refused = refusal(f);
        if (refused != null) return Backend.Reply.error("email_exists".equals(refused) || "email_or_phone_exists".equals(refused) || "verification_pending".equals(refused) ? 409 : 400, refused);
        Pending p = new Pending();
        p.form = f; p.email = f.optString("email").trim(); String id = Backend.newId();
        pending.put(id, p);
        send(id, p);
        return Backend.Reply.ok(Backend.obj("verificationRequired", true, "registrationId", id));
    }

    private void send(String id, Pending p) {
        p.code = code(); p.sent = b.now(); p.expires = p.sent.plus(CODE_LIFE); p.attempts = 0;
        b.mail(p.email, p.code, "Obvozo: il tuo codice di conferma è " + p.code + " · obvozo://verify?registration=" + id + "&code=" + p.code);
    }

    private Backend.Reply verify(JSONObject f) {
        String id = f.optString("registrationId");
        Pending p = pending.get(id);
        if (p == null) return Backend.Reply.error(400, "invalid_verification");
        if (p.expires.isBefore(b.now())) return Backend.Reply.error(410, "verification_expired");
        if (p.attempts >= 5) return Backend.Reply.error(429, "too_many_attempts");
        if (!p.code.equals(f.optString("code"))) { p.attempts++; return Backend.Reply.error(400, "invalid_verification"); }
        pending.remove(id);
        if (byEmail(p.email) != null) return Backend.Reply.error(409, "email_exists");
        Account a = create(p.form);
        return Backend.Reply.ok(session(a));
    }

    private Backend.Reply resend(JSONObject f) {
        String id = f.optString("registrationId");
        Pending p = pending.get(id);
        if (p == null) return Backend.Reply.error(400, "invalid_verification");
        if (p.sent.plusSeconds(60).isAfter(b.now())) return Backend.Reply.error(429, "resend_limited");
        send(id, p);
        return Backend.Reply.ok(Backend.obj("sent", true));
    }

    /** The session reply of sign-in and email confirmation. */
    JSONObject session(Account a) {
        return Backend.obj("token", b.newSession(a), "user", Backend.obj("id", a.id, "email", a.email), "profile", a.profileJson());
    }

    /** Makes the account from the wizard's form: profile, details, seeks, place, bio and escort contacts. */
    private Account create(JSONObject f) {
        Account a = new Account();
        a.email = f.optString("email").trim(); a.password = f.optString("password"); a.phone = f.optString("phone").trim().replace(" ", "");
        a.displayName = f.optString("displayName").trim(); a.profileType = f.optString("profileType");
        a.country = f.optString("country").trim(); a.province = f.optString("province").trim(); a.city = f.optString("city").trim(); a.bio = f.optString("bio").trim();
        a.seeks.addAll(Backend.strings(f.optJSONArray("seeks")));
        a.details = details(a.profileType, f);
        if (a.professional()) { a.whatsapp = f.optString("whatsapp").replace(" ", ""); a.telegram = f.optString("telegram").trim().replaceFirst("^@", ""); a.shareWhatsapp = f.optBoolean("shareWhatsapp"); a.shareTelegram = f.optBoolean("shareTelegram"); }
        a.createdAt = b.now();
        b.accounts.put(a.id, a);
        return a;
    }

    private Backend.Reply login(JSONObject f) {
        String login = f.optString("email").trim();
        Account a = login.contains("@") ? byEmail(login) : byPhone(login.replace(" ", ""));
        if (a == null || !a.password.equals(f.optString("password"))) return Backend.Reply.error(401, "invalid_credentials");
        return Backend.Reply.ok(session(a));
    }

    /** A 15-minute code to the address when it names an account; the same answer either way. */
    private Backend.Reply forgot(JSONObject f) {
        String email = f.optString("email").trim();
        if (!email(email)) return Backend.Reply.error(400, "email_required");
        Account a = byEmail(email);
        if (a != null) {
            Reset r = new Reset(); r.code = code(); r.expires = b.now().plus(CODE_LIFE);
            resets.put(a.id, r);
            b.mail(a.email, r.code, "Obvozo: il codice per la nuova password è " + r.code + " (valido 15 minuti)");
        }
        return Backend.Reply.ok(Backend.obj("sent", true));
    }

    /** A new password for the emailed code; every old token of the account stops working. */
    private Backend.Reply reset(JSONObject f) {
        String password = f.optString("password");
        if (password.length() < 8 || !password.equals(f.optString("passwordConfirmation"))) return Backend.Reply.error(400, "email_password_required");
        Account a = byEmail(f.optString("email").trim());
        Reset r = a == null ? null : resets.get(a.id);
        if (r == null) return Backend.Reply.error(400, "invalid_code");
        if (r.expires.isBefore(b.now())) { resets.remove(a.id); return Backend.Reply.error(410, "code_expired"); }
        if (r.attempts >= 5) return Backend.Reply.error(429, "too_many_attempts");
        if (!r.code.equals(f.optString("code").trim())) { r.attempts++; return Backend.Reply.error(400, "invalid_code"); }
        resets.remove(a.id);
        a.password = password;
        b.revokeSessions(a);
        return Backend.Reply.ok(Backend.obj("reset", true));
    }

    /** The form's value of a text field, trimmed, or the current value when the key is absent. */
    static String text(JSONObject f, String key, String current) {
        Object v = f.opt(key);
        if (v == null) return current;
        if (!(v instanceof String)) throw new IllegalArgumentException(key);
        return ((String) v).trim();
    }

    /** A partial update of the own profile: absent keys stay as they are. The type changes only through PUT /me/profile-type. */
    private Backend.Reply editProfile(Account me, JSONObject f) throws JSONException {
        String name = text(f, "displayName", me.displayName), country = text(f, "country", me.country), city = text(f, "city", me.city);
        String bio = text(f, "bio", me.bio), interests = text(f, "interestsText", me.interestsText), lookingFor = text(f, "lookingForText", me.lookingForText);
        if (f.has("displayName") && name.isEmpty() || f.has("country") && country.isEmpty() || f.has("city") && city.isEmpty()) return Backend.Reply.error(400, "profile_required");
        List<String> seeks = f.has("seeks") ? Backend.strings(f.getJSONArray("seeks")) : me.seeks;
        if (!PROFILE_TYPES.subList(0, 8).containsAll(seeks)) return Backend.Reply.error(400, "invalid_seeks");
        me.displayName = name; me.country = country; me.city = city; me.bio = bio; me.interestsText = interests; me.lookingForText = lookingFor;
        if (f.has("seeks")) { me.seeks.clear(); me.seeks.addAll(new LinkedHashSet<>(seeks)); }
        return Backend.Reply.ok(Backend.obj("profile", me.profileJson()));
    }

    /**
     * The profile details (as GET /me/profile-details answers them) that a form gives for the
     * type: none for a business, two ages and orientations for Coppia, else one. Null when an age
     * is outside 18-99 or an orientation is unknown.
     */
    static JSONObject details(String type, JSONObject f) {
        if (Account.business(type)) return new JSONObject();
        JSONObject d = "Coppia".equals(type)
            ? Backend.obj("age_female", f.optInt("ageFemale"), "age_male", f.optInt("ageMale"), "orientation_female", f.optString("orientationFemale"), "orientation_male", f.optString("orientationMale"))
            : Backend.obj("age", f.optInt("age"), "orientation", f.optString("orientation"));
        for (java.util.Iterator<String> keys = d.keys(); keys.hasNext(); ) {
            String k = keys.next(); Object v = d.opt(k);
            if (k.startsWith("age") ? (Integer) v < 18 || (Integer) v > 99 : !ORIENTATIONS.contains(v)) return null;
        }
        return d;
    }

    /** A person's new type with its new details; Maps and Stasera are switched off. Escorts and businesses keep theirs. */
    private Backend.Reply changeType(Account me, JSONObject f) {
        if (me.professional() || me.business()) return Backend.Reply.error(403, "profile_type_locked");
        String next = f.optString("profileType");
        if (!PROFILE_TYPES.subList(0, 7).contains(next)) return Backend.Reply.error(400, "invalid_profile_type");
        JSONObject d = details(next, f);
        if (d == null) return Backend.Reply.error(400, "invalid_profile_details");
        me.profileType = next; me.details = d;
        b.discover.endTonight(me.id);
        b.profiles.hideNearby(me.id);
        return Backend.Reply.ok(Backend.obj("profile", me.profileJson(), "profile_details", d));
    }

    /** The Base64 data of an upload, or null when it is missing; data that is not Base64 is refused as a bad request. */
    static String image(JSONObject f) {
        String data = f.optString("data");
        if (data.isEmpty()) return null;
        Base64.getDecoder().decode(data);
        return data;
    }

    /** GET /profiles/{id}/profile-media: each of avatar and cover only when it exists. */
    static JSONObject media(Account a) throws JSONException {
        JSONObject o = new JSONObject();
        if (a.avatar != null) o.put("avatar", Backend.obj("mime", "image/jpeg", "data", a.avatar));
        if (a.cover != null) o.put("cover", Backend.obj("mime", "image/jpeg", "data", a.cover));
        return o;
    }

    /** Stores a photo or video; the profile shows four public photos, so a fifth is refused. */
    private Backend.Reply addGalleryItem(Account me, JSONObject f) {
        String mime = f.optString("mime", "image/jpeg"), data = image(f);
        boolean hidden = f.optBoolean("private");
        if (data == null || !mime.matches("(image|video)/[a-z0-9.+-]+") || !hidden && !mime.startsWith("image/")) return Backend.Reply.error(400, "invalid_media");
        if (!hidden && me.gallery.stream().filter(i -> !i.optBoolean("private")).count() >= 4) return Backend.Reply.error(409, "gallery_full");
        JSONObject item = Backend.obj("id", Backend.newId(), "mime", mime, "data", data, "private", hidden);
        me.gallery.add(item);
        return Backend.Reply.ok(Backend.obj("id", item.optString("id"), "mime", mime, "private", hidden));
    }

    static final String[] SEARCH_TEXTS = {"composition", "activity", "region"}, SEARCH_LISTS = {"identities", "roles", "lifestyles"};

    /** The flat search details, every key present. */
    static JSONObject searchDetails(Account a) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : SEARCH_TEXTS) o.put(k, a.searchDetails.optString(k));
        for (String k : SEARCH_LISTS) o.put(k, new JSONArray(Backend.strings(a.searchDetails.optJSONArray(k))));
        return o;
    }

    /** Replaces the search details: a text left out is cleared, lists are kept without repeats. */
    private Backend.Reply saveSearchDetails(Account me, JSONObject f) throws JSONException {
        JSONObject d = new JSONObject();
        for (String k : SEARCH_TEXTS) d.put(k, text(f, k, ""));
        for (String k : SEARCH_LISTS) {
            LinkedHashSet<String> values = new LinkedHashSet<>();
            if (f.has(k)) for (String v : Backend.strings(f.getJSONArray(k))) { if (v.isBlank()) return Backend.Reply.error(400, "invalid_search_details"); values.add(v.trim()); }
            d.put(k, new JSONArray(values));
        }
        me.searchDetails = d;
        return Backend.Reply.ok(searchDetails(me));
    }

    /** The own public contacts as the editor reads them. */
    static JSONObject contacts(Account a) {
        return Backend.obj("address", a.contactAddress, "phone", a.contactPhone, "whatsapp", a.whatsapp, "telegram", a.telegram,
            "share_whatsapp", a.shareWhatsapp, "share_telegram", a.shareTelegram, "map_enabled", a.mapEnabled);
    }

    /**
     * Saves the contacts of an escort or a business: phones with + and the international prefix,
     * a Telegram name without @. A map point needs its coordinates; the app always sends none.
     */
    private Backend.Reply saveContacts(Account me, JSONObject f) {
        if (!me.professional() && !me.business()) return Backend.Reply.error(403, "contacts_not_available");
        String phone = text(f, "phone", "").replace(" ", ""), whatsapp = text(f, "whatsapp", "").replace(" ", ""), telegram = text(f, "telegram", "").replaceFirst("^@", "");
        if (!phone(phone) || !phone(whatsapp)) return Backend.Reply.error(400, "phone_international_required");
        if (!telegram(telegram)) return Backend.Reply.error(400, "invalid_telegram");
        boolean map = f.optBoolean("mapEnabled");
        double lat = f.optDouble("latitude"), lon = f.optDouble("longitude");
        if (map && !(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) return Backend.Reply.error(400, "map_point_required");
        me.contactAddress = text(f, "address", ""); me.contactPhone = phone; me.whatsapp = whatsapp; me.telegram = telegram; me.mapEnabled = map;
        if (map) { me.latitude = lat; me.longitude = lon; }
        if (me.professional()) { me.shareWhatsapp = f.optBoolean("shareWhatsapp", me.shareWhatsapp); me.shareTelegram = f.optBoolean("shareTelegram", me.shareTelegram); }
        return Backend.Reply.ok(contacts(me));
    }
}
