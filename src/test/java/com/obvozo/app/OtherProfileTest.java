/*
 * Drives the signed-in app against the backend replacement while a second account, Giulia, acts
 * only through direct HTTP calls with her own token, so each test can set up her side and then
 * check what Mario's screens show. twoAccounts must run first: it fills the id and token fields
 * that herPost and every test body read. The view helpers walk the visible view tree of the app's
 * window. pictures reads back the solid-colour photos so that image order and presence can be
 * asserted without looking at file names.
 */
package com.obvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Another profile (photos, contacts, presence, stars and encounters, likes, private gallery) and the map. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherProfileTest extends AppHarness {
    /** The solid colours of the test photos, told apart on screen by their middle pixel. */
    static final int[] COLOURS = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.MAGENTA};
    /**
     * Filled by twoAccounts; they hold the account replies, with the id under "user" and the token
     * at the top level.
     */
    JSONObject me, her;
    String myId, herId, herToken;

    /** Mario (Singolo) is signed in on the app; Giulia, an escort in the same city, uses another client. */
    void twoAccounts() throws Exception {
        me = account("mario@example.com", "Mario", "Singolo", "Roma");
        her = account("giulia@example.com", "Giulia", "Professionista", "Roma", "whatsapp", "+393331112222", "telegram", "giulia_tg", "shareWhatsapp", true, "shareTelegram", false);
        // The user id is what profile routes and launchOpeningProfile take; herToken authorises
        // her own HTTP calls.
        myId = me.getJSONObject("user").getString("id"); herId = her.getJSONObject("user").getString("id"); herToken = her.getString("token");
        signedIn(me);
    }

    /**
     * The private-gallery button is used as a sign that her profile screen has been drawn, not
     * only started.
     */
    void openHerProfile() { launchOpeningProfile(herId); waitFor("Richiedi Gallery privata"); }

    /** Giulia posts to a route of her own with the given pairs as body. */
    void herPost(String path, Object... pairs) throws Exception {
        JSONObject body = new JSONObject();
        // Pairs alternate key then value, so an odd count throws on pairs[i + 1]; no pairs send
        // "{}", as the confirm and like routes need.
        for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        // The path is the assertion message, so a refused setup call names its route; only status
        // 200 passes.
        assertEquals(path, 200, http("POST", path, body.toString(), herToken)[0]);
    }

    /** A small JPEG of one colour, Base64 as the app sends it. */
    static String jpeg(int colour) {
        // A 16 by 16 bitmap filled with one colour gives a tiny JPEG whose middle pixel stays
        // close to that colour after compression.
        Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // NO_WRAP keeps the Base64 on one line with no newlines inside the JSON body.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Every visible view on the screen, in drawing order. */
    List<View> views() { List<View> out = new ArrayList<>(); collectViews(app.getWindow().getDecorView(), out); return out; }

    static void collectViews(View v, List<View> out) {
        // A view that is GONE or INVISIBLE is skipped together with all its children, so hidden
        // screens left in the tree add nothing.
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectViews(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Returns the first match in depth-first, parent-before-child order, or null when none
     * matches; callers wait with until instead of testing for null.
     */
    View first(Predicate<View> p) { for (View v : views()) if (p.test(v)) return v; return null; }

    /** The test colours that the visible images show, in screen order. */
    List<Integer> pictures() {
        List<Integer> out = new ArrayList<>();
        for (View v : views()) {
            // Only ImageViews holding a BitmapDrawable are read; icons drawn any other way are
            // ignored.
            if (!(v instanceof ImageView) || !(((ImageView) v).getDrawable() instanceof BitmapDrawable)) continue;
            Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            int px = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            // JPEG shifts colours a little, so a pixel matches when its summed red, green and blue
            // gaps stay under 60; e.g. red read back as (250, 3, 2) scores 5 + 3 + 2 = 10. Any two
            // listed colours differ by at least 255, so one pixel can never match two of them.
            for (int c : COLOURS) if (Math.abs(Color.red(px) - Color.red(c)) + Math.abs(Color.green(px) - Color.green(c)) + Math.abs(Color.blue(px) - Color.blue(c)) < 60) out.add(c);
        }
        return out;
    }

    /** Taps the view with that content description (an icon or a star has no text to tap). */
    void pressDescribed(String description) { until("'" + description + "'", () -> described(description)).performClick(); settle(); }

    /**
     * A view with no description yields the text "null" from String.valueOf, which matches no
     * description used here.
     */
    View described(String description) { return first(v -> description.contentEquals(String.valueOf(v.getContentDescription()))); }

    /** Waits until every request of the app has answered, then lets it draw the answers. */
    void answered() {
        // The app's network executor is cast to ThreadPoolExecutor; the counts are equal only when
        // no request is queued or running.
        ThreadPoolExecutor net = (ThreadPoolExecutor) app.net;
        until("the app's requests", () -> net.getTaskCount() == net.getCompletedTaskCount());
        settle();
    }

    WebView map() { return (WebView) first(v -> v instanceof WebView); }

    @Test public void anotherProfileOpensWithItsPhotosAndContacts() throws Exception {
        twoAccounts();
        herPost("/me/profile-media", "kind", "cover", "mime", "image/jpeg", "data", jpeg(Color.RED));
        herPost("/me/profile-media", "kind", "avatar", "mime", "image/jpeg", "data", jpeg(Color.BLUE));
        herPost("/gallery/items", "mime", "image/jpeg", "data", jpeg(Color.GREEN), "private", false);
        herPost("/gallery/items", "mime", "image/jpeg", "data", jpeg(Color.YELLOW), "private", false);
        herPost("/gallery/items", "mime", "image/jpeg", "data", jpeg(Color.MAGENTA), "private", true);
        openHerProfile();
        // Waits for at least four images before comparing, as cover, avatar and gallery arrive
        // from separate requests.
        until("cover, avatar and public photos", () -> pictures().size() >= 4);
        assertEquals("cover, avatar, then the public photos; the private one stays out", List.of(Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW), pictures());
        List<String> t = texts();
        assertTrue(t.toString(), t.contains("Giulia") && t.contains("Roma · Italia"));
        // A lone "G" would be the initial drawn when no avatar loaded.
        assertFalse("the avatar replaces the initial", t.contains("G"));
        until("online dot", () -> described("Online"));
        // Her Telegram was stored with shareTelegram false, so no Telegram button or text may
        // appear.
        assertFalse("an unpublished Telegram stays private", texts().toString().contains("Telegram"));
        tap("WhatsApp");
        // The link keeps the WhatsApp number's digits and drops the leading +.
        assertEquals("https://wa.me/393331112222", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test public void agesHiddenAMutualLikeMatchesAndAGoneProfileIsRefused() throws Exception {
        twoAccounts();
        // She likes Mario first, so his like on her profile is the second half of a mutual like.
        herPost("/likes/" + myId);
        openHerProfile();
        answered();
        // showAge defaults to false on a new account, so only the type shows and no 30 appears.
        assertTrue("no age while showAge is off: " + texts(), texts().contains("Escort") && !texts().toString().contains("30"));
        tap("♥ Mostra interesse");
        toast("♥ Match!");
        assertEquals(200, http("PATCH", "/me/privacy", "{\"showAge\":true}", herToken)[0]);
        // Going to the gallery and back reloads the profile, which now has her showAge change.
        tap("Apri Gallery autorizzata");
        tap("‹ Profilo");
        waitFor("Escort · 30 (Etero)");
        // After her account is deleted, every later action on her profile must fail: the like, the
        // gallery and reopening the profile.
        assertEquals(200, http("DELETE", "/me/account", "{\"password\":\"password123\"}", herToken)[0]);
        tap("♥ Mostra interesse");
        toast("Errore");
        tap("Apri Gallery autorizzata");
        waitFor("Gallery non disponibile. Riprova.");
        tap("‹ Profilo");
        toast("Profilo non disponibile");
    }

    @Test public void voteRefusedBeforeAConfirmedEncounterAndSavedAfter() throws Exception {
        twoAccounts();
        openHerProfile();
        pressDescribed("1 stella");
        tap("Conferma voto");
        waitFor("Per votare serve un incontro confermato.");
        tap("Conferma un incontro");
        waitFor("In attesa della conferma dell’altro profilo.");
        // Her encounter list holds only the request Mario just made, so the first entry is the one
        // to confirm.
        JSONObject pending = new JSONArray((String) http("GET", "/encounters", null, herToken)[1]).getJSONObject(0);
        herPost("/encounters/" + pending.getString("id") + "/confirm");
        // The star chosen earlier is still selected, so the retry sends a 1-star vote.
        tap("Conferma voto");
        waitFor("Voto salvato: 1 / 5");
        waitFor("★☆☆☆☆  1 / 5 · 1 recensione");
    }

    @Test public void galleryLockedUntilTheOwnerApproves() throws Exception {
        twoAccounts();
        herPost("/gallery/items", "mime", "image/jpeg", "data", jpeg(Color.MAGENTA), "private", true);
        openHerProfile();
        tap("Apri Gallery autorizzata");
        waitFor("Gallery bloccata: chiedi l'autorizzazione al proprietario.");
        tap("‹ Profilo");
        tap("Richiedi Gallery privata");
        toast("Richiesta gallery inviata");
        // She reads the request list as the owner; the only entry is Mario's, still pending.
        JSONObject request = new JSONArray((String) http("GET", "/gallery/requests", null, herToken)[1]).getJSONObject(0);
        assertEquals("Mario pending", request.getString("viewer_name") + " " + request.getString("status"));
        herPost("/gallery/access/" + request.getString("id") + "/approve");
        tap("Apri Gallery autorizzata");
        // Only the private photo exists, and approval shows it.
        waitFor("1 foto · 0 video autorizzati");
        assertEquals(List.of(Color.MAGENTA), pictures());
    }

    @Test public void shareAndHideThePositionOnTheMap() throws Exception {
        twoAccounts();
        // Her point is stored before Mario shares his, so the map must show both once he does.
        herPost("/nearby", "lat", 41.91, "lon", 12.49);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER); here.setLatitude(41.9028); here.setLongitude(12.4964);
        // The last known GPS fix is the only location the app can read here.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        launch();
        tap("Home");
        waitFor("Nessun profilo vicino condiviso al momento");
        tap("Apri mappa / vicini");
        waitFor("La tua posizione non è condivisa.");
        tap("Condividi posizione");
        waitFor("Posizione approssimata attiva.");
        waitFor("2 punti visibili");
        String page = shadowOf(map()).getLastLoadDataWithBaseURL().data;
        // The page has the approximate point [41.9,12.5], from 41.9028 and 12.4964 each rounded to
        // one decimal, beside her exact point, her name and her id.
        assertTrue(page, page.contains("[41.9,12.5]") && page.contains("[41.91,12.49]") && page.contains("\"Giulia\"") && page.contains(herId));
        tap("‹ Profilo");
        tap("Home");
        // Once Mario shares his position, Home counts her as a nearby profile.
        waitFor("1 profili compatibili entro circa 50 km");
        tap("Apri mappa / vicini");
        waitFor("2 punti visibili");
        // A marker tap is imitated by sending the map-profile link with her id through the page's
        // WebViewClient.
        shadowOf(map()).getWebViewClient().shouldOverrideUrlLoading(map(), "obvozo://map-profile/" + herId);
        waitFor("Richiedi Gallery privata");
        pressDescribed("Apri mappa");
        tap("Nascondimi");
        toast("Non compari più tra i profili vicini");
        waitFor("La tua posizione non è condivisa.");
        // Once Mario hides, her nearby search within 50 km returns an empty list.
        assertEquals("[]", http("GET", "/nearby?radius=50", null, herToken)[1]);
    }
}
