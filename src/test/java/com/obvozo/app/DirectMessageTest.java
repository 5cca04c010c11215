/*
 * Checks direct messages between accounts through LocalChatActivity. Each step signs in as one
 * account, opens the other's profile or the unread counter, and builds the messenger from the
 * intent the launcher started. Views are found by their text, or by the hint for input fields,
 * walking the view tree. A tap goes to the nearest clickable ancestor, and a bubble's side is read
 * from its layout gravity: END for one's own message, START for a received one. The second test
 * moves the backend clock past the free period to reach the paywall, then sends as a business
 * account.
 */
package com.obvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DirectMessageTest extends AppHarness {
    @Test public void firstMessageFromAProfileReachesTheOtherAccountsListCounterAndThread() throws Exception {
        JSONObject anna = account("anna@example.com", "Anna", "Singola", "Roma"), bruno = account("bruno@example.com", "Bruno", "Singolo", "Milano");
        String brunoId = bruno.getJSONObject("user").getString("id");
        signedIn(anna); launchOpeningProfile(brunoId);
        tap("Messaggi");
        LocalChatActivity chat = started();
        in(chat, "Inizia la conversazione");
        // Sending with the field still empty delivers nothing: Bruno's direct list stays "[]".
        tapIn(chat, "Invia");
        assertEquals("[]", http("GET", "/direct", null, bruno.getString("token"))[1]);
        in(chat, "Scrivi un messaggio").setText("Ciao Bruno");
        tapIn(chat, "Invia");
        assertEquals(Gravity.END, gravity(in(chat, "Ciao Bruno")));

        // Switching to Bruno's session in the same test, against the same backend state.
        signedIn(bruno); launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The home counter shows one unread message.
        tap("✉  1");
        LocalChatActivity list = started();
        in(list, "Anna  ✉ 1");
        tapIn(list, "Anna");
        assertEquals(Gravity.START, gravity(in(list, "Ciao Bruno")));
        in(list, "Scrivi un messaggio").setText("Ciao Anna");
        tapIn(list, "Invia");
        assertEquals(Gravity.END, gravity(in(list, "Ciao Anna")));
        // Going back from the thread to the list keeps the last message visible there.
        tapIn(list, "‹ Chat");
        in(list, "Ciao Anna");
        // Leaving the list must finish the activity.
        tapIn(list, "‹ Indietro");
        assertTrue(list.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        until("the counter cleared", () -> texts().contains("✉"));
        // Without the SB Chat app installed, Home's "Apri SB Chat" falls back to the same list.
        tap("Home");
        tap("Apri SB Chat");
        tap("Apri chat interna");
        in(started(), "Ciao Anna");

        // Back on Anna's side: the counter shows the reply, and the profile's button opens the pair's thread.
        signedIn(anna); launchOpeningProfile(brunoId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // On Anna's side the counter now counts Bruno's reply.
        waitFor("✉  1");
        tap("Messaggi");
        assertEquals(Gravity.START, gravity(in(started(), "Ciao Anna")));
    }

    @Test public void afterTheNinetyFreeDaysASendOpensThePaywallButABusinessAccountStillSends() throws Exception {
        JSONObject anna = account("anna@example.com", "Anna", "Singola", "Roma"), bruno = account("bruno@example.com", "Bruno", "Singolo", "Milano"), club = account("club@example.com", "Club Roma", "Locale / Club", "Roma");
        String brunoId = bruno.getJSONObject("user").getString("id");
        // Ninety-one days puts the clock one day past the ninety free days.
        backend.advance(Duration.ofDays(91));
        signedIn(anna); launchOpeningProfile(brunoId);
        tap("Messaggi");
        LocalChatActivity chat = started();
        in(chat, "Scrivi un messaggio").setText("Ciao Bruno");
        tapIn(chat, "Invia");
        in(chat, "Chat Premium");
        // The send that opened the paywall reached no one.
        assertEquals("[]", http("GET", "/direct", null, bruno.getString("token"))[1]);
        tapIn(chat, "★ Premium");
        in(chat, "Periodo gratuito terminato");
        tapIn(chat, "‹ Profilo");
        assertTrue(chat.isFinishing());

        // The club account, created as "Locale / Club", sends to the same profile after the same
        // elapsed time.
        signedIn(club); launchOpeningProfile(brunoId);
        tap("Messaggi");
        LocalChatActivity venue = started();
        in(venue, "Scrivi un messaggio").setText("Serata sabato");
        tapIn(venue, "Invia");
        assertEquals(Gravity.END, gravity(in(venue, "Serata sabato")));
    }

    /** Builds the messenger the launcher has just started, from the launcher's own intent. */
    private LocalChatActivity started() {
        // Takes the next recorded start, checks it targets the messenger, and builds it with
        // setup().
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(LocalChatActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(LocalChatActivity.class, i).setup().get();
    }

    /**
     * Casts to LinearLayout params, so the view must sit inside a LinearLayout.
     */
    private static int gravity(View v) { return ((LinearLayout.LayoutParams) v.getLayoutParams()).gravity; }

    /** Waits for a view of the activity whose text (a field's hint) contains text. */
    private TextView in(Activity a, String text) { return until("'" + text + "' in the messenger", () -> first(a.getWindow().getDecorView(), text)); }

    /**
     * Depth-first search returning the first match. For an EditText only the hint is compared, so
     * "Scrivi un messaggio" still finds the field after text is typed into it.
     */
    private static TextView first(View v, String text) {
        if (v instanceof TextView && String.valueOf(v instanceof EditText ? ((EditText) v).getHint() : ((TextView) v).getText()).contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { TextView t = first(((ViewGroup) v).getChildAt(i), text); if (t != null) return t; }
        return null;
    }

    private void tapIn(Activity a, String text) {
        View v = in(a, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        settle();
    }
}
