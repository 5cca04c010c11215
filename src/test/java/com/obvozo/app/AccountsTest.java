/*
 * Drives the launcher's account flows from the outside and checks them against the backend
 * replacement. Each test either walks the screens from a fresh start or first makes a confirmed
 * account through the routes, stores its session and launches. It then taps, types and waits on
 * visible texts, and reads mailed codes from the outbox. Results are checked on screen, through
 * the latest toast, and through another client's calls to the backend. The private helpers at the
 * end chain the harness steps for the settings page, the image picker, the signed-in start, the
 * registration wizard and dialogs.
 */
package com.obvozo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts, sign-in and the own profile, through the launcher and the backend replacement. */
public class AccountsTest extends AppHarness {
    @Test public void registrationWizardConfirmsTheMailedCodeAndOpensTheOwnProfile() throws Exception {
        launch();
        register("Luna e Sole", "luna@example.it", "1990-05-01", "Milano", "Coppia solare");
        waitFor("Conferma email");
        type("Codice email", mailedCode("luna@example.it"));
        tap("Conferma e accedi");
        waitFor("Luna e Sole");
        waitFor("Coppia solare");
        // "Lei 31" comes from the 31 typed into "Età lei" in the wizard's second step; the birth
        // date does not produce it.
        waitFor("Lei 31");
        waitFor("Milano");
    }

    @Test public void registrationRefusedShowsTheServerError() {
        launch();
        // A 2015 birth date makes the registrant under 18, so the backend refuses the registration
        // and the screen shows the server's own message.
        register("Giovane", "young@example.it", "2015-01-01", "Roma", "");
        waitFor("Data di nascita non valida o età inferiore a 18 anni");
    }

    @Test public void codeScreenShowsARefusedCodeAndAnEarlyResend() throws Exception {
        launch();
        register("Luna e Sole", "luna@example.it", "1990-05-01", "Milano", "");
        waitFor("Conferma email");
        // Picks a code that surely differs from the mailed one: 111111 when the mail holds 000000,
        // otherwise 000000.
        type("Codice email", mailedCode("luna@example.it").equals("000000") ? "111111" : "000000");
        tap("Conferma e accedi");
        waitFor("Codice non valido");
        tap("Invia un nuovo codice");
        waitFor("Attendi un minuto prima di richiedere un altro codice");
        // The first resend came within a minute of the mail and was refused; moving the
        // replacement's clock two minutes ahead lets the second resend through.
        backend.advance(Duration.ofMinutes(2));
        tap("Invia un nuovo codice");
        waitFor("Nuovo codice inviato");
    }

    @Test public void logInRefusesAWrongPasswordThenOpensTheOwnProfile() throws Exception {
        account("mara@example.it", "Mara", "Singola", "Torino", "phone", "+39 340 1112223");
        launch();
        tap("Accedi con email");
        type("Email o telefono", "mara@example.it"); type("Password", "sbagliata1");
        press("Accedi");
        toast("Accesso non riuscito");
        // The account was made with "+39 340 1112223", so this sign-in also shows that a phone
        // typed without spaces finds the stored number.
        type("Email o telefono", "+393401112223"); type("Password", "password123");
        press("Accedi");
        waitFor("Mara");
        waitFor("Torino");
    }

    @Test public void passwordResetWithTheMailedCodeRevokesOldSessions() throws Exception {
        String old = account("reset@example.it", "Rina", "Singola", "Bari").getString("token");
        launch();
        tap("Accedi con email");
        tap("Password dimenticata?");
        // Sending with the email field still empty must fail with the toast before the real
        // address is typed.
        tap("Invia codice");
        toast("Invio non riuscito. Controlla l’email e riprova.");
        type("Email", "reset@example.it");
        tap("Invia codice");
        waitFor("Controlla la posta di reset@example.it");
        String code = mailedCode("reset@example.it");
        type("Codice di 6 cifre", code.equals("000000") ? "111111" : "000000");
        type("Nuova password", "nuovissima9"); type("Ripeti password", "nuovissima9");
        tap("Salva password");
        toast("Controlla codice e password");
        type("Codice di 6 cifre", code);
        tap("Salva password");
        toast("Password aggiornata. Accedi di nuovo.");
        // The token issued before the reset is refused with 401 from another client, which shows
        // the reset revoked older sessions.
        assertEquals(401, http("GET", "/me", null, old)[0]);
        type("Email o telefono", "reset@example.it"); type("Password", "nuovissima9");
        press("Accedi");
        waitFor("Rina");
    }

