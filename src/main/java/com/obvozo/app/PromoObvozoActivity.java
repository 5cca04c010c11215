package com.obvozo.app;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The link between the demo screens and the online ones: the session preferences, the backend
 * address and request(), through which every later screen talks to the server.
 */
public class PromoObvozoActivity extends ObvozoActivity {
    /** Called once per request, on a worker thread; callers hop to the UI thread themselves. */
    interface Callback { void done(int code, String body); }

    String token = "";
    /** Runs requests and the other slow work (image compression, geocoding) off the UI thread. */
    final ExecutorService net = Executors.newCachedThreadPool();

    /**
     * The backend address. It is set by the system property obvozo.backend (the tests and the
     * start command point it at the replacement on this machine).
     */
    static String backendUrl() { return System.getProperty("obvozo.backend", "https://backend.example"); }

    /**
     * The online app keeps its profile state in the same preferences as its session, so prefs
     * is switched to "obvozo_online" before ObvozoActivity reads the state.
     */
    @Override void loadState() { prefs = getSharedPreferences("obvozo_online", MODE_PRIVATE); super.loadState(); }

    /** The sign-in and account screen; V1 fills it in. */
    void authScreen(boolean creating) {}

    /**
     * Never blocks: the call runs on net and calls back exactly once there. Error statuses pass
     * their body on; a connection failure gives code 0 and a JSON error body.
     */
    void request(String method, String path, JSONObject body, boolean auth, Callback cb) {
        String sent = body == null ? null : body.toString(), bearer = auth ? token : null;
        net.execute(() -> call(method, path, sent, bearer, cb));
    }

    /** The blocking call behind request(), which PushClient makes too; a null bearer sends no Authorization. */
    static void call(String method, String path, String sent, String bearer, Callback cb) {
        HttpURLConnection c = null; int code; String text;
        try {
            c = (HttpURLConnection) new URL(backendUrl() + path).openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(15000);
            // A JVM's HttpURLConnection refuses PATCH: it then goes as POST with the override header.
            try { c.setRequestMethod(method); } catch (ProtocolException e) { c.setRequestMethod("POST"); c.setRequestProperty("X-HTTP-Method-Override", method); }
            c.setRequestProperty("Accept", "application/json");
            if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
            if (sent != null) { c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=utf-8"); try (OutputStream o = c.getOutputStream()) { o.write(sent.getBytes(StandardCharsets.UTF_8)); } }
            code = c.getResponseCode();
            InputStream i = code >= 400 ? c.getErrorStream() : c.getInputStream();
            text = i == null ? "{}" : new String(VideoCallActivity.readAll(i), StandardCharsets.UTF_8);
            if (i != null) i.close();
        } catch (Exception e) { code = 0; text = "{\"error\":\"Connessione non disponibile\"}"; }
        finally { if (c != null) c.disconnect(); }
        cb.done(code, text);
    }
}
