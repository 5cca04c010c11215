package com.obvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class LaunchTest extends AppHarness {
    @Test public void launcherShowsTheSignedOutLanding() {
        launch();
        List<String> t = texts();
        assertTrue(t.toString(), t.contains("Registrati") && t.contains("Accedi con email") && t.contains("🌐 Lingua"));
    }

    @Test public void chosenLanguageIsStoredAndRedrawsTheApp() {
        launch();
        tap("🌐 Lingua");
        tap("🇬🇧 English");
        app = controller.get();
        assertEquals("en", app.getSharedPreferences("obvozo_ui", 0).getString("language", ""));
        waitFor("Sign in with email");
    }

    @Test public void requestCallsBackOnceWithCodeZeroWhenNothingListens() throws Exception {
        launch();
        backend.stop();
        List<Object[]> replies = new CopyOnWriteArrayList<>();
        app.request("GET", "/me", null, true, (code, body) -> replies.add(new Object[]{code, body}));
        until("reply", () -> replies.isEmpty() ? null : true);
        sleep(200);
        assertEquals(1, replies.size());
        assertEquals(0, replies.get(0)[0]);
        new JSONObject((String) replies.get(0)[1]).getString("error");
    }
}
