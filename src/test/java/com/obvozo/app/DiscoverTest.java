package com.obvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.obvozo.stubs.Backend;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Home feeds, search, the own Last Minute and Stasera, through the launcher and the backend stand-in. */
public class DiscoverTest extends AppHarness {
    private <T extends View> T view(Class<T> type, java.util.function.Predicate<T> test) {
        return until(type.getSimpleName(), () -> find(app.getWindow().getDecorView(), type, test));
    }

    private static <T extends View> T find(View v, Class<T> type, java.util.function.Predicate<T> test) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v) && test.test(type.cast(v))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T t = find(((ViewGroup) v).getChildAt(i), type, test); if (t != null) return t; }
        return null;
    }

    /** Taps the button whose text is exactly the given one. */
    private void press(String text) {
        view(Button.class, b -> b.getText().toString().equals(text)).performClick();
        settle();
    }

    private JSONObject get(String path, String token) throws Exception { return new JSONObject((String) http("GET", path, null, token)[1]); }

    private int post(String path, JSONObject body, String token) throws Exception { return (int) http("POST", path, body.toString(), token)[0]; }

    private void later(Duration d) throws Exception {
        Field f = Backend.class.getDeclaredField("clock");
        f.setAccessible(true);
        f.set(backend, Clock.offset((Clock) f.get(backend), d));
    }

    private static JSONObject lm(Object... pairs) throws Exception {
        JSONObject o = new JSONObject().put("kind", "serata").put("days", 2).put("country", "Italia").put("province", "").put("city", "Milano").put("lookingFor", "Coppie").put("message", "").put("venueIds", new JSONArray());
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }

    private static String tonight(String place, String lookingFor) throws Exception {
        return new JSONObject().put("place", place).put("areaLabel", "Milano").put("lookingFor", lookingFor).put("hours", 8).toString();
    }

    @Test public void homeShowsOthersLastMinuteTonightAndNewCouples() throws Exception {
        JSONObject me = account("noi@example.com", "Noi Due", "Coppia", "Milano");
        String giulia = account("giulia@example.com", "Giulia", "Singola", "Milano").getString("token");
        String marco = account("marco@example.com", "Marco", "Gay", "Milano", "seeks", new JSONArray().put("Gay")).getString("token");
        account("luca@example.com", "Luca e Sara", "Coppia", "Milano");
        account("roma@example.com", "Coppia Romana", "Coppia", "Roma");
        assertEquals(200, post("/last-minute", lm("message", "Aperitivo in centro"), giulia));
        assertEquals(200, post("/last-minute", lm("message", "Solo per gay"), marco));
        http("POST", "/tonight", tonight("Navigli", "types:Coppia"), giulia);
        http("POST", "/tonight", tonight("Porta Venezia", "types:Gay"), marco);
        signedIn(me);
        launch();
        tap("Home");
        waitFor("Last Minute · Giulia");
        waitFor("Aperitivo in centro");
        waitFor("Navigli · Singola");
        waitFor("Luca e Sara");
        String screen = texts().toString();
        assertFalse(screen, screen.contains("Marco") || screen.contains("Porta Venezia") || screen.contains("Coppia Romana"));
    }

    @Test public void searchNarrowsByNicknameAndPages() throws Exception {
        JSONObject me = account("noi@example.com", "Noi Due", "Coppia", "Torino");
        for (int i = 1; i <= 11; i++) account("giulia" + i + "@example.com", "Giulia " + i, "Singola", "Torino");
        account("marco@example.com", "Marco", "Singolo", "Torino");
        signedIn(me);
        launch();
        tap("Scopri");
        type("Nickname", "giulia");
        press("Cerca");
        waitFor("Risultati: 11");
        waitFor("Giulia 11");
        assertFalse(texts().contains("Giulia 1"));
        press("Carica altri risultati");
        until("Giulia 1", () -> texts().contains("Giulia 1"));
        assertFalse(texts().toString().contains("Marco"));
    }

    @Test public void ownLastMinuteIsPublishedUpdatedAndDisabled() throws Exception {
        JSONObject me = account("anna@example.com", "Anna", "Singola", "Milano");
        String token = me.getString("token");
        signedIn(me);
        launch();
        waitFor("Nessun Last Minute attivo.");
        press("Pubblica Last Minute");
        type("Descrizione", "Cena e poi club");
        press("Pubblica");
        waitFor("Cena e poi club");
        assertEquals("Last Minute pubblicato", ShadowToast.getTextOfLatestToast());
        JSONObject item = get("/last-minute/me", token).getJSONObject("last_minute");
        assertEquals(1, item.getInt("duration_days"));
        assertEquals("Milano", item.getString("city"));

        tap("Cena e poi club");
        type("Descrizione", "Solo aperitivo");
        view(Spinner.class, s -> s.getCount() == 31).setSelection(6);
        press("Aggiorna");
        waitFor("Solo aperitivo");
        item = get("/last-minute/me", token).getJSONObject("last_minute");
        assertEquals(7, item.getInt("duration_days"));
        assertEquals(java.time.Instant.parse(item.getString("updated_at")).plus(Duration.ofDays(7)).toString(), item.getString("expires_at"));

        tap("Solo aperitivo");
        press("Disattiva Last Minute");
        waitFor("Nessun Last Minute attivo.");
        assertTrue(get("/last-minute/me", token).isNull("last_minute"));
    }

    @Test public void staseraIsActivatedForChosenTypes() throws Exception {
        JSONObject me = account("noi@example.com", "Noi Due", "Coppia", "Milano");
        String giulia = account("giulia@example.com", "Giulia", "Singola", "Milano").getString("token");
        String marco = account("marco@example.com", "Marco", "Singolo", "Milano").getString("token");
        signedIn(me);
        launch();
        tap("Stasera");
        type("Dove siete stasera", "Brera");
        view(CheckBox.class, c -> c.getText().toString().equals("Singola")).setChecked(true);
        press("Attiva per questa sera");
        assertEquals("Preferenze della serata attive", ShadowToast.getTextOfLatestToast());
        JSONArray seen = new JSONArray((String) http("GET", "/discover/tonight/compatible", null, giulia)[1]);
        assertEquals(1, seen.length());
        assertEquals("Brera", seen.getJSONObject(0).getString("place"));
        assertEquals("Noi Due", seen.getJSONObject(0).getString("display_name"));
        assertEquals(0, new JSONArray((String) http("GET", "/discover/tonight/compatible", null, marco)[1]).length());
    }

    @Test public void tonightEntriesExpireAndEnd() throws Exception {
        String me = account("noi@example.com", "Noi Due", "Coppia", "Milano").getString("token");
        String giulia = account("giulia@example.com", "Giulia", "Singola", "Milano").getString("token");
        assertEquals(400, (int) http("POST", "/tonight", tonight("", "profile"), giulia)[0]);
        assertEquals(400, (int) http("POST", "/tonight", tonight("Navigli", "types:Astronauta"), giulia)[0]);
        http("POST", "/tonight", tonight("Navigli", "profile"), giulia);
        assertEquals(1, new JSONArray((String) http("GET", "/discover/tonight/compatible", null, me)[1]).length());
        assertEquals(0, new JSONArray((String) http("GET", "/discover/tonight/compatible", null, giulia)[1]).length());
        http("POST", "/tonight", tonight("Brera", "types:Singolo"), me);
        assertEquals("the couple now wants only Singolo", 0, new JSONArray((String) http("GET", "/discover/tonight/compatible", null, me)[1]).length());
        http("DELETE", "/tonight", null, me);
        assertEquals(1, new JSONArray((String) http("GET", "/discover/tonight/compatible", null, me)[1]).length());
        later(Duration.ofHours(8).plusMinutes(1));
        assertEquals(0, new JSONArray((String) http("GET", "/discover/tonight/compatible", null, me)[1]).length());
    }

    @Test public void lastMinuteRules() throws Exception {
        String me = account("noi@example.com", "Noi Due", "Coppia", "Milano").getString("token");
        JSONObject giulia = account("giulia@example.com", "Giulia", "Singola", "Milano");
        String token = giulia.getString("token"), id = giulia.getJSONObject("user").getString("id");
        for (JSONObject bad : new JSONObject[]{lm("days", 0), lm("days", 32), lm("city", " "), lm("kind", "crociera"), lm("venueIds", new JSONArray().put("00000000-0000-4000-8000-000000000000"))})
            assertEquals(bad.toString(), 400, post("/last-minute", bad, token));
        assertEquals(200, post("/last-minute", lm("days", 1), token));
        String created = get("/last-minute/" + id, me).getJSONObject("last_minute").getString("created_at");
        later(Duration.ofHours(2));
        assertEquals(200, post("/last-minute", lm("days", 1, "city", "Roma"), token));
        JSONObject item = get("/last-minute/" + id, me).getJSONObject("last_minute");
        assertEquals("an update keeps the publication time", created, item.getString("created_at"));
        assertEquals(0, new JSONArray((String) http("GET", "/discover/last-minute/compatible?country=Italia&province=&city=Milano", null, me)[1]).length());
        assertEquals(1, new JSONArray((String) http("GET", "/discover/last-minute/compatible?country=Italia&province=&city=Roma", null, me)[1]).length());
        later(Duration.ofDays(1));
        assertTrue(get("/last-minute/" + id, me).isNull("last_minute"));
        assertEquals(0, new JSONArray((String) http("GET", "/discover/last-minute/compatible?country=Italia&province=&city=Roma", null, me)[1]).length());
    }

    @Test public void searchFiltersRefuseBadRangesAndMatchDeclaredData() throws Exception {
        String me = account("noi@example.com", "Noi Due", "Coppia", "Milano", "seeks", new JSONArray().put("Singola").put("Professionista")).getString("token");
        account("giulia@example.com", "Giulia", "Singola", "Milano", "age", 25, "orientation", "Bisex");
        account("sara@example.com", "Sara", "Singola", "Milano", "age", 45, "seeks", new JSONArray().put("Singolo"));
        account("coppia@example.com", "Lei e Lui", "Coppia", "Milano", "ageFemale", 29, "ageMale", 50, "orientationMale", "Bisex");
        account("eva@example.com", "Eva", "Professionista", "Milano", "age", 19);
        for (String bad : new String[]{"colour=red", "minAge=40&maxAge=30", "maxAge=150", "minAge=abc", "online=false", "scope=aliens", "offset=-1"})
            assertEquals(bad, 400, (int) http("GET", "/discover/search?offset=0&" + bad, null, me)[0]);
        assertEquals("[Giulia, Lei e Lui]", names("orientation=Bisex", me));
        assertEquals("[Lei e Lui]", names("orientation2=Bisex", me));
        assertEquals("[Giulia]", names("minAge=20&maxAge=40", me));
        assertEquals("[Eva]", names("scope=professionals", me));
        assertEquals("[Eva, Giulia]", names("mutual=true&city=milano", me));
    }

    private String names(String query, String token) throws Exception {
        JSONArray items = get("/discover/search?" + query + "&offset=0", token).getJSONArray("items");
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < items.length(); i++) out.add(items.getJSONObject(i).getString("display_name"));
        java.util.Collections.sort(out);
        return out.toString();
    }
}
