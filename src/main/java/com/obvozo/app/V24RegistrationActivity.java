package com.obvozo.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V24RegistrationActivity extends V23SecureAccessActivity {
    static { RegistrationTranslations.install(); }

    /**
     * Draft values, each trimmed on every keystroke. They are passed back to input() whenever a
     * step is rebuilt, so going back and forth keeps what was typed.
     */
    String regPhone = "", regNationality = "", regFirstName = "", regLastName = "", regBirthDate = "";
    String regEscortWhatsApp = "", regEscortTelegram = "";
    boolean regEscortShowWhatsApp = false, regEscortShowTelegram = false;
    /**
     * Set just before POST /auth/register and cleared on any response, so repeated taps cannot
     * send a second registration.
     */
    boolean signingUp;
    @Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); handleVerificationIntent(getIntent()); }
    /**
     * setIntent makes getIntent return this newer link instead of the launch intent.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleVerificationIntent(intent); }

    void handleVerificationIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !"obvozo".equals(uri.getScheme()) || !"verify".equals(uri.getHost())) return;
        String registrationId = uri.getQueryParameter("registration"), code = uri.getQueryParameter("code");
        if (registrationId == null || !registrationId.matches("[0-9a-f-]{36}")) return;
        prefs.edit().putString("pending_registration", registrationId).apply();
        verificationScreen(code == null ? "" : code);
    }

    /**
     * Extra buttons appear only with no session token. "Conferma email" also needs a stored
     * pending registration, so it stays hidden after acceptSession or "Cambia email" remove it.
     */
    @Override void welcome() {
        super.welcome();
        if (token == null || token.isEmpty()) {
            root.addView(btn("🌐 " + tr("Lingua"), false, v -> languageScreen()));
            if (!prefs.getString("pending_registration", "").isEmpty()) root.addView(btn("Conferma email", false, v -> verificationScreen("")));
        }
    }

    /**
     * Only onTextChanged does work, pushing the trimmed text to onChange on every edit.
     */
    void watch(EditText input, Consumer<String> onChange) { input.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { onChange.accept(s.toString().trim()); } public void afterTextChanged(Editable s) {} }); }

    @Override void registrationStep1() {
        super.registrationStep1();
        EditText phone = input("Telefono facoltativo (+ prefisso)", regPhone); phone.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
        EditText nationality = input("Nazionalità (facoltativa)", regNationality), firstName = input("Nome reale (privato)", regFirstName), lastName = input("Cognome reale (privato)", regLastName), birthDate = input("Data di nascita AAAA-MM-GG (privata)", regBirthDate); birthDate.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        // Inserting at i, then i+1 and so on keeps the five fields in order. They go after the
        // first five children of the base form, or at the end if it has fewer; with 3 children
        // they take positions 3 to 7.
        int i = Math.min(5, root.getChildCount()); root.addView(firstName, i); root.addView(lastName, i + 1); root.addView(birthDate, i + 2); root.addView(phone, i + 3); root.addView(nationality, i + 4);
        watch(firstName, x -> regFirstName = x); watch(lastName, x -> regLastName = x); watch(birthDate, x -> regBirthDate = x); watch(phone, x -> regPhone = x); watch(nationality, x -> regNationality = x);
        root.addView(txt("Nome, cognome, data di nascita, telefono ed email sono dati privati: non saranno visibili agli altri profili. La data di nascita serve al controllo della maggiore età. Consulta l’informativa privacy.", 12, MUTED));
        // The beta notice is added only if the config answers 200 with emailVerificationRequired
        // false and the same form is still shown. Any other status or an unparsable body adds
        // nothing.
        LinearLayout form = root; request("GET", "/auth/config", null, false, (code, body) -> { try { JSONObject c = new JSONObject(body); if (code == 200 && !c.optBoolean("emailVerificationRequired")) runOnUiThread(() -> { if (root == form) root.addView(info("Beta privata", "La conferma email non è ancora attiva in questa beta.")); }); } catch (Exception ignored) { } });
    }

    @Override void renderProfileSettings(JSONObject profile) {
        super.renderProfileSettings(profile);
        LinearLayout form = root; TextView status = txt("Visibilità età · facoltativa (*)", 14, MUTED); root.addView(status);
        // Stays disabled until the saved preference has loaded, so the user cannot toggle a value
        // that is not yet known.
        Switch showAge = new Switch(this); showAge.setText("Mostra la mia età agli altri profili"); showAge.setTextColor(CREAM); showAge.setEnabled(false); root.addView(showAge);
        root.addView(txt("* Campo facoltativo: l'età è nascosta finché non scegli di mostrarla. La data di nascita rimane privata.", 12, MUTED));
        request("GET", "/me/privacy", null, true, (code, body) -> runOnUiThread(() -> {
            if (root != form) return;
            if (code != 200) { status.setText("Impossibile caricare la preferenza età"); return; }
            // setChecked runs while the switch is still disabled, so the listener below ignores it
            // and loading sends no PATCH.
            try { showAge.setChecked(new JSONObject(body).optBoolean("showAge", false)); showAge.setEnabled(true); }
            catch (Exception e) { status.setText("Preferenza non disponibile"); }
        }));
        showAge.setOnCheckedChangeListener((button, value) -> {
            // This check also swallows the revert in the failure branch, which runs while the
            // switch is disabled. Without it, a failed save would start another PATCH.
            if (!showAge.isEnabled()) return;
            showAge.setEnabled(false);
            // put declares JSONException, which cannot happen for a boolean under a fixed key.
            JSONObject update = new JSONObject(); try { update.put("showAge", value); } catch (Exception ignored) { }
            request("PATCH", "/me/privacy", update, true, (code, body) -> runOnUiThread(() -> {
                if (root != form) return;
                if (code >= 200 && code < 300) { status.setText("Visibilità età aggiornata"); showAge.setEnabled(true); }
                else { status.setText("Salvataggio non riuscito"); showAge.setChecked(!value); showAge.setEnabled(true); }
            }));
        });
    }

    /**
     * The contacts card is added only for "Professionista". It goes before the last two children
     * of the step, or at position 0 if there are fewer than two.
     */
    @Override void registrationStep4() {
        super.registrationStep4();
        if (!"Professionista".equals(regType)) return;
        LinearLayout card = v(); card.addView(section("My Escort · Direct contacts"));
        card.addView(txt("Optional: add WhatsApp and Telegram now. They stay private unless you check the boxes.", 13, MUTED));
        EditText whatsapp = input("WhatsApp (+ international prefix)", regEscortWhatsApp); whatsapp.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE); card.addView(whatsapp);
        EditText telegram = input("Telegram username (@username)", regEscortTelegram); card.addView(telegram);
        CheckBox showW = new CheckBox(this); showW.setText("Show WhatsApp publicly"); showW.setTextColor(CREAM); showW.setChecked(regEscortShowWhatsApp); card.addView(showW);
        CheckBox showT = new CheckBox(this); showT.setText("Show Telegram publicly"); showT.setTextColor(CREAM); showT.setChecked(regEscortShowTelegram); card.addView(showT);
        watch(whatsapp, x -> regEscortWhatsApp = x); watch(telegram, x -> regEscortTelegram = x);
        showW.setOnCheckedChangeListener((b, v) -> regEscortShowWhatsApp = v); showT.setOnCheckedChangeListener((b, v) -> regEscortShowTelegram = v);
        root.addView(card, Math.max(0, root.getChildCount() - 2));
    }

    @Override void finishRegistration(TextView error) {
        // The birth date is checked only for the NNNN-NN-NN digit shape, so "1990-13-45" passes
        // here. The server's adult_birth_date_required error covers the actual value.
        if (signingUp) return; if (regFirstName.trim().isEmpty() || regLastName.trim().isEmpty() || !regBirthDate.matches("\\d{4}-\\d{2}-\\d{2}")) { error.setText("Inserisci nome, cognome e data di nascita (AAAA-MM-GG). Sono dati privati."); return; } signingUp = true;
        // The single password field is sent as both password and confirmation. Age attestation and
        // terms acceptance are always sent as true.
        JSONObject r = new JSONObject(); try { r.put("firstName", regFirstName); r.put("lastName", regLastName); r.put("birthDate", regBirthDate); r.put("email", regEmail); r.put("password", regPassword); r.put("passwordConfirmation", regPassword); r.put("displayName", regName);
            r.put("profileType", regType); r.put("ageAttested", true); r.put("termsAccepted", true); r.put("phone", regPhone); r.put("nationality", regNationality); r.put("language", language); r.put("country", regCountry); r.put("province", regProvince); r.put("city", regCity); r.put("bio", regBio); r.put("seeks", new JSONArray(regSeeks));
            // Couples send separate ages and orientations for each partner. Business types send
            // neither. Every other type sends one age and orientation.
            if ("Coppia".equals(regType)) { r.put("ageFemale", regAgeFemale); r.put("ageMale", regAgeMale); r.put("orientationFemale", regOrientationFemale); r.put("orientationMale", regOrientationMale); }
            else if (!isBusinessType(regType)) { r.put("age", regAge); r.put("orientation", regOrientationSingle); }
            if ("Professionista".equals(regType)) { r.put("whatsapp", regEscortWhatsApp); r.put("telegram", regEscortTelegram); r.put("shareWhatsapp", regEscortShowWhatsApp); r.put("shareTelegram", regEscortShowTelegram); }
        } catch (Exception ignored) { }
        // signingUp is reset first, so any response re-enables submission. On 2xx the password is
        // wiped. The response then either needs email verification, in which case the id and email
        // are saved and the code screen opens, or it carries a session that is accepted at once. A
        // non-2xx status shows the mapped error. A body that cannot be parsed, or a missing field
        // during acceptSession, shows the connection error.
        request("POST", "/auth/register", r, false, (code, body) -> runOnUiThread(() -> { signingUp = false; try { JSONObject response = new JSONObject(body); if (code >= 200 && code < 300) { regPassword = ""; if (response.optBoolean("verificationRequired")) { prefs.edit().putString("pending_registration", response.getString("registrationId")).putString("pending_email", regEmail).apply(); verificationScreen(""); } else { acceptSession(response); Toast.makeText(V24RegistrationActivity.this, tr("Account creato e profilo salvato"), Toast.LENGTH_LONG).show(); me(); offerRegistrationBiometric(); } } else error.setText(tr(authError(response.optString("error")))); } catch (Exception e) { error.setText(tr("Errore di connessione. Riprova.")); } }));
    }

    /**
     * getString throws for a missing token, user, profile, id or email, and callers show that as a
     * connection error. Profile fields use optString and fall back to "".
     */
    void acceptSession(JSONObject response) throws JSONException {
        token = response.getString("token"); JSONObject user = response.getJSONObject("user"), profile = response.getJSONObject("profile"); currentUserId = user.getString("id"); currentEmail = user.getString("email"); displayName = profile.optString("display_name"); type = profile.optString("profile_type"); country = profile.optString("country"); province = profile.optString("province"); city = profile.optString("city");
        // Replaces the seeks list rather than merging it, so no stale entries from a previous
        // account remain.
        seeks.clear(); JSONArray a = profile.optJSONArray("seeks"); if (a != null) for (int i = 0; i < a.length(); i++) seeks.add(a.optString(i));
        // Persists the session and drops the pending-verification keys. The full response is
        // cached with an elapsedRealtime timestamp.
        prefs.edit().putString("token", token).putString("user_id", currentUserId).putString("email", currentEmail).remove("pending_registration").remove("pending_email").apply(); forgetBiometric(); saveState(); freshProfileResponse = response.toString(); freshProfileTime = SystemClock.elapsedRealtime();
    }

    /**
     * Any unknown code falls through to the default message. So does an empty one, which is what
     * optString("error") returns when the field is absent.
     */
    String authError(String code) { switch (code) { case "private_identity_required": return "Nome, cognome e data di nascita sono obbligatori e privati"; case "adult_birth_date_required": return "Data di nascita non valida o età inferiore a 18 anni"; case "phone_international_required": return "Inserisci il telefono con + e prefisso internazionale"; case "verification_pending": return "Conferma l’email già inviata oppure riprova tra 15 minuti"; case "invalid_verification": return "Codice non valido"; case "verification_expired": return "Codice scaduto. Richiedi un nuovo codice."; case "too_many_attempts": return "Troppi tentativi. Riprova più tardi"; case "resend_limited": return "Attendi un minuto prima di richiedere un altro codice"; case "email_delivery_failed": return "Invio email non riuscito. Riprova."; case "email_not_configured": return "Conferma email non disponibile. Riprova più tardi."; case "email_exists": return "Questa email è già registrata"; case "email_or_phone_exists": return "Email o telefono già registrato"; case "email_password_required": return "Inserisci email e password di almeno 8 caratteri"; default: return "Registrazione non riuscita. Controlla i dati e riprova."; } }

    void verificationScreen(String prefilledCode) {
        screen(false); root.addView(heading("Conferma email")); root.addView(txt("Inserisci il codice di 6 cifre ricevuto via email. Controlla anche lo spam.", 15, MUTED)); String pendingEmail = prefs.getString("pending_email", ""); if (!pendingEmail.isEmpty()) root.addView(txt(pendingEmail, 14, GOLD));
        // The filter and number input type limit typing to at most six digits. The click handler
        // still requires exactly six.
        EditText code = input("Codice email", prefilledCode); code.setInputType(InputType.TYPE_CLASS_NUMBER); code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); root.addView(code); TextView status = txt("", 13, MUTED); root.addView(status);
        // The button starts with a no-op listener because the real one disables and re-enables the
        // same button, and a lambda cannot use the variable it is being assigned to. The stored
        // registration id is read at click time, and the button stays disabled while the request
        // is running.
        Button verify = btn("Conferma e accedi", true, v -> {}); root.addView(verify); verify.setOnClickListener(v -> { String value = code.getText().toString(); if (!value.matches("\\d{6}")) { status.setText(tr("Codice non valido")); return; } JSONObject body = new JSONObject(); try { body.put("registrationId", prefs.getString("pending_registration","")); body.put("code", value); } catch (Exception ignored) { } verify.setEnabled(false); status.setText(tr("Verifica in corso…")); request("POST", "/auth/verify-email", body, false, (c, b) -> runOnUiThread(() -> { verify.setEnabled(true); try { JSONObject r = new JSONObject(b); if (c >= 200 && c < 300) { acceptSession(r); me(); offerRegistrationBiometric(); } else status.setText(tr(authError(r.optString("error")))); } catch (Exception e) { status.setText(tr("Errore di connessione. Riprova.")); } })); });
        // Only status 200 counts as success here. Any other status shows the mapped server error.
        Button resend = btn("Invia un nuovo codice", false, v -> {}); root.addView(resend); resend.setOnClickListener(v -> { JSONObject body = new JSONObject(); try { body.put("registrationId", prefs.getString("pending_registration","")); } catch (Exception ignored) { } resend.setEnabled(false); request("POST", "/auth/resend-email", body, false, (c, b) -> runOnUiThread(() -> { resend.setEnabled(true); try { status.setText(tr(c == 200 ? "Nuovo codice inviato" : authError(new JSONObject(b).optString("error")))); } catch (Exception e) { status.setText(tr("Errore di connessione. Riprova.")); } })); });
        // "Cambia email" forgets the pending registration and typed email, then reopens the
        // registration form.
        root.addView(btn("Indietro", false, v -> welcome())); root.addView(btn("Cambia email", false, v -> { prefs.edit().remove("pending_registration").remove("pending_email").apply(); regEmail=""; authScreen(true); }));
    }

    @Override void addProfileNearbyControl() {
        // Not shown for business profile types.
        if (isBusinessType(type)) return;
        LinearLayout row=h(); row.setGravity(Gravity.CENTER); root.addView(row);
        Button mapsButton=btn("Maps", false, v -> {}); mapsButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(42))); mapsButton.setEnabled(false); row.addView(mapsButton);
        TextView helper=txt("Controllo…", 12, MUTED); helper.setGravity(Gravity.CENTER); root.addView(helper);
        // A one-element array lets the response callback store the state that the click handler
        // reads. Until the status loads, the button stays disabled and clicks cannot act on the
        // default false.
        boolean[] active=new boolean[]{false}; mapsButton.setOnClickListener(v -> { if(active[0]) disableNearbyFromProfile(); else enableNearbyLocationFromProfile(); });
        // The button becomes usable only after a 200 response with a parsable body. Anything else
        // leaves it disabled with an "unavailable" message.
        request("GET","/nearby/me",null,true,(code,body)->runOnUiThread(()->{ try{ if(code!=200) helper.setText(tr("Impostazioni Maps non disponibili")); else { active[0]=new JSONObject(body).optBoolean("active"); mapsButton.setEnabled(true); mapsButton.setText(tr((active[0]?"✓ ":"")+"Maps")); helper.setText(tr(active[0]?"Attivo · zona approssimata · max 12 ore":"Spento · posizione non condivisa")); } } catch(Exception e){ helper.setText(tr("Impostazioni Maps non disponibili")); } }));
    }
}
