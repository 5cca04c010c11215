/*
 * Part of the backend stand-in (see Backend): the routes for accounts, sign-in, mail codes and
 * the own profile and settings.
 */
package com.obvozo.stubs;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class AccountRoutes implements Backend.Routes {
    static final List<String> PROFILE_TYPES = Arrays.asList("Coppia", "Singola", "Singolo", "Gay", "Lesbica", "Trans", "Trav / Crossdresser", "Professionista", "Locale / Club", "Hotel / Resort");
    static final Duration CODE_LIFE = Duration.ofMinutes(15);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A registration waiting for its emailed code. */
    private static final class Pending { JSONObject form; String email, code; Instant expires, sent; int attempts; }

    private final Backend b;
    private final Map<String, Pending> pending = new HashMap<>();

    AccountRoutes(Backend b) { this.b = b; }

    @Override public Backend.Reply handle(Backend.Call c) throws Exception {
        if (c.is("GET", "/auth/config")) return Backend.Reply.ok(Backend.obj("emailVerificationRequired", true));
        if (c.is("POST", "/auth/register")) return register(c.body());
        if (c.is("POST", "/auth/verify-email")) return verify(c.body());
        if (c.is("POST", "/auth/resend-email")) return resend(c.body());
        if (c.is("POST", "/auth/login")) return login(c.body());
        if (c.is("GET", "/me")) { Account me = c.user(); return Backend.Reply.ok(Backend.obj("user", Backend.obj("id", me.id, "email", me.email), "profile", me.profileJson())); }
        return null;
    }

    static String code() { return String.format("%06d", RANDOM.nextInt(1_000_000)); }

    Account byEmail(String email) { for (Account a : b.accounts.values()) if (a.email.equalsIgnoreCase(email)) return a; return null; }

    Account byPhone(String phone) { for (Account a : b.accounts.values()) if (!a.phone.isEmpty() && a.phone.equals(phone)) return a; return null; }

    /** The error code the wizard's form earns, or null when the account can be made. */
    String refusal(JSONObject f) {
        String email = f.optString("email").trim(), phone = f.optString("phone").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || f.optString("password").length() < 8) return "email_password_required";
        if (f.optString("firstName").trim().isEmpty() || f.optString("lastName").trim().isEmpty() || f.optString("birthDate").trim().isEmpty()) return "private_identity_required";
        try { if (Period.between(LocalDate.parse(f.optString("birthDate").trim()), LocalDate.now(b.clock)).getYears() < 18) return "adult_birth_date_required"; }
        catch (Exception e) { return "adult_birth_date_required"; }
        if (!phone.isEmpty() && !phone.replace(" ", "").matches("\\+[0-9]{6,15}")) return "phone_international_required";
        if (byEmail(email) != null) return "email_exists";
        if (!phone.isEmpty() && byPhone(phone.replace(" ", "")) != null) return "email_or_phone_exists";
        if (!PROFILE_TYPES.contains(f.optString("profileType")) || f.optString("displayName").trim().isEmpty()) return "invalid_profile";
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
        a.firstName = f.optString("firstName").trim(); a.lastName = f.optString("lastName").trim(); a.birthDate = f.optString("birthDate").trim();
        a.nationality = f.optString("nationality").trim(); a.language = f.optString("language");
        a.country = f.optString("country").trim(); a.province = f.optString("province").trim(); a.city = f.optString("city").trim(); a.bio = f.optString("bio").trim();
        a.seeks.addAll(Backend.strings(f.optJSONArray("seeks")));
        if ("Coppia".equals(a.profileType)) a.details = Backend.obj("age_female", f.optInt("ageFemale"), "age_male", f.optInt("ageMale"), "orientation_female", f.optString("orientationFemale"), "orientation_male", f.optString("orientationMale"));
        else if (!a.business()) a.details = Backend.obj("age", f.optInt("age"), "orientation", f.optString("orientation"));
        if (a.professional()) { a.whatsapp = f.optString("whatsapp").trim(); a.telegram = f.optString("telegram").trim().replaceFirst("^@", ""); a.shareWhatsapp = f.optBoolean("shareWhatsapp"); a.shareTelegram = f.optBoolean("shareTelegram"); }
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
}