    @Test public void revokedSessionGoesBackToLogin() throws Exception {
        JSONObject session = account("gone@example.it", "Gino", "Singolo", "Roma");
        signedIn(session);
        // Deletes the account behind the stored session before launch, so the app starts with a
        // revoked token. It must then land on login, show the expiry toast and clear the stored
        // token.
        assertEquals(200, http("DELETE", "/me/account", "{\"password\":\"password123\",\"confirm\":true}", session.getString("token"))[0]);
        launch();
        waitFor("Password dimenticata?");
        assertEquals("La sessione è scaduta. Accedi di nuovo.", ShadowToast.getTextOfLatestToast());
        assertEquals("", app.prefs.getString("token", ""));
    }

    @Test public void profileCardIsEditedAndReadBack() throws Exception {
        launchAs("card@example.it", "Carla", "Singola", "Roma");
        tap("Interessi");
        type("Interessi", "  Viaggi e musica  ");
        tap("Salva");
        waitFor("Viaggi e musica");
        // "Ciao" is the bio that account() puts in every registration body.
        waitFor("Ciao");
    }

    @Test public void settingsAreSavedWithAgeVisibility() throws Exception {
        JSONObject session = launchAs("set@example.it", "Sara", "Singola", "Roma");
        settings();
        type("Nickname", "Sara B"); type("Provincia / regione", "Lazio"); type("Città", "Ostia"); type("Età", "33");
        CompoundButton showAge = (CompoundButton) waitFor("Mostra la mia età");
        // until() treats Boolean.FALSE as not found, so this waits for the switch to become
        // enabled before checking it.
        until("age switch", showAge::isEnabled);
        showAge.setChecked(true);
        waitFor("Visibilità età aggiornata");
        press("Salva impostazioni");
        waitFor("Sara B");
        waitFor("33 (Etero)");
        waitFor("Ostia");
        // The province has no visible line on the profile, so it is read back through another
        // client's GET /me.
        assertEquals("Lazio", get("/me", session.getString("token")).getJSONObject("profile").getString("province"));
    }

    @Test public void searchCategoriesAreSavedAndRelabelTheCouple() throws Exception {
        JSONObject session = launchAs("cat@example.it", "Due Lune", "Coppia", "Roma");
        settings();
        tap("Categorie e preferenze");
        tap("Identità dichiarata");
        first(Spinner.class, any -> true).setSelection(3);
        check("Donna");
        type("Regione", "Lazio");
        press("Salva");
        waitFor("Salva impostazioni");
        JSONObject d = get("/profiles/" + session.getJSONObject("user").getString("id") + "/search-details", session.getString("token"));
        // A JSONArray prints as JSON, so a single saved identity plus the region reads as
        // ["Donna"] Lazio.
        assertEquals("[\"Donna\"] Lazio", d.getJSONArray("identities") + " " + d.getString("region"));
        tap("‹ Profilo");
        waitFor("Lei 2 32 (Etero)");
    }

    @Test public void profileTypeChangeRewritesTheDetails() throws Exception {
        launchAs("type@example.it", "Tina", "Singola", "Roma");
        settings();
        tap("Cambia tipo di profilo");
        first(Spinner.class, any -> true).setSelection(0);
        // settle() lets the form redraw for the chosen type before its two age fields are looked
        // up.
        settle();
        type("Età lei", "40"); type("Età lui", "41");
        press("Salva");
        confirm();
        waitFor("Coppia · Lei 40");
    }

    @Test public void publicPhotoIsUploadedAndDeleted() throws Exception {
        launchAs("foto@example.it", "Fede", "Singolo", "Roma");
        tap("+");
        pick();
        toast("Foto caricate");
        tap("🗑");
        confirm();
        toast("Foto eliminata");
        // The supplier gives a Boolean, and until() keeps waiting while it is false, that is,
        // while a 🗑 text is still shown.
        until("no photo", () -> !texts().contains("🗑"));
    }

