package com.obvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.obvozo.stubs.Backend;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Duration;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts, sign-in and the own profile, through the launcher and the backend stand-in. */
public class AccountsTest extends AppHarness {
    @Test public void registrationWizardConfirmsTheMailedCodeAndOpensTheOwnProfile() throws Exception {
        launch();
        register("Luna e Sole", "luna@example.it", "1990-05-01", "Milano", "Coppia solare");
        waitFor("Conferma email");
        type("Codice email", mailedCode("luna@example.it"));
        tap("Conferma e accedi");
        waitFor("Luna e Sole");
        waitFor("Coppia solare");
        String token = app.prefs.getString("token", "");
        JSONObject details = get("/me/profile-details", token).getJSONObject("profile_details");
        assertEquals(31, details.getInt("age_female"));
        assertEquals("Milano", get("/me", token).getJSONObject("profile").getString("city"));
    }

    @Test public void registrationRefusedShowsTheServerError() throws Exception {
        launch();
        register("Giovane", "young@example.it", "2015-01-01", "Roma", "");
        waitFor("Data di nascita non valida o età inferiore a 18 anni");
        assertEquals(0, outbox.length());
    }

    @Test public void registrationRules() throws Exception {
        account("taken@example.it", "Primo", "Singolo", "Roma", "phone", "+39 333 1234567");
        JSONObject form = new JSONObject().put("email", "new@example.it").put("password", "segreta123").put("displayName", "Nuovo").put("profileType", "Singola")
            .put("firstName", "A").put("lastName", "B").put("birthDate", "1990-01-01").put("age", 30).put("orientation", "Etero").put("country", "Italia").put("city", "Roma");
        assertError(409, "email_exists", "POST", "/auth/register", new JSONObject(form.toString()).put("email", "TAKEN@example.it"), null);
        assertError(409, "email_or_phone_exists", "POST", "/auth/register", new JSONObject(form.toString()).put("phone", "+393331234567"), null);
        assertError(400, "phone_international_required", "POST", "/auth/register", new JSONObject(form.toString()).put("phone", "3331234567"), null);
        assertError(400, "private_identity_required", "POST", "/auth/register", new JSONObject(form.toString()).put("lastName", " "), null);
        assertError(400, "invalid_profile", "POST", "/auth/register", new JSONObject(form.toString()).put("age", 17), null);
        String id = new JSONObject((String) http("POST", "/auth/register", form.toString(), null)[1]).getString("registrationId");
        assertError(409, "verification_pending", "POST", "/auth/register", form, null);
        assertError(429, "resend_limited", "POST", "/auth/resend-email", new JSONObject().put("registrationId", id), null);
        String wrong = mailedCode("new@example.it").equals("000000") ? "111111" : "000000";
        JSONObject guess = new JSONObject().put("registrationId", id).put("code", wrong);
        for (int i = 0; i < 5; i++) assertError(400, "invalid_verification", "POST", "/auth/verify-email", guess, null);
        assertError(429, "too_many_attempts", "POST", "/auth/verify-email", guess.put("code", mailedCode("new@example.it")), null);
        moveClock(Duration.ofMinutes(2));
        assertEquals(200, http("POST", "/auth/resend-email", new JSONObject().put("registrationId", id).toString(), null)[0]);
        moveClock(Duration.ofMinutes(16));
        assertError(410, "verification_expired", "POST", "/auth/verify-email", guess.put("code", mailedCode("new@example.it")), null);
    }

    @Test public void logInRefusesAWrongPasswordThenOpensTheOwnProfile() throws Exception {
        account("mara@example.it", "Mara", "Singola", "Torino", "phone", "+39 340 1112223");
        launch();
        tap("Accedi con email");
        type("Email o telefono", "mara@example.it"); type("Password", "sbagliata1");
        press("Accedi");
        until("refusal", () -> "Accesso non riuscito".equals(ShadowToast.getTextOfLatestToast()));
        type("Password", "password123");
        press("Accedi");
        waitFor("Mara");
        waitFor("Torino");
        assertEquals(200, http("POST", "/auth/login", "{\"email\":\"+393401112223\",\"password\":\"password123\"}", null)[0]);
    }

