/*
 * Drives incoming calls end to end against the test backend. ring() creates two accounts and signs
 * one in. The other account then POSTs a video call, and ring() waits for the incoming-call
 * dialog, leaving me, peer and dialog set for the test that called it. The answer test follows the
 * dialog's positive button into VideoCallActivity, fires the page-finished event by hand, and
 * reaches the server through bridge(), checking each reply against what the caller sees through
 * peerSignals(). The decline and like tests wait for the notification the push client posts, then
 * read the intent behind its tap.
 */
package com.obvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Incoming calls (V28's poll, its dialog, VideoCallActivity's bridge) and the push client's notifications. */
public class CallTest extends AppHarness {
    /**
     * Session objects shared by ring() and the tests, each holding a token and a user with an id;
     * dialog is set only by ring().
     */
    JSONObject me, peer;
    AlertDialog dialog;

    /**
     * Reads the user id nested in a session object returned by account().
     */
    static String id(JSONObject session) throws Exception { return session.getJSONObject("user").getString("id"); }

    /** Signs in, launches, and lets a second account ring; returns the call's id once the dialog shows. */
    String ring() throws Exception {
        me = account("io@obvozo.test", "Io", "Singolo", "Roma");
        peer = account("giulia@obvozo.test", "Giulia", "Singola", "Roma");
        signedIn(me);
        // Granted before launch() so the app starts with microphone, camera and notification
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        launch();
        // The peer calls me: calleeId is my id while the request carries the peer's token. Index 1
        // of the result is the response body, from which call.id is read.
        Object[] r = http("POST", "/calls", new JSONObject().put("calleeId", id(me)).put("kind", "video").toString(), peer.getString("token"));
        String call = new JSONObject((String) r[1]).getJSONObject("call").getString("id");
        // Advancing five seconds of virtual time on the main looper lets scheduled main-thread
        // work run, so the dialog can appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        dialog = until("the incoming call", ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("Chiamata in arrivo", shadowOf(dialog).getTitle().toString());
        // The message joins the caller's display name with the kind, so "video" shows as
        // "Videochiamata".
        assertEquals("Giulia · Videochiamata", shadowOf(dialog).getMessage().toString());
        return call;
    }

    /** The peer's view of the call: GET signals?after=0. */
    JSONObject peerSignals(String call) throws Exception {
        // after=0 asks for the signals from the start. In the answer test this returns only the
        // answer sent by me, not the offer the peer posted itself.
        return new JSONObject((String) http("GET", "/calls/" + call + "/signals?after=0", null, peer.getString("token"))[1]);
    }

    /** Sends a request through the page's bridge and reads the nativeReply the page gets. */
    JSONObject bridge(VideoCallActivity call, String id, String method, String route, String body, int code) throws Exception {
        ShadowWebView web = shadowOf(call.web);
        ((VideoCallActivity.Bridge) web.getJavascriptInterface("CallNative")).request(id, method, route, body);
        String prefix = "nativeReply(\"" + id + "\"," + code + ",";
        // Waits for any reply to this id whatever its code, so a wrong status fails the assertion
        // below with the whole script shown.
        String js = until("reply " + id, () -> { String s = web.getLastEvaluatedJavascript(); return s != null && s.startsWith("nativeReply(\"" + id + "\",") ? s : null; });
        assertTrue(js, js.startsWith(prefix));
        // Strips the prefix and the closing parenthesis, e.g. nativeReply("2",200,{"call":{...}})
        // yields {"call":{...}}.
        return new JSONObject(js.substring(prefix.length(), js.length() - 1));
    }

