/*
 * Checks the launcher with no session, its language choice, and a lost server. The choice is
 * stored under "language" in the obvozo_ui preferences and the screen is redrawn in English. When
 * the backend stops, the app reports it and offers a retry while keeping the stored token.
 */
package com.obvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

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
        // Rereads the activity from the controller after the change, so prefs and texts come from
        // its current instance.
        app = controller.get();
        assertEquals("en", app.getSharedPreferences("obvozo_ui", 0).getString("language", ""));
        waitFor("Sign in with email");
    }

    @Test public void unreachableServerKeepsTheSessionAndOffersARetry() throws Exception {
        signedIn(account("off@example.it", "Otto", "Singolo", "Roma"));
        launch();
        waitFor("Otto");
        backend.stop();
        tap("◎");
        waitFor("Server momentaneamente non raggiungibile");
        waitFor("Riprova");
        // The saved token survives the failed request.
        assertFalse(app.prefs.getString("token", "").isEmpty());
    }
}
