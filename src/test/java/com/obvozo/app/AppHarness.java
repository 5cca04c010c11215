package com.obvozo.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obvozo.stubs.Backend;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs the launcher activity under Robolectric against the backend replacement, started on a free
 * loopback port for each test, with the app's own language (Italian) as the device locale.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public abstract class AppHarness {
    protected Backend backend;
    protected File outbox;
    protected ActivityController<V29PublicContactsActivity> controller;
    protected V29PublicContactsActivity app;

    @Before public void startBackend() throws Exception {
        outbox = File.createTempFile("outbox", ".txt");
        backend = Backend.start(0, outbox.toPath());
        System.setProperty("obvozo.backend", "http://127.0.0.1:" + backend.port());
    }

    @After public void stopBackend() { backend.stop(); outbox.delete(); }

    /** Starts the launcher as the system does and lets its first requests answer. */
    protected V29PublicContactsActivity launch() {
        controller = Robolectric.buildActivity(V29PublicContactsActivity.class).setup();
        app = controller.get();
        settle();
        return app;
    }

    /** Runs the main looper until the app's background requests have answered and been drawn. */
    protected void settle() {
        for (int i = 0; i < 6; i++) { idle(); sleep(40); }
        idle();
    }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); } }

    /** Waits (running the main looper) until the supplier gives a non-null value. */
    protected <T> T until(String what, Supplier<T> found) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            T t = found.get();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            sleep(25);
        }
        fail("timed out waiting for " + what + "; screen: " + texts());
        return null;
    }

    /** Every visible text on the app's screen, in order. */
    protected List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(app.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { TextView t = find(((ViewGroup) v).getChildAt(i), text); if (t != null) return t; }
        return null;
    }

    /** Waits for a view whose text contains the given text. */
    protected TextView waitFor(String text) { return until("'" + text + "'", () -> find(app.getWindow().getDecorView(), text)); }

    /** Waits for the text, taps it and lets the app answer. */
    protected void tap(String text) {
        TextView v = waitFor(text);
        View target = v;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        assertNotNull(target.performClick() ? target : null);
        settle();
    }

    private static EditText field(View v, String hint) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).contains(hint)) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { EditText e = field(((ViewGroup) v).getChildAt(i), hint); if (e != null) return e; }
        return null;
    }

    /** Types into the field whose hint contains the given text. */
    protected void type(String hint, String value) {
        until("field '" + hint + "'", () -> field(app.getWindow().getDecorView(), hint)).setText(value);
    }

    /** The code of the newest mail to the address in the mail replacement's outbox. */
    protected String mailedCode(String address) throws Exception {
        String code = null;
        for (String line : Files.readAllLines(outbox.toPath())) { String[] f = line.split("\t"); if (f[0].equalsIgnoreCase(address)) code = f[1]; }
        assertNotNull("no mail to " + address, code);
        return code;
    }

    /** A call to the backend from another client: {code, body}. */
    protected Object[] http(String method, String path, String json, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + path).openConnection();
        if ("PATCH".equals(method)) { c.setRequestMethod("POST"); c.setRequestProperty("X-HTTP-Method-Override", "PATCH"); } else c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) { c.setDoOutput(true); try (OutputStream o = c.getOutputStream()) { o.write(json.getBytes(StandardCharsets.UTF_8)); } }
        int code = c.getResponseCode();
        try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) { return new Object[]{code, new String(in.readAllBytes(), StandardCharsets.UTF_8)}; }
    }

    /**
     * Makes a confirmed account through the routes, as another client would: register, then the
     * code from the outbox. The registration body is the wizard's; extra pairs are added to it.
     * Returns the session reply (token, user, profile).
     */
    protected JSONObject account(String email, String name, String type, String city, Object... extra) throws Exception {
        JSONObject r = new JSONObject().put("email", email).put("password", "password123").put("passwordConfirmation", "password123")
            .put("displayName", name).put("profileType", type).put("ageAttested", true).put("termsAccepted", true)
            .put("firstName", "Nome").put("lastName", "Cognome").put("birthDate", "1990-01-01").put("phone", "").put("nationality", "Italia")
            .put("language", "it").put("country", "Italia").put("province", "").put("city", city).put("bio", "Ciao").put("seeks", new org.json.JSONArray().put("Coppia").put("Singola").put("Singolo"));
        if ("Coppia".equals(type)) r.put("ageFemale", 30).put("ageMale", 32).put("orientationFemale", "Bisex").put("orientationMale", "Etero");
        else if (!MainActivity.isBusinessType(type)) r.put("age", 30).put("orientation", "Etero");
        for (int i = 0; i < extra.length; i += 2) r.put((String) extra[i], extra[i + 1]);
        JSONObject reg = new JSONObject((String) http("POST", "/auth/register", r.toString(), null)[1]);
        Object[] v = http("POST", "/auth/verify-email", new JSONObject().put("registrationId", reg.getString("registrationId")).put("code", mailedCode(email)).toString(), null);
        return new JSONObject((String) v[1]);
    }

    /** Stores a session in the app's preferences, as a sign-in does, before launch(). */
    protected void signedIn(JSONObject session) throws Exception {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("obvozo_online", 0).edit()
            .putString("token", session.getString("token")).putString("user_id", session.getJSONObject("user").getString("id"))
            .putString("email", session.getJSONObject("user").getString("email")).commit();
    }

    /** Starts the launcher with the open_profile_user_id extra, as a notification's tap does, and lets the profile open. */
    protected V29PublicContactsActivity launchOpeningProfile(String userId) {
        android.content.Intent i = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), V29PublicContactsActivity.class).putExtra("open_profile_user_id", userId);
        controller = Robolectric.buildActivity(V29PublicContactsActivity.class, i).setup();
        app = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        settle();
        return app;
    }

    /** Opens the own profile's side menu as a user does: a swipe from the left edge to the right. */
    protected void swipeOpenSideMenu() {
        long t = android.os.SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{android.view.MotionEvent.ACTION_DOWN, 4}, {android.view.MotionEvent.ACTION_MOVE, 120}, {android.view.MotionEvent.ACTION_MOVE, 300}, {android.view.MotionEvent.ACTION_UP, 300}}) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t, step[0], step[1], 200, 0);
            app.dispatchTouchEvent(e);
            e.recycle();
        }
        settle();
    }

    /** Waits for the first visible view of the type that passes the test. */
    protected <T extends View> T first(Class<T> type, java.util.function.Predicate<T> test) { return until(type.getSimpleName(), () -> find(app.getWindow().getDecorView(), type, test)); }

    private static <T extends View> T find(View v, Class<T> type, java.util.function.Predicate<T> test) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v) && test.test(type.cast(v))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T t = find(((ViewGroup) v).getChildAt(i), type, test); if (t != null) return t; }
        return null;
    }

    /** Taps the button whose whole text is the given one (a heading may say the same). */
    protected void press(String text) {
        first(android.widget.Button.class, b -> b.getText().toString().equals(text)).performClick();
        settle();
    }

    /** Waits until the latest toast contains the text. */
    protected void toast(String text) { until("toast '" + text + "'", () -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains(text)); }

    /** Another client's GET: the reply as a JSON object. */
    protected JSONObject get(String path, String token) throws Exception { return new JSONObject((String) http("GET", path, null, token)[1]); }
}