    @Test public void passwordResetWithTheMailedCodeRevokesOldSessions() throws Exception {
        String old = account("reset@example.it", "Rina", "Singola", "Bari").getString("token");
        launch();
        tap("Accedi con email");
        tap("Password dimenticata?");
        type("Email", "reset@example.it");
        tap("Invia codice");
        type("Codice di 6 cifre", mailedCode("reset@example.it"));
        type("Nuova password", "nuovissima9"); type("Ripeti password", "nuovissima9");
        tap("Salva password");
        until("reset", () -> "Password aggiornata. Accedi di nuovo.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(401, http("GET", "/me", null, old)[0]);
        type("Email o telefono", "reset@example.it"); type("Password", "nuovissima9");
        press("Accedi");
        waitFor("Rina");
    }

    @Test public void passwordResetRules() throws Exception {
        account("rules@example.it", "Regole", "Singolo", "Roma");
        assertEquals(200, http("POST", "/auth/forgot-password", "{\"email\":\"nobody@example.it\"}", null)[0]);
        assertFalse(new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8).contains("nobody@"));
        assertError(400, "email_required", "POST", "/auth/forgot-password", new JSONObject().put("email", ""), null);
        http("POST", "/auth/forgot-password", "{\"email\":\"rules@example.it\"}", null);
        String code = mailedCode("rules@example.it");
        JSONObject reset = new JSONObject().put("email", "rules@example.it").put("code", code).put("password", "nuova12345").put("passwordConfirmation", "nuova1234");
        assertError(400, "email_password_required", "POST", "/auth/reset-password", reset, null);
        reset.put("passwordConfirmation", "nuova12345");
        JSONObject wrong = new JSONObject(reset.toString()).put("code", code.equals("000000") ? "111111" : "000000");
        for (int i = 0; i < 5; i++) assertError(400, "invalid_code", "POST", "/auth/reset-password", wrong, null);
        assertError(429, "too_many_attempts", "POST", "/auth/reset-password", reset, null);
        http("POST", "/auth/forgot-password", "{\"email\":\"rules@example.it\"}", null);
        moveClock(Duration.ofMinutes(16));
        assertError(410, "code_expired", "POST", "/auth/reset-password", reset.put("code", mailedCode("rules@example.it")), null);
    }

    @Test public void revokedSessionGoesBackToLogin() throws Exception {
        JSONObject session = account("gone@example.it", "Gino", "Singolo", "Roma");
        signedIn(session);
        assertEquals(200, http("DELETE", "/me/account", "{\"password\":\"password123\",\"confirm\":true}", session.getString("token"))[0]);
        launch();
        waitFor("Password dimenticata?");
        assertEquals("La sessione è scaduta. Accedi di nuovo.", ShadowToast.getTextOfLatestToast());
        assertEquals("", app.prefs.getString("token", ""));
    }

    @Test public void profileCardIsEditedAndReadBack() throws Exception {
        JSONObject session = launchAs("card@example.it", "Carla", "Singola", "Roma");
        tap("Interessi");
        type("Interessi", "  Viaggi e musica  ");
        tap("Salva");
        waitFor("Viaggi e musica");
        JSONObject p = get("/me", session.getString("token")).getJSONObject("profile");
        assertEquals("Viaggi e musica", p.getString("interests_text"));
        assertEquals("Ciao", p.getString("bio"));
    }

    @Test public void settingsAreSavedWithAgeVisibility() throws Exception {
        JSONObject session = launchAs("set@example.it", "Sara", "Singola", "Roma");
        settings();
        type("Nickname", "Sara B"); type("Provincia / regione", "Lazio"); type("Città", "Ostia"); type("Età", "33");
        CompoundButton showAge = (CompoundButton) waitFor("Mostra la mia età");
        until("age switch", showAge::isEnabled);
        showAge.setChecked(true);
        waitFor("Visibilità età aggiornata");
        press("Salva impostazioni");
        waitFor("Sara B");
        String token = session.getString("token");
        JSONObject p = get("/me", token).getJSONObject("profile");
        assertEquals("Lazio", p.getString("province"));
        assertEquals("Ostia", p.getString("city"));
        assertEquals(33, get("/me/profile-details", token).getJSONObject("profile_details").getInt("age"));
        assertTrue(get("/me/privacy", token).getBoolean("showAge"));
        assertError(400, "profile_required", "PATCH", "/me/profile", new JSONObject().put("displayName", " "), token);
        assertError(400, "invalid_seeks", "PATCH", "/me/profile", new JSONObject().put("seeks", new org.json.JSONArray().put("Locale / Club")), token);
        assertError(400, "invalid_profile_details", "PUT", "/me/profile-details", new JSONObject().put("age", 17).put("orientation", "Etero"), token);
    }

