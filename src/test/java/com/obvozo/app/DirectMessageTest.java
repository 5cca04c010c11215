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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DirectMessageTest extends AppHarness {
    @Test public void firstMessageReachesTheOtherAccountsListCounterAndThread() throws Exception {
        JSONObject anna = account("anna@example.com", "Anna", "Singola", "Roma"), bruno = account("bruno@example.com", "Bruno", "Singolo", "Milano");
        signedIn(anna); launch();
        // What the profile's "💬 Messaggi" runs (V29.renderRemoteClean -> startDirect).
        app.startDirect(bruno.getJSONObject("user").getString("id"), "Bruno");
        LocalChatActivity chat = started();
        tapIn(chat, "Invia");
        assertEquals(0, direct(bruno).length());
        in(chat, "Scrivi un messaggio").setText("Ciao Bruno");
        tapIn(chat, "Invia");
        assertEquals(Gravity.END, gravity(in(chat, "Ciao Bruno")));

        signedIn(bruno); launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        tap("✉  1");
        LocalChatActivity list = started();
        in(list, "Anna  ✉ 1");
        tapIn(list, "Anna");
        assertEquals(Gravity.START, gravity(in(list, "Ciao Bruno")));
        assertEquals(0, direct(bruno).getJSONObject(0).getInt("unread_count"));
        in(list, "Scrivi un messaggio").setText("Ciao Anna");
        tapIn(list, "Invia");
        assertEquals(Gravity.END, gravity(in(list, "Ciao Anna")));
        assertEquals(1, direct(anna).getJSONObject(0).getInt("unread_count"));
        tapIn(list, "‹ Chat");
        in(list, "Ciao Anna");
        tapIn(list, "‹ Indietro");
        assertTrue(list.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        until("the counter cleared", () -> texts().contains("✉"));
    }

    @Test public void threadsArePerPairAndOnlyForTheirTwoAccounts() throws Exception {
        JSONObject anna = account("anna@example.com", "Anna", "Singola", "Roma"), bruno = account("bruno@example.com", "Bruno", "Singolo", "Milano"), carla = account("carla@example.com", "Carla", "Singola", "Roma");
        String a = anna.getString("token"), b = bruno.getString("token"), c = carla.getString("token"), annaId = anna.getJSONObject("user").getString("id"), brunoId = bruno.getJSONObject("user").getString("id");
        assertEquals(400, http("POST", "/direct/" + annaId, "{\"body\":\"io\"}", a)[0]);
        assertEquals(404, http("POST", "/direct/" + java.util.UUID.randomUUID(), "{\"body\":\"x\"}", a)[0]);
        assertEquals(400, http("POST", "/direct/" + brunoId, "{\"body\":\"  \"}", a)[0]);
        assertEquals(401, http("POST", "/direct/" + brunoId, "{\"body\":\"x\"}", null)[0]);
        assertEquals(0, direct(anna).length());
        String thread = new JSONObject((String) http("POST", "/direct/" + brunoId, "{\"body\":\"uno\"}", a)[1]).getJSONObject("thread").getString("id");
        assertEquals(thread, new JSONObject((String) http("POST", "/direct/" + annaId, "{\"body\":\"due\"}", b)[1]).getJSONObject("thread").getString("id"));
        assertEquals(200, http("POST", "/direct/thread/" + thread + "/messages", "{\"body\":\"tre\"}", a)[0]);
        assertEquals(404, http("GET", "/direct/" + thread + "/messages", null, c)[0]);
        assertEquals(404, http("POST", "/direct/thread/" + thread + "/messages", "{\"body\":\"x\"}", c)[0]);
        assertEquals(0, direct(carla).length());
        JSONObject forBruno = direct(bruno).getJSONObject(0);
        assertEquals(annaId + " Anna tre 2", forBruno.getString("peer_id") + " " + forBruno.getString("peer_name") + " " + forBruno.getString("last_message") + " " + forBruno.getInt("unread_count"));
        assertEquals(1, direct(anna).getJSONObject(0).getInt("unread_count"));
        http("GET", "/direct/" + thread + "/messages", null, a);
        assertEquals("0 2", direct(anna).getJSONObject(0).getInt("unread_count") + " " + direct(bruno).getJSONObject(0).getInt("unread_count"));
    }

    private JSONArray direct(JSONObject session) throws Exception { return new JSONArray((String) http("GET", "/direct", null, session.getString("token"))[1]); }

    /** Builds the messenger the launcher has just started, from the launcher's own intent. */
    private LocalChatActivity started() {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(LocalChatActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(LocalChatActivity.class, i).setup().get();
    }

    private static int gravity(View v) { return ((LinearLayout.LayoutParams) v.getLayoutParams()).gravity; }

    /** Waits for a view of the activity whose text (a field's hint) contains text. */
    private TextView in(Activity a, String text) { return until("'" + text + "' in the messenger", () -> first(a.getWindow().getDecorView(), text)); }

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
