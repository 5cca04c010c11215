/*
 * Part of the backend replacement (see Backend): one account as the in-memory store keeps it.
 */
package com.obvozo.stubs;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class Account {
    final String id = Backend.newId();
    String email = "", phone = "", password = "";
    String displayName = "", profileType = "", country = "", province = "", city = "";
    String bio = "", interestsText = "", lookingForText = "";
    final List<String> seeks = new ArrayList<>();
    /** age, orientation (single types) or age_female, age_male, orientation_female, orientation_male (Coppia). */
    JSONObject details = new JSONObject();
    boolean showAge = false;
    /** composition, activity, region, identities, roles, lifestyles as PUT /me/search-details stores them. */
    JSONObject searchDetails = new JSONObject();
    /** Public contacts: address, phone, whatsapp, telegram and the map point of a venue or escort. */
    String contactAddress = "", contactPhone = "", whatsapp = "", telegram = "";
    boolean shareWhatsapp = false, shareTelegram = false, mapEnabled = false;
    double latitude, longitude;
    /** Base64 JPEG images, or null when none. */
    String avatar, cover;
    /** Photos and videos: {id, mime, data, private}. */
    final List<JSONObject> gallery = new ArrayList<>();
    final List<JSONObject> notifications = new ArrayList<>();
    Instant createdAt, lastSeen;
    boolean verified = true;

    /** The business types, Locale / Club and Hotel / Resort. */
    static boolean business(String type) { return "Locale / Club".equals(type) || "Hotel / Resort".equals(type); }

    boolean business() { return business(profileType); }

    boolean professional() { return "Professionista".equals(profileType); }

    /** The free period of every new account, counted from its registration. */
    static final Duration TRIAL = Duration.ofDays(90);

    /** "free" for the business types, "trial" for 90 days from registration, then "expired": no purchase is reachable, so none is "paid". */
    String membership(Instant now) { return business() ? "free" : createdAt.plus(TRIAL).isAfter(now) ? "trial" : "expired"; }

    /** The profile object of GET /me and GET /profiles/{id}/view. */
    JSONObject profileJson() {
        return Backend.obj("user_id", id, "display_name", displayName, "profile_type", profileType, "country", country, "province", province, "city", city,
            "bio", bio, "interests_text", interestsText, "looking_for_text", lookingForText, "seeks", new org.json.JSONArray(seeks), "verified", verified);
    }
}
