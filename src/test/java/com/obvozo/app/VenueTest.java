/*
 * Runs the venue, event, help and venue-chat screens through the launcher. Setup that the UI is
 * not tested on, such as another business's venue, a chat code or a guest check-in, goes straight
 * to the backend replacement over HTTP with that account's token. Then the signed-in account
 * drives the screens and the test checks what they show. The last chat test moves the backend's
 * clock forward to end a 12-hour check-in.
 */
package com.obvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

/** Venues, events, help requests and the venue chat, from the launcher through the backend replacement. */
public class VenueTest extends AppHarness {
    /**
     * Home is reached by tapping it after launch; the help entry is the sign that it has loaded.
     */
    private void home() {
        launch();
        tap("Home");
        waitFor("Help e assistenza");
    }

    private static String token(JSONObject session) throws Exception { return session.getString("token"); }

    /**
     * Publishes a venue directly and returns the id from the reply body, for routes that need it.
     */
    private String venue(String token, String name, String area) throws Exception {
        String json = new JSONObject().put("name", name).put("area", area).put("description", "Cocktail bar").toString();
        return new JSONObject((String) http("POST", "/venues", json, token)[1]).getString("id");
    }

    @Test public void aClubPublishesAVenueAndAnEventThatShowOnHomeInTheirArea() throws Exception {
        // The hotel is in Roma and the club signs in from Milano, so the hotel must not appear on
        // the club's Home.
        String other = token(account("hotel@example.it", "Sole", "Hotel / Resort", "Roma"));
        venue(other, "Hotel Sole", "Roma");
        signedIn(account("club@example.it", "Velvet", "Locale / Club", "Milano"));
        home();
        tap("🎟 Eventi & Locali");
        tap("Pubblica il mio locale");
        // A name of one space is blank once trimmed, so the first publish is refused.
        type("Nome locale", " ");
        tap("Pubblica gratis");
        toast("Pubblicazione non riuscita");
        type("Nome locale", "Velvet");
        type("Descrizione", "Cocktail bar");
        tap("Pubblica gratis");
        toast("Locale pubblicato");
        tap("‹ Eventi");
        tap("Crea un evento");
        type("Titolo evento", "White Night");
        tap("Pubblica evento");
        toast("Evento pubblicato");
        tap("‹ Eventi");
        // The events screen counts both venues, the hotel too; only Home filters by area.
        waitFor("2 locali");
        waitFor("1 eventi");
        tap("Home");
        waitFor("Milano · Cocktail bar");
        waitFor("White Night");
        assertFalse(texts().toString(), texts().contains("Hotel Sole"));
    }

    @Test public void aHelpRequestWithDetailsIsSentAndGetsItsId() throws Exception {
        signedIn(account("anna@example.it", "Anna", "Singola", "Milano"));
        home();
        tap("Help e assistenza");
        type("Oggetto", "Accesso");
        type("Descrivi cosa succede", "La mappa");
        tap("Invia segnalazione");
        // A description as short as "La mappa" is refused for lack of detail.
        waitFor("Aggiungi qualche dettaglio in più per aiutarci a capire.");
        type("Descrivi cosa succede", "Non riesco ad aprire la mappa");
        tap("Invia segnalazione");
        String shown = waitFor("Segnalazione inviata · codice ").getText().toString();
        // The code shown must equal the one mailed to the account's address.
        assertEquals("Segnalazione inviata · codice " + mailedCode("anna@example.it"), shown);
    }

    @Test public void aCheckedInAccountChatsInTheVenueWithItsCodeAndSeesWhoIsThereForTwelveHours() throws Exception {
        JSONObject club = account("club@example.it", "Velvet", "Locale / Club", "Milano");
        String venueId = venue(token(club), "Velvet Club", "Milano");
        // The chat code comes from the owner-only chat-qr route.
        String code = new JSONObject((String) http("GET", "/venues/" + venueId + "/chat-qr", null, token(club))[1]).getString("qr_code");
        String guest = token(account("marco@example.it", "Marco", "Singolo", "Milano"));
        // The guest checks in for 12 hours with the right code and posts before the club opens the
        // chat.
        assertEquals(200, http("POST", "/venues/" + venueId + "/check-in", new JSONObject().put("qrCode", code).put("hours", 12).toString(), guest)[0]);
        assertEquals(200, http("POST", "/venues/" + venueId + "/chat/messages", "{\"body\":\"Ciao a tutti\"}", guest)[0]);
        signedIn(club);
        home();
        tap("Velvet Club");
        tap("Chat del locale");
        assertEquals("Codice da condividere con i presenti: " + code, waitFor("Codice da condividere").getText().toString());
        type("Codice del locale", "SBAGLIATO");
        tap("Entra nella chat");
        // A wrong code is refused with status 403, and the toast shows that status.
        toast("Check-in non riuscito · 403");
        type("Codice del locale", code);
        tap("Entra nella chat");
        // Two present: the guest and the club.
        waitFor("Presenti: 2");
        waitFor("Ciao a tutti");
        type("Scrivi nella chat del locale", "Benvenuti");
        tap("Invia");
        waitFor("Benvenuti");
        waitFor("🌐 Traduci").performClick();
        toast("Traduzione non attiva sul server");
        waitFor("Benvenuti");
        // With translation off on the server, no line other than the button starts with the globe
        // sign, so no translated text was added.
        assertFalse(texts().toString(), texts().stream().anyMatch(t -> t.startsWith("🌐 ") && !t.equals("🌐 Traduci")));
        // Moves the backend clock one minute past the check-in's 12 hours; five seconds on the
        // main looper let the app's next chat refresh find the check-in expired.
        backend.advance(Duration.ofHours(12).plusMinutes(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        toast("Chat non disponibile: controlla il check-in del locale");
    }

    @Test public void theQaVenueChatOpensFromHome() throws Exception {
        signedIn(account("marco@example.it", "Marco", "Singolo", "Milano"));
        home();
        tap("🧪 Chat locale test · Plan B");
        tap("Entra nel locale test");
        // The test venue is entered without a code; Marco is the only one present.
        waitFor("Presenti · 1");
        waitFor("● Marco · Singolo");
        waitFor("Nessun messaggio. Scrivi il primo.");
        type("Scrivi nella chat del locale", "Qualcuno al bar?");
        tap("➤");
        waitFor("Qualcuno al bar?");
    }
}