    @Test public void answeredCallOpensTheCallPageWhoseBridgeReachesTheServer() throws Exception {
        String call = ring();
        // The positive button answers the call.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(call, started.getStringExtra("call_id"));
        assertEquals(id(peer), started.getStringExtra("peer_id"));
        assertEquals("Giulia", started.getStringExtra("peer_name"));
        assertEquals("video", started.getStringExtra("kind"));
        // Both flags must be set because the call was answered from the dialog.
        assertTrue(started.getBooleanExtra("incoming", false) && started.getBooleanExtra("auto_accept", false));

        // Robolectric only records the start, so the test builds the activity itself from that
        // intent.
        VideoCallActivity page = Robolectric.buildActivity(VideoCallActivity.class, started).setup().get();
        ShadowWebView web = shadowOf(page.web);
        assertEquals(VideoCallActivity.ORIGIN + "/call.html", web.getLastLoadedUrl());
        // The shadow WebView loads nothing, so the page-finished callback is invoked by hand. That
        // callback makes the activity evaluate initCall with the intent's extras as JSON.
        web.getWebViewClient().onPageFinished(page.web, VideoCallActivity.ORIGIN + "/call.html");
        assertEquals("initCall({\"peerName\":\"Giulia\",\"kind\":\"video\",\"incoming\":true,\"autoAccept\":true})", web.getLastEvaluatedJavascript());

        assertTrue(bridge(page, "1", "GET", "config", "", 200).has("iceServers"));
        assertEquals("active", bridge(page, "2", "POST", "accept", "", 200).getJSONObject("call").getString("state"));
        // After accepting, my incoming call is cleared on the server, so nothing rings again.
        assertTrue(new JSONObject((String) http("GET", "/calls/incoming", null, me.getString("token"))[1]).isNull("call"));
        // The peer posts an offer, which the page then reads through the bridge.
        http("POST", "/calls/" + call + "/signals", "{\"type\":\"offer\",\"sdp\":\"o\"}", peer.getString("token"));
        JSONObject got = bridge(page, "3", "GET", "signals?after=0", "", 200);
        assertEquals("active", got.getString("state"));
        assertEquals("offer", got.getJSONArray("signals").getJSONObject(0).getJSONObject("data").getString("type"));
        bridge(page, "4", "POST", "signals", "{\"type\":\"answer\",\"sdp\":\"a\"}", 200);
        JSONArray toPeer = peerSignals(call).getJSONArray("signals");
        assertEquals(1, toPeer.length());
        assertEquals("answer", toPeer.getJSONObject(0).getJSONObject("data").getString("type"));

        // Ending from the page makes the call ended in the peer's view too.
        bridge(page, "5", "POST", "end", "", 200);
        assertEquals("ended", peerSignals(call).getString("state"));
        // An error reply reaches the page too, with its code: a signal after the end.
        bridge(page, "6", "POST", "signals", "{\"type\":\"candidate\"}", 409);
    }

    @Test public void declinedCallEndsAndItsNotificationPointsAtTheCaller() throws Exception {
        String call = ring();
        // The negative button declines.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The lambda yields true only once the state is ended and null before. A checked exception
        // is wrapped because the lambda cannot throw it.
        until("the call to end", () -> { try { return "ended".equals(peerSignals(call).getString("state")) ? true : null; } catch (Exception e) { throw new RuntimeException(e); } });

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(PushClient.CHANNEL));
        Notification n = until("the call's notification", () -> shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0));
        assertEquals("Chiamata in arrivo", n.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is the one wrapped by the notification's PendingIntent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(V29PublicContactsActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(id(peer), tap.getStringExtra("open_profile_user_id"));
    }

    @Test public void likeBecomesANotificationWhoseTapOpensTheProfile() throws Exception {
        me = account("io@obvozo.test", "Io", "Singolo", "Roma");
        peer = account("giulia@obvozo.test", "Giulia", "Singola", "Roma");
        signedIn(me);
        launch();
        // Giulia likes my profile using her own token.
        http("POST", "/likes/" + id(me), "{}", peer.getString("token"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification n = until("the like's notification", () -> shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0));
        // Delivers the notification's intent to the running launcher as a tap would, then idles
        // 400 ms so the profile can open.
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor("Richiedi Gallery privata");
        assertTrue(texts().toString(), texts().toString().contains("Giulia"));
    }
}
