/*
 * Tests home, search, the own Last Minute and Stasera by seeding accounts and posts straight
 * through the backend's HTTP API, then driving the launcher's screens by their visible text.
 * Expiry is tested by moving the backend clock forward and pressing Home again. Compatibility is
 * checked from both sides: what my screen shows, and what other accounts get from the server. The
 * last test stops the backend to check that failures are reported as failures.
 */
package com.obvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.CheckBox;
import android.widget.Spinner;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Home feeds, search, the own Last Minute and Stasera, through the launcher and the backend replacement. */
public class DiscoverTest extends AppHarness {
    /**
     * Returns only the status code, index 0 of the http() result.
     */
    private int post(String path, JSONObject body, String token) throws Exception { return (int) http("POST", path, body.toString(), token)[0]; }

    /**
     * A two-day Last Minute in Milano looking for Coppie, with no venues.
     */
    private static JSONObject lm(String message) throws Exception {
        return new JSONObject().put("kind", "serata").put("days", 2).put("country", "Italia").put("province", "").put("city", "Milano").put("lookingFor", "Coppie").put("message", message).put("venueIds", new JSONArray());
    }

    /**
     * An eight-hour Stasera presence; lookingFor names the profile types, e.g. "types:Coppia".
     */
    private static String tonight(String place, String lookingFor) throws Exception {
        return new JSONObject().put("place", place).put("areaLabel", "Milano").put("lookingFor", lookingFor).put("hours", 8).toString();
    }

    @Test public void homeShowsOthersLastMinuteTonightAndNewCouplesUntilTheyExpire() throws Exception {
        JSONObject me = account("noi@example.com", "Noi Due", "Coppia", "Milano");
        String giulia = account("giulia@example.com", "Giulia", "Singola", "Milano").getString("token");
        // Marco is Gay seeking Gay. His posts target Gay, and Coppia Romana lives in Roma, so
        // neither may show on this couple's Milano home.
        String marco = account("marco@example.com", "Marco", "Gay", "Milano", "seeks", new JSONArray().put("Gay")).getString("token");
        account("luca@example.com", "Luca e Sara", "Coppia", "Milano");
        account("roma@example.com", "Coppia Romana", "Coppia", "Roma");
        assertEquals(200, post("/last-minute", lm("Aperitivo in centro"), giulia));
        assertEquals(200, post("/last-minute", lm("Solo per gay"), marco));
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
        // Nine hours outlasts the eight-hour presence but not the two-day Last Minute.
        backend.advance(Duration.ofHours(9));
        press("⌂\nHome");
        waitFor("Nessun profilo compatibile attivo stasera in questa zona.");
        waitFor("Aperitivo in centro");
        // Two more days make 2 days 9 hours in all, so the Last Minute has expired too.
        backend.advance(Duration.ofDays(2));
        press("⌂\nHome");
        waitFor("Nessun Last Minute attivo in questa zona.");
    }

    @Test public void searchRefusesABadAgeRangeNarrowsPagesAndQuickSearchesFromTheSideMenu() throws Exception {
        JSONObject me = account("noi@example.com", "Noi Due", "Coppia", "Torino");
        for (int i = 1; i <= 11; i++) account("giulia" + i + "@example.com", "Giulia " + i, "Singola", "Torino");
        account("marco@example.com", "Marco", "Singolo", "Torino");
        signedIn(me);
        launch();
        tap("Scopri");
        tap("Filtri avanzati");
        tap("Altri filtri");
        // A minimum of 40 above a maximum of 30 is refused.
        type("Età minima", "40");
        type("Età massima", "30");
        press("Cerca");
        waitFor("Controlla i filtri e l'intervallo di età.");
        type("Età minima", "");
        type("Età massima", "");
        type("Nickname", "giulia");
        press("Cerca");
        // The nickname filter matches the eleven Giulias and leaves out Marco.
        waitFor("Risultati: 11");
        waitFor("Giulia 11");
        // texts() matches whole strings, so "Giulia 11" does not count as "Giulia 1": the first
        // page lacks Giulia 1 until more results are loaded.
        assertFalse(texts().contains("Giulia 1"));
        press("Carica altri risultati");
        until("Giulia 1", () -> texts().contains("Giulia 1"));
        assertFalse(texts().toString().contains("Marco"));

        tap("Profilo");
        swipeOpenSideMenu();
        tap("Cerca   ▾");
        // The quick-search spinner is the one with one item more than SEARCH_TYPES. Index 2 yields
        // Marco as the only result.
        first(Spinner.class, s -> s.getCount() == V26SearchActivity.SEARCH_TYPES.length + 1).setSelection(2);
        press("Cerca profili");
        waitFor("Risultati profili");
        waitFor("Risultati: 1");
        waitFor("Marco");
    }