    @Test public void coverIsUploadedAndDeleted() throws Exception {
        launchAs("cover@example.it", "Cora", "Singola", "Roma");
        tap("Tocca qui per la copertina");
        pick();
        toast("Copertina aggiornata");
        // The cover's delete control is found by its content description and must be enabled.
        // After the deletion, the same control is expected to be disabled.
        first(View.class, v -> v.isEnabled() && "Elimina Copertina".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        confirm();
        toast("Foto eliminata");
        first(View.class, v -> !v.isEnabled() && "Elimina Copertina".contentEquals(String.valueOf(v.getContentDescription())));
    }

    @Test public void escortContactsAreCheckedAndSaved() throws Exception {
        // The extra pairs add the WhatsApp channel, its number and the sharing flag to the
        // registration body.
        JSONObject session = launchAs("esc@example.it", "Eva", "Professionista", "Roma", "whatsapp", "+39 333 111222", "shareWhatsapp", true);
        tap("Indirizzo e contatti");
        type("Indirizzo pubblico", "Via Roma 1"); type("Telefono con prefisso", "06 1234567");
        press("Salva");
        // A phone without its international prefix is refused. The second save adds +39 and a
        // Telegram name.
        toast("Controlla i dati inseriti.");
        type("Telefono con prefisso", "+39 06 1234567"); type("Nome utente Telegram", "@eva_roma");
        check("Show Telegram publicly");
        press("Salva");
        waitFor("Salva impostazioni");
        JSONObject c = get("/me/public-contacts", session.getString("token"));
        // Expects the stored forms: phones without spaces, the Telegram name without its leading
        // @, and both sharing flags on.
        assertEquals("Via Roma 1 +39061234567 +39333111222 eva_roma true true", c.getString("address") + " " + c.getString("phone") + " " + c.getString("whatsapp") + " " + c.getString("telegram") + " " + c.getBoolean("share_whatsapp") + " " + c.getBoolean("share_telegram"));
    }

    @Test public void accountIsDeletedOnlyWithItsPassword() throws Exception {
        launchAs("bye@example.it", "Bea", "Singola", "Roma");
        settings();
        tap("Elimina account");
        type("Password", "sbagliata1");
        press("Elimina definitivamente");
        // Each delete attempt raises a confirmation dialog, which confirm() accepts before the
        // server answers.
        confirm();
        toast("Password non corretta");
        type("Password", "password123");
        press("Elimina definitivamente");
        confirm();
        waitFor("Registrati");
        // Once the account is gone, the old credentials no longer sign in.
        assertEquals(401, http("POST", "/auth/login", "{\"email\":\"bye@example.it\",\"password\":\"password123\"}", null)[0]);
    }

    /** Opens the side menu with a swipe from the left edge, then its settings. */
    private void settings() {
        // Waits for the profile's swipe hint so the swipe reaches a drawn screen.
        waitFor("Scorri dal bordo sinistro");
        swipeOpenSideMenu();
        tap("Impostazioni");
        waitFor("Salva impostazioni");
    }

    /** Answers the image picker the app opened with a small JPEG file. */
    private void pick() throws Exception {
        File jpeg = File.createTempFile("photo", ".jpg");
        // A plain 64×48 JPEG is enough for the upload path.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Takes the intent the app started for a result and answers it with the file's Uri, as a
        // picker would.
        Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        settle();
    }

    /** Makes a confirmed account, stores its session as a sign-in does and starts the app. */
    private JSONObject launchAs(String email, String name, String type, String city, Object... extra) throws Exception {
        JSONObject session = account(email, name, type, city, extra);
        // The session must be in the preferences before launch(), since the launcher reads it when
        // it starts.
        signedIn(session);
        launch();
        return session;
    }

    /** Walks the four steps of the registration wizard as a couple and sends it. */
    private void register(String name, String email, String birthDate, String city, String bio) {
        tap("Registrati");
        type("Username", name); type("Email", email);
        // The hint is matched by its beginning, because field lookup uses contains and the full
        // hint goes on after "minimo".
        type("Password (minimo", "segreta123"); type("Conferma password", "segreta123");
        type("Nome reale", "Luna"); type("Cognome reale", "Rossi"); type("Data di nascita", birthDate);
        check("Confermo di avere almeno 18 anni"); check("Accetto Regolamento");
        tap("Continua");
        type("Età lei", "31"); type("Età lui", "34");
        tap("Continua");
        type("Paese", "Italia"); type("Città", city); check("Singola");
        tap("Continua");
        type("Descrizione del profilo", bio);
        tap("Crea account");
    }

    /** Answers the open confirmation dialog with its positive button. */
    private void confirm() {
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the request sent by the positive button answer and be drawn.
        settle();
    }

    /**
     * Sets the box directly instead of clicking it; waitFor finds it by its label text, and the
     * cast assumes that view is a CompoundButton.
     */
    private void check(String text) { ((CompoundButton) waitFor(text)).setChecked(true); }
}
