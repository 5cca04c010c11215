package com.obvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Another profile (view, presence, stars and encounters, likes, private gallery, contacts) and the map. */
public class OtherProfileTest extends AppHarness {
    JSONObject me, her;
    String herId, herToken, myToken;

    /** Mario (Singolo) is signed in on the app; Giulia, an escort in the same city, uses another client. */
    void twoAccounts() throws Exception {
        me = account("mario@example.com", "Mario", "Singolo", "Roma");
        her = account("giulia@example.com", "Giulia", "Professionista", "Roma", "whatsapp", "+393331112222", "telegram", "giulia_tg", "shareWhatsapp", true, "shareTelegram", false);
        herId = her.getJSONObject("user").getString("id"); herToken = her.getString("token"); myToken = me.getString("token");
        signedIn(me);
    }

    /** Starts the launcher with the profile-opening extra, as a notification does, and waits for the profile. */
    void openHerProfile() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), V29PublicContactsActivity.class).putExtra("open_profile_user_id", herId);
        controller = Robolectric.buildActivity(V29PublicContactsActivity.class, i).setup();
        app = controller.get();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor("Richiedi Gallery privata");
    }

    JSONObject json(String method, String path, String token) throws Exception { return new JSONObject((String) http(method, path, method.equals("GET") ? null : "{}", token)[1]); }

    int code(String method, String path, String body, String token) throws Exception { return (int) http(method, path, body, token)[0]; }

    /** The stand-in's stored account (its fields are the stand-in's own, not a route's). */
    @SuppressWarnings("unchecked")
    Object stored(String accountId) throws Exception { return ((Map<String, Object>) read(backend, "accounts")).get(accountId); }

    @SuppressWarnings("unchecked")
    static <T> T read(Object o, String name) throws Exception { Field f = o.getClass().getDeclaredField(name); f.setAccessible(true); return (T) f.get(o); }

    static void write(Object o, String name, Object value) throws Exception { Field f = o.getClass().getDeclaredField(name); f.setAccessible(true); f.set(o, value); }

    void moveClock(Duration d) throws Exception { write(backend, "clock", Clock.offset(Clock.systemUTC(), d)); }

    static String jpeg() throws Exception { ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out); return Base64.getEncoder().encodeToString(out.toByteArray()); }

    static View described(View v, String description) {
        if (description.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = described(((ViewGroup) v).getChildAt(i), description); if (f != null) return f; }
        return null;
    }

    /** Taps the view with that content description (an icon or a star has no text to tap). */
    void press(String description) { until("'" + description + "'", () -> described(app.getWindow().getDecorView(), description)).performClick(); settle(); }

    void toast(String text) { until("toast '" + text + "'", () -> text.equals(ShadowToast.getTextOfLatestToast()) ? true : null); }

    static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { WebView w = webView(((ViewGroup) v).getChildAt(i)); if (w != null) return w; }
        return null;
    }

    @Test public void anotherProfileOpensWithPresenceContactsAndLike() throws Exception {
        twoAccounts();
        http("GET", "/me", null, herToken);
        openHerProfile();
        waitFor("WhatsApp");
        List<String> t = texts();
        assertTrue(t.toString(), t.contains("Giulia") && t.contains("Escort") && t.contains("Roma · Italia") && t.contains("WhatsApp"));
        assertFalse("an unpublished Telegram stays private", t.toString().contains("Telegram"));
        until("online dot", () -> described(app.getWindow().getDecorView(), "Online"));
        tap("♥ Mostra interesse");
        toast("♥ Mostra interesse");
        List<JSONObject> notes = read(stored(herId), "notifications");
        assertEquals(me.getJSONObject("user").getString("id"), notes.get(0).getString("profile_user_id"));
    }

    @Test public void voteRefusedBeforeAConfirmedEncounterAndSavedAfter() throws Exception {
        twoAccounts();
        openHerProfile();
        press("1 stella");
        tap("Conferma voto");
        waitFor("Per votare serve un incontro confermato.");
        tap("Conferma un incontro");
        waitFor("In attesa della conferma dell’altro profilo.");
        JSONObject pending = new JSONArray((String) http("GET", "/encounters", null, herToken)[1]).getJSONObject(0);
        assertEquals(200, code("POST", "/encounters/" + pending.getString("id") + "/confirm", "{}", herToken));
        tap("Conferma voto");
        waitFor("Voto salvato: 1 / 5");
        waitFor("★☆☆☆☆  1 / 5 · 1 recensione");
    }

    @Test public void galleryLockedUntilTheOwnerApproves() throws Exception {
        twoAccounts();
        List<JSONObject> gallery = read(stored(herId), "gallery");
        gallery.add(new JSONObject().put("id", "1b2c3d4e-0000-4000-8000-000000000001").put("mime", "image/jpeg").put("data", jpeg()).put("private", true));
        openHerProfile();
        tap("Apri Gallery autorizzata");
        waitFor("Gallery bloccata: chiedi l'autorizzazione al proprietario.");
        tap("‹ Profilo");
        tap("Richiedi Gallery privata");
        toast("Richiesta gallery inviata");
        JSONObject request = new JSONArray((String) http("GET", "/gallery/requests", null, herToken)[1]).getJSONObject(0);
        assertEquals("Mario pending", request.getString("viewer_name") + " " + request.getString("status"));
        assertEquals(200, code("POST", "/gallery/access/" + request.getString("id") + "/approve", "{}", herToken));
        tap("Apri Gallery autorizzata");
        waitFor("1 foto · 0 video autorizzati");
    }

    @Test public void shareAndHideThePositionOnTheMap() throws Exception {
        twoAccounts();
        http("POST", "/nearby", "{\"lat\":41.91,\"lon\":12.49}", herToken);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER); here.setLatitude(41.9028); here.setLongitude(12.4964);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        launch();
        tap("Home");
        waitFor("Nessun profilo vicino condiviso al momento");
        tap("Apri mappa / vicini");
        waitFor("La tua posizione non è condivisa.");
        tap("Condividi posizione");
        waitFor("Posizione approssimata attiva.");
        waitFor("2 punti visibili");
        String page = shadowOf(webView(app.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("[41.9,12.5]") && page.contains("[41.91,12.49]") && page.contains("\"Giulia\"") && page.contains(herId));
        tap("‹ Profilo");
        tap("Home");
        waitFor("1 profili compatibili entro circa 50 km");
        tap("Apri mappa / vicini");
        waitFor("2 punti visibili");
        WebView map = webView(app.getWindow().getDecorView());
        shadowOf(map).getWebViewClient().shouldOverrideUrlLoading(map, "obvozo://map-profile/" + herId);
        waitFor("Richiedi Gallery privata");
        press("Apri mappa");
        tap("Nascondimi");
        toast("Non compari più tra i profili vicini");
        waitFor("La tua posizione non è condivisa.");
        assertEquals("[]", http("GET", "/nearby?radius=50", null, herToken)[1]);
    }

    @Test public void encountersUnlockVotesAndMutualLikesMatch() throws Exception {
        twoAccounts();
        String myId = me.getJSONObject("user").getString("id");
        JSONObject luca = account("luca@example.com", "Luca", "Singolo", "Roma");
        assertEquals(400, code("POST", "/encounters/" + myId, "{}", myToken));
        assertEquals(404, code("POST", "/encounters/00000000-0000-4000-8000-000000000000", "{}", myToken));
        String id = json("POST", "/encounters/" + herId, myToken).getString("id");
        assertEquals("a pending request is not repeated", id, json("POST", "/encounters/" + herId, myToken).getString("id"));
        assertEquals(1, ((List<?>) read(stored(herId), "notifications")).size());
        assertEquals(403, code("POST", "/profiles/" + herId + "/stars", "{\"stars\":5}", myToken));
        assertEquals("only the peer confirms", 403, code("POST", "/encounters/" + id + "/confirm", "{}", myToken));
        assertEquals("confirmed", json("POST", "/encounters/" + id + "/confirm", herToken).getString("status"));
        assertEquals(400, code("POST", "/profiles/" + herId + "/stars", "{\"stars\":6}", myToken));
        assertEquals(200, code("POST", "/profiles/" + herId + "/stars", "{\"stars\":5}", myToken));
        assertEquals("both sides may vote", 200, code("POST", "/profiles/" + myId + "/stars", "{\"stars\":4}", herToken));
        String lucaMet = json("POST", "/encounters/" + herId, luca.getString("token")).getString("id");
        json("POST", "/encounters/" + lucaMet + "/confirm", herToken);
        assertEquals(200, code("POST", "/profiles/" + herId + "/stars", "{\"stars\":4}", luca.getString("token")));
        assertEquals(4.5, json("GET", "/profiles/" + herId + "/stars", null).getDouble("average"), 0);
        http("POST", "/profiles/" + herId + "/stars", "{\"stars\":2}", myToken);
        JSONObject summary = json("GET", "/profiles/" + herId + "/stars", null);
        assertEquals("one vote per rater", "2 3", summary.getInt("count") + " " + summary.get("average"));
        assertFalse(json("POST", "/likes/" + herId, myToken).getBoolean("matched"));
        assertTrue(json("POST", "/likes/" + myId, herToken).getBoolean("matched"));
        assertEquals(3, ((List<?>) read(stored(herId), "notifications")).size());
    }

    @Test public void profileFlagsHiddenAgesAndGalleryOwnership() throws Exception {
        twoAccounts();
        String club = account("club@example.com", "Club Notte", "Locale / Club", "Roma").getJSONObject("user").getString("id");
        JSONObject view = json("GET", "/profiles/" + club + "/view", myToken).getJSONObject("profile");
        assertTrue(view.getBoolean("venue") && !view.getBoolean("professional"));
        assertTrue(json("GET", "/profiles/" + herId + "/view", myToken).getJSONObject("profile").getBoolean("professional"));
        assertEquals(401, code("GET", "/profiles/" + herId + "/view", null, null));
        assertEquals(404, code("GET", "/profiles/00000000-0000-4000-8000-000000000000/view", null, myToken));
        String details = "/profiles/" + herId + "/profile-details";
        assertFalse(json("GET", details, myToken).getJSONObject("profile_details").has("age"));
        assertEquals(30, json("GET", details, herToken).getJSONObject("profile_details").getInt("age"));
        write(stored(herId), "showAge", true);
        assertEquals(30, json("GET", details, myToken).getJSONObject("profile_details").getInt("age"));
        assertEquals(200, code("GET", "/gallery/" + herId + "/items", null, herToken));
        String request = json("POST", "/gallery/" + herId + "/request", myToken).getString("id");
        assertEquals("only the owner approves", 403, code("POST", "/gallery/access/" + request + "/approve", "{}", myToken));
        assertEquals(403, code("GET", "/gallery/" + herId + "/items", null, myToken));
        JSONArray escorts = new JSONArray((String) http("GET", "/public/escorts", null, null)[1]);
        assertEquals(1, escorts.length());
        assertEquals(herId, escorts.getJSONObject(0).getString("user_id"));
        assertEquals(404, code("GET", "/public/escorts/" + club, null, null));
    }

    @Test public void nearbyIsRoundedWithinTheRadiusAndExpiresAsPresenceDoes() throws Exception {
        twoAccounts();
        String far = account("milano@example.com", "Marco", "Singolo", "Milano").getString("token");
        http("POST", "/nearby", "{\"lat\":45.46,\"lon\":9.19}", far);
        http("POST", "/nearby", "{\"lat\":41.91,\"lon\":12.49}", herToken);
        assertEquals("nothing while the caller shares nothing", "[]", http("GET", "/nearby?radius=50", null, myToken)[1]);
        assertEquals(400, code("POST", "/nearby", "{\"lat\":95,\"lon\":12}", myToken));
        JSONObject mine = new JSONObject((String) http("POST", "/nearby", "{\"lat\":41.9034,\"lon\":12.4962}", myToken)[1]);
        assertEquals(41.9, mine.getDouble("approximate_lat"), 0);
        assertEquals(12.5, mine.getDouble("approximate_lon"), 0);
        JSONArray near = new JSONArray((String) http("GET", "/nearby?radius=50", null, myToken)[1]);
        assertEquals(1, near.length());
        assertEquals("Giulia", near.getJSONObject(0).getString("display_name"));
        assertEquals(2, new JSONArray((String) http("GET", "/nearby?radius=500", null, myToken)[1]).length());
        assertEquals(400, code("GET", "/nearby?radius=tanti", null, myToken));
        assertTrue(json("GET", "/profiles/" + herId + "/presence", null).getBoolean("online"));
        moveClock(Duration.ofHours(13));
        assertFalse(json("GET", "/profiles/" + herId + "/presence", null).getBoolean("online"));
        assertFalse(json("GET", "/nearby/me", myToken).getBoolean("active"));
        assertFalse(json("GET", "/profiles/" + herId + "/nearby-status", myToken).getBoolean("active"));
    }
}