    @Test public void searchCategoriesAreSavedAndRelabelTheCouple() throws Exception {
        JSONObject session = launchAs("cat@example.it", "Due Lune", "Coppia", "Roma");
        settings();
        tap("Categorie e preferenze");
        tap("Identità dichiarata");
        first(Spinner.class, any -> true).setSelection(3);
        check("Donna");
        type("Regione", "Lazio");
        press("Salva");
        waitFor("Salva impostazioni");
        JSONObject d = get("/profiles/" + session.getJSONObject("user").getString("id") + "/search-details", session.getString("token"));
        assertEquals("Due donne", d.getString("composition"));
        assertEquals("[\"Donna\"]", d.getJSONArray("identities").toString());
        assertEquals("Lazio", d.getString("region"));
        tap("‹ Profilo");
        waitFor("Lei 2 32 (Etero)");
    }

    @Test public void profileTypeChangeRewritesTheDetails() throws Exception {
        JSONObject session = launchAs("type@example.it", "Tina", "Singola", "Roma");
        settings();
        tap("Cambia tipo di profilo");
        first(Spinner.class, any -> true).setSelection(0);
        settle();
        type("Età lei", "40"); type("Età lui", "41");
        press("Salva");
        confirm();
        waitFor("Coppia · Lei 40");
        String token = session.getString("token");
        assertEquals("Coppia", get("/me", token).getJSONObject("profile").getString("profile_type"));
        String pro = account("pro@example.it", "Pro", "Professionista", "Roma").getString("token");
        assertError(403, "profile_type_locked", "PUT", "/me/profile-type", new JSONObject().put("profileType", "Singola").put("age", 30).put("orientation", "Etero"), pro);
        assertError(400, "invalid_profile_details", "PUT", "/me/profile-type", new JSONObject().put("profileType", "Singola").put("age", 17).put("orientation", "Etero"), token);
    }

