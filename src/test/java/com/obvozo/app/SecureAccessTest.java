/*
 * Covers the fingerprint lock from the app's side: the offer after email confirmation, the lock
 * screen that holds back a stored session, switching the lock off, and the show/hide eye on the
 * delete-account password. Each test runs on a device whose biometric manager reports it can
 * authenticate. Each test reads the app's shared preferences to check the stored flags.
 * ShadowBiometricPrompt ends the prompt that is currently shown, either with success or with an
 * error.
 */
package com.obvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;

/** Biometric access (V23): the offer after sign-up, the lock at start, switching it off, the password eye. */
public class SecureAccessTest extends AppHarness {
    SharedPreferences prefs;

    /**
     * Without setCanAuthenticate(true) the device reports no usable biometrics.
     */
    @Before public void deviceWithFingerprint() {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // The preferences file read here is the one where the app keeps token and bio_enabled, as
        // the checks below rely on.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("obvozo_online", 0);
    }

    @Test public void signingUpOffersFingerprintSignIn() throws Exception {
        launch();
        tap("Registrati");
        type("Username", "Lara"); type("Email", "lara@example.com");
        type("Password (minimo 8 caratteri)", "password123"); type("Conferma password", "password123");
        type("Nome reale", "Lara"); type("Cognome reale", "Rossi"); type("Data di nascita", "1990-05-01");
        ((CheckBox) waitFor("Confermo di avere almeno 18 anni")).setChecked(true);
        ((CheckBox) waitFor("Accetto Regolamento e Privacy")).setChecked(true);
        tap("Continua");
        type("Età lei", "30"); type("Età lui", "32"); tap("Continua");
        type("Paese", "Italia"); type("Città", "Roma"); ((CheckBox) waitFor("Singola")).setChecked(true); tap("Continua");
        tap("Crea account");
        waitFor("Conferma email");
        type("Codice email", mailedCode("lara@example.com"));
        tap("Conferma e accedi");
        AlertDialog offer = until("the offer", () -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Attiva accesso con impronta digitale", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Accepting the offer only opens the prompt; the flag stays off until the prompt succeeds.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        assertFalse(prefs.getBoolean("bio_enabled", false));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle();
        assertTrue(prefs.getBoolean("bio_enabled", false));
        // A successful prompt also unlocks the current session, so no second prompt follows.
        assertTrue(app.bioUnlocked);
    }

    @Test public void aStoredSessionStaysLockedUntilThePromptSucceeds() throws Exception {
        JSONObject other = account("bea@example.com", "Bea", "Singola", "Milano");
        lockedSession();
        launchOpeningProfile(other.getJSONObject("user").getString("id"));
        // Six seconds of main-looper time let any delayed start-up work run, to show that nothing
        // past the lock loads on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); settle();
        assertTrue(texts().toString(), texts().contains("Accedi con impronta digitale") && texts().contains("Disattiva accesso con impronta"));
        assertFalse(texts().toString(), texts().toString().contains("Bea") || texts().toString().contains("Gio"));
        // While locked the app holds an empty token and has not started its incoming poll, so no
        // request is made with the stored session.
        assertEquals("", app.token);
        assertNull(app.incomingPoll);
        tap("Accedi con impronta digitale");
        // A cancelled prompt leaves the lock screen in place rather than signing in or out.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Annullato"); settle();
        assertTrue(texts().contains("Accedi con impronta digitale"));
        tap("Accedi con impronta digitale");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); settle();
        // Only after success does the stored session load, showing Gio's own name.
        waitFor("Gio");
        assertFalse(app.token.isEmpty());
        assertNotNull(app.incomingPoll);
    }

    @Test public void disablingFingerprintSignsOut() throws Exception {
        lockedSession();
        launch();
        tap("Disattiva accesso con impronta");
        waitFor("Accedi con email");
        // Turning the lock off removes both the stored token and the flag, so the next launch
        // starts signed out.
        assertFalse(prefs.contains("token") || prefs.contains("bio_enabled"));
        launch();
        assertTrue(texts().toString(), texts().contains("Registrati"));
    }

    @Test public void theEyeOnDeleteAccountShowsAndHidesThePassword() throws Exception {
        signedIn(account("gio@example.com", "Gio", "Singolo", "Roma"));
        launch();
        swipeOpenSideMenu();
        tap("Impostazioni");
        tap("Elimina account");
        // The password field is found by its position as the fourth child of app.root, so a change
        // to that screen's layout order breaks this lookup.
        EditText password = until("password", () -> (EditText) app.root.getChildAt(3));
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        tap("Mostra password");
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        tap("Nascondi password");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // The button's label is back to "Mostra password" after hiding again.
        waitFor("Mostra password");
    }

    /** A session stored with fingerprint sign-in on, as an accepted offer leaves it. */
    void lockedSession() throws Exception {
        signedIn(account("gio@example.com", "Gio", "Singolo", "Roma"));
        // commit writes at once, so the launch that follows reads the flag.
        prefs.edit().putBoolean("bio_enabled", true).commit();
    }
}