    @Test public void ownLastMinuteIsPublishedUpdatedAndDisabled() throws Exception {
        JSONObject me = account("anna@example.com", "Anna", "Singola", "Milano");
        String token = me.getString("token");
        signedIn(me);
        launch();
        waitFor("Nessun Last Minute attivo.");
        press("Pubblica Last Minute");
        type("Descrizione", "Cena e poi club");
        // A city of only a space is refused like an empty one.
        type("Città / destinazione", " ");
        press("Pubblica");
        waitFor("Inserisci Paese e città.");
        type("Città / destinazione", "Milano");
        press("Pubblica");
        waitFor("Cena e poi club");
        assertEquals("Last Minute pubblicato", ShadowToast.getTextOfLatestToast());

        tap("Cena e poi club");
        type("Descrizione", "Solo aperitivo");
        // The duration spinner has 31 items; index 6 is stored as duration_days 7, one more than
        // the index.
        first(Spinner.class, s -> s.getCount() == 31).setSelection(6);
        press("Aggiorna");
        waitFor("Solo aperitivo");
        assertEquals(7, get("/last-minute/me", token).getJSONObject("last_minute").getInt("duration_days"));

        tap("Solo aperitivo");
        press("Disattiva Last Minute");
        waitFor("Nessun Last Minute attivo.");
    }

    @Test public void staseraIsActivatedForChosenTypesAndSwitchedOff() throws Exception {
        JSONObject me = account("noi@example.com", "Noi Due", "Coppia", "Milano");
        String giulia = account("giulia@example.com", "Giulia", "Singola", "Milano").getString("token");
        String marco = account("marco@example.com", "Marco", "Singolo", "Milano").getString("token");
        signedIn(me);
        launch();
        tap("Stasera");
        type("Dove siete stasera", "Brera");
        press("Attiva per questa sera");
        // A place with no profile type checked is refused.
        assertEquals("Indica il luogo e almeno un tipo di profilo", ShadowToast.getTextOfLatestToast());
        first(CheckBox.class, c -> c.getText().toString().equals("Singola")).setChecked(true);
        press("Attiva per questa sera");
        toast("Preferenze della serata attive");
        // Giulia, a Singola, sees my presence at Brera, while Marco, a Singolo, gets an empty
        // list.
        JSONArray seen = new JSONArray((String) http("GET", "/discover/tonight/compatible", null, giulia)[1]);
        assertEquals("Brera Noi Due", seen.getJSONObject(0).getString("place") + " " + seen.getJSONObject(0).getString("display_name"));
        assertEquals("[]", http("GET", "/discover/tonight/compatible", null, marco)[1]);
        press("☾\nStasera");
        press("Disattiva presenza stasera");
        toast("Presenza disattivata");
        assertEquals("[]", http("GET", "/discover/tonight/compatible", null, giulia)[1]);
        // With the server gone, neither button tells of a success and the presence stays on.
        press("☾\nStasera");
        first(CheckBox.class, c -> c.getText().toString().equals("Singola")).setChecked(true);
        press("Attiva per questa sera");
        toast("Preferenze della serata attive");
        // From here the server is gone, so only the app's own handling of failures is exercised.
        backend.stop();
        press("☾\nStasera");
        press("Disattiva presenza stasera");
        toast("Operazione non riuscita");
        press("Usa solo le preferenze normali");
        toast("Impossibile attivare");
        tap("‹ Profilo");
        press("☾\nStasera");
        press("Disattiva presenza stasera");
    }
}