    @Test public void publicPhotoIsUploadedAndDeleted() throws Exception {
        JSONObject session = launchAs("foto@example.it", "Fede", "Singolo", "Roma");
        String token = session.getString("token"), id = session.getJSONObject("user").getString("id");
        tap("+");
        pick();
        until("upload", () -> "Foto caricate".equals(ShadowToast.getTextOfLatestToast()));
        tap("🗑");
        confirm();
        until("delete", () -> "Foto eliminata".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[]", http("GET", "/gallery/" + id + "/public", null, null)[1]);
        JSONObject photo = new JSONObject().put("mime", "image/jpeg").put("data", "/9j/2w==").put("private", false);
        String item = "";
        for (int i = 0; i < 4; i++) item = new JSONObject((String) http("POST", "/gallery/items", photo.toString(), token)[1]).getString("id");
        assertError(409, "gallery_full", "POST", "/gallery/items", photo, token);
        assertEquals(200, http("POST", "/gallery/items", photo.put("private", true).toString(), token)[0]);
        assertEquals(4, new org.json.JSONArray((String) http("GET", "/gallery/" + id + "/public", null, null)[1]).length());
        String other = account("other@example.it", "Otto", "Singolo", "Roma").getString("token");
        assertError(403, "not_owner", "DELETE", "/gallery/items/" + item, new JSONObject(), other);
        assertError(400, "invalid_request", "POST", "/gallery/items", photo.put("data", "no base64!"), token);
    }

    @Test public void coverIsUploadedAndDeleted() throws Exception {
        JSONObject session = launchAs("cover@example.it", "Cora", "Singola", "Roma");
        String id = session.getJSONObject("user").getString("id");
        tap("Tocca qui per la copertina");
        pick();
        until("cover", () -> "Copertina aggiornata".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new JSONObject((String) http("GET", "/profiles/" + id + "/profile-media", null, null)[1]).has("cover"));
        first(View.class, v -> v.isEnabled() && "Elimina Copertina".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        confirm();
        until("deleted", () -> "Foto eliminata".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("{}", http("GET", "/profiles/" + id + "/profile-media", null, null)[1]);
        assertError(404, "not_found", "DELETE", "/me/profile-media/cover", new JSONObject(), session.getString("token"));
    }

    @Test public void escortContactsAreCheckedAndSaved() throws Exception {
        JSONObject session = launchAs("esc@example.it", "Eva", "Professionista", "Roma", "whatsapp", "+39 333 111222", "shareWhatsapp", true);
        tap("Indirizzo e contatti");
        type("Indirizzo pubblico", "Via Roma 1"); type("Telefono con prefisso", "06 1234567");
        press("Salva");
        until("refusal", () -> "Controlla i dati inseriti.".equals(ShadowToast.getTextOfLatestToast()));
        type("Telefono con prefisso", "+39 06 1234567"); type("Nome utente Telegram", "@eva_roma");
        check("Show Telegram publicly");
        press("Salva");
        waitFor("Salva impostazioni");
        JSONObject c = get("/me/public-contacts", session.getString("token"));
        assertEquals("+39061234567 +39333111222 eva_roma true true", c.getString("phone") + " " + c.getString("whatsapp") + " " + c.getString("telegram") + " " + c.getBoolean("share_whatsapp") + " " + c.getBoolean("share_telegram"));
        assertEquals("Via Roma 1", c.getString("address"));
        String single = account("s@example.it", "Sam", "Singolo", "Roma").getString("token");
        assertError(403, "contacts_not_available", "PUT", "/me/public-contacts", new JSONObject().put("address", "x"), single);
    }

    @Test public void accountIsDeletedOnlyWithItsPassword() throws Exception {
        JSONObject session = launchAs("bye@example.it", "Bea", "Singola", "Roma");
        settings();
        tap("Elimina account");
        type("Password", "sbagliata1");
        press("Elimina definitivamente");
        confirm();
        until("refusal", () -> "Password non corretta".equals(ShadowToast.getTextOfLatestToast()));
        type("Password", "password123");
        press("Elimina definitivamente");
        confirm();
        waitFor("Registrati");
        assertEquals(401, http("POST", "/auth/login", "{\"email\":\"bye@example.it\",\"password\":\"password123\"}", null)[0]);
        assertEquals(404, http("GET", "/profiles/" + session.getJSONObject("user").getString("id") + "/profile-media", null, null)[0]);
    }

    /** Opens the side menu with a swipe from the left edge, then its settings. */
    private void settings() {
        waitFor("Scorri dal bordo destro");
        long t = SystemClock.uptimeMillis();
        int[][] path = {{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}};
        for (int[] p : path) app.dispatchTouchEvent(MotionEvent.obtain(t, t, p[0], p[1], 600, 0));
        settle();
        tap("Impostazioni");
        waitFor("Salva impostazioni");
    }

    /** Answers the image picker the app opened with a small JPEG file. */
    private void pick() throws Exception {
        File jpeg = File.createTempFile("photo", ".jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        settle();
    }

    /** Waits for the first visible view of the type that passes the test. */
    private <T extends View> T first(Class<T> type, Predicate<T> test) { return until(type.getSimpleName(), () -> find(app.getWindow().getDecorView(), type, test)); }

    private static <T extends View> T find(View v, Class<T> type, Predicate<T> test) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v) && test.test(type.cast(v))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T t = find(((ViewGroup) v).getChildAt(i), type, test); if (t != null) return t; }
        return null;
    }

    /** Makes a confirmed account, stores its session as a sign-in does and starts the app. */
    private JSONObject launchAs(String email, String name, String type, String city, Object... extra) throws Exception {
        JSONObject session = account(email, name, type, city, extra);
        signedIn(session);
        launch();
        return session;
    }

    /** Walks the four steps of the registration wizard as a couple and sends it. */
    private void register(String name, String email, String birthDate, String city, String bio) {
        tap("Registrati");
        type("Username", name); type("Email", email);
        type("Password (minimo", "segreta123"); type("Conferma password", "segreta123");
        type("Nome reale", "Luna"); type("Cognome reale", "Rossi"); type("Data di nascita", birthDate);
        check("Confermo di avere almeno 18 anni"); check("Accetto Regolamento");
        tap("Continua");
        type("Età lei", "31"); type("Età lui", "34");
        tap("Continua");
        type("Paese", "Italia"); type("Città", city); check("Singola");
        tap("Continua");
        type("Descrizione del profilo", bio);
        tap("Crea account");
    }

    /** Answers the open confirmation dialog with its positive button. */
    private void confirm() {
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void check(String text) { ((CompoundButton) waitFor(text)).setChecked(true); }

    /** Taps the button whose whole text is the given one (a heading may say the same). */
    private void press(String text) {
        first(Button.class, b -> b.getText().toString().equals(text)).performClick();
        settle();
    }

    private JSONObject get(String path, String token) throws Exception { return new JSONObject((String) http("GET", path, null, token)[1]); }

    private void assertError(int code, String error, String method, String path, JSONObject body, String token) throws Exception {
        Object[] r = http(method, path, body.toString(), token);
        assertEquals(path + " " + r[1], code, r[0]);
        assertEquals(error, new JSONObject((String) r[1]).getString("error"));
    }

    private void moveClock(Duration by) throws Exception {
        java.lang.reflect.Field f = Backend.class.getDeclaredField("clock");
        f.setAccessible(true);
        f.set(backend, Clock.offset((Clock) f.get(backend), by));
    }
}
