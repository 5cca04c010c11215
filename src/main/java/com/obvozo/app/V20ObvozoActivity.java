/*
 * Runs a four-step sign-up wizard, routes chat to a companion app or an in-app chat screen, and
 * adds a hidden venue-chat test room on top of the inherited map activity. Wizard answers live in
 * the reg* fields, so going back to a step reopens it with the earlier input. finishRegistration
 * then sends a chain of requests: register, profile, province, then profile details, with each
 * step started from the previous step's callback. The auth token saved on success is reused by
 * every later authenticated request and by both chat launch paths. The venue test screens check
 * in, then poll presence and messages for one fixed venue id.
 */
package com.obvozo.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class V20ObvozoActivity extends V191NearbyMapActivity {
    /**
     * Package whose launch intent openSBChat uses, but only when its signing certificate matches
     * this app's.
     */
    static final String SB_CHAT_PACKAGE = "com.obvozo.chat";
    static final String QA_VENUE_QR = "SB-QA-PLANB-CITA-2026";
    static final String QA_VENUE_ID = "33333333-3333-4333-8333-333333333333";
    /**
     * Profile types offered in step 2, stored as regType and sent as profileType; the spinner
     * position indexes this array directly.
     */
    static final String[] REG_PROFILE_TYPES = new String[]{
            "Coppia",
            "Singola",
            "Singolo",
            "Gay",
            "Lesbica",
            "Trans",
            "Trav / Crossdresser",
            "Professionista",
            "Locale / Club",
            "Hotel / Resort"
    };
    /**
     * Types offered as "what you seek" checkboxes in step 3; the two business entries of
     * REG_PROFILE_TYPES are not included.
     */
    static final String[] REG_SEEK_TYPES = new String[]{
            "Coppia",
            "Singola",
            "Singolo",
            "Gay",
            "Lesbica",
            "Trans",
            "Trav / Crossdresser",
            "Professionista"
    };
    /**
     * Wizard state shared by every step; each Continue handler writes it and each step's inputs
     * are prefilled from it.
     */
    String regName = "";
    String regEmail = "";
    String regPassword = "";
    String regType = "Coppia";
    String regCountry = "";
    String regProvince = "";
    String regCity = "";
    /**
     * Null means no age entered yet; the inputs then prefill with an empty string instead of
     * "null".
     */
    Integer regAge = null;
    Integer regAgeFemale = null;
    Integer regAgeMale = null;
    String regOrientationFemale = "";
    String regOrientationMale = "";
    String regOrientationSingle = "";
    String regBio = "";
    /**
     * Ordered list of checked seek types, rebuilt from the checkboxes each time step 3 passes
     * validation.
     */
    final ArrayList<String> regSeeks = new ArrayList<>();
    final ArrayList<String> regRoles = new ArrayList<>();

    /**
     * Lazily opens the preferences file so the token check works even when nothing was initialised
     * earlier.
     */
    @Override void welcome() {
        if (prefs == null) {
            prefs = getSharedPreferences("obvozo_online", MODE_PRIVATE);
        }
        token = prefs.getString("token", "");
        currentUserId = prefs.getString("user_id", "");
        currentEmail = prefs.getString("email", "");
        // A stored non-empty token skips the landing page and goes straight to me(). An empty
        // token, from logout or a first launch, shows the landing page.
        if (token != null && !token.isEmpty()) {
            me();
            return;
        }
        screen(false);
        root.addView(space(18));
        brand();
        TextView h = heading("Obvozo");
        h.setGravity(Gravity.CENTER);
        root.addView(h);
        TextView sub = txt("Persone, coppie, locali ed eventi. In tempo reale, con privacy e controllo.", 16, MUTED);
        sub.setGravity(Gravity.CENTER);
        root.addView(sub);
        root.addView(info("🎁 Lancio: 3 mesi Premium gratis", "€0 per i primi 90 giorni per ogni nuovo account. I locali restano gratuiti."));
        root.addView(btn("Registrati", true, v -> authScreen(true)));
        root.addView(btn("Accedi con email", false, v -> authScreen(false)));
        root.addView(info("18+ e privacy", "Posizione approssimativa, gallery privata autorizzabile, blocchi e segnalazioni."));
    }

    /**
     * Login goes to the inherited screen. Registration seeds username and email from any values
     * already known, so a half-signed-in user does not retype them.
     */
    @Override void authScreen(boolean registerMode) {
        if (!registerMode) { super.authScreen(false); return; }
        regName = displayName == null ? "" : displayName;
        regEmail = currentEmail == null ? "" : currentEmail;
        // Guards against an empty type so step 2's indexOf lookup has a real entry to select.
        if (regType == null || regType.isEmpty()) regType = "Coppia";
        registrationStep1();
    }

    /**
     * Clears the screen and draws the shared wizard header. The back label calls the previous
     * step's builder, and step 1 returns to welcome(), so moving back never loses the reg* fields.
     */
    void registrationHeader(int step, String title, String subtitle) {
        screen(false);
        TextView back = txt(step == 1 ? "‹ Home" : "‹ Indietro", 16, GOLD);
        // Step 4 and any step number above 3 fall through to registrationStep3.
        back.setOnClickListener(v -> {
            if (step == 1) welcome();
            else if (step == 2) registrationStep1();
            else if (step == 3) registrationStep2();
            else registrationStep3();
        });
        root.addView(back);
        root.addView(txt(tr("Registrazione") + " · " + step + "/4", 13, GOLD));
        root.addView(heading(title));
        root.addView(txt(subtitle, 14, MUTED));
    }

    void registrationStep1() {
        registrationHeader(1, "Crea il tuo account", "Email, password e conferme obbligatorie. Nessun accesso senza account reale.");
        EditText name = input("Username", regName); root.addView(name);
        EditText email = input("Email", regEmail); root.addView(email);
        // Both password boxes are prefilled with the stored password, so coming back from step 2
        // leaves them already matching.
        EditText password = input("Password (minimo 8 caratteri)", regPassword);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(password);
        EditText confirm = input("Conferma password", regPassword);
        confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(confirm);
        CheckBox age = new CheckBox(this);
        age.setText(tr("Confermo di avere almeno 18 anni"));
        age.setTextColor(CREAM); root.addView(age);
        CheckBox terms = new CheckBox(this);
        terms.setText(tr("Accetto Regolamento e Privacy"));
        terms.setTextColor(CREAM); root.addView(terms);
        root.addView(btn("Leggi Regolamento e Privacy", false, v -> showRulesDialog()));
        // The checks run in order and only the first failure is reported. For example, an empty
        // username with a bad email shows only the username message.
        root.addView(btn("Continua", true, v -> {
            // Username and email are trimmed, but the password is kept verbatim, so leading or
            // trailing spaces count toward the 8-character minimum.
            regName = name.getText().toString().trim();
            regEmail = email.getText().toString().trim();
            regPassword = password.getText().toString();
            String message = "";
            if (regName.isEmpty()) message = "Inserisci uno username";
            else if (!regEmail.matches("^\\S+@\\S+\\.\\S+$")) message = "Inserisci un'email valida";
            else if (regPassword.length() < 8) message = "La password deve avere almeno 8 caratteri";
            else if (!regPassword.equals(confirm.getText().toString())) message = "Le password non coincidono";
            else if (!age.isChecked()) message = "Serve la conferma 18+";
            else if (!terms.isChecked()) message = "Devi accettare Regolamento e Privacy";
            // Only the message key goes through tr; the wizard moves on only when every check
            // passed and the message is still empty.
            if (!message.isEmpty()) Toast.makeText(this, tr(message), Toast.LENGTH_SHORT).show();
            else registrationStep2();
        }));
    }

    /**
     * Linear search that falls back to index 0 for an unknown value, so a stale regType selects
     * "Coppia" rather than failing.
     */
    int indexOf(String[] values, String selected) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(selected)) return i;
        return 0;
    }

    void registrationStep2() {
        // Type selection drives which age and orientation fields appear; Continue validates only
        // the fields of the selected type.
        registrationHeader(2, "Profilo", "Dati essenziali e orientamento. Niente ruoli BDSM obbligatori: se vuoi raccontarli, puoi scriverli liberamente nella descrizione.");
        Spinner typeSpinner = new Spinner(this);
        // Only the shown label changes; the selection still maps to REG_PROFILE_TYPES.
        String[] displayTypes = REG_PROFILE_TYPES.clone();
        for (int i = 0; i < displayTypes.length; i++) {
            if ("Professionista".equals(displayTypes[i])) displayTypes[i] = "Escort";
        }
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, displayTypes);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setSelection(indexOf(REG_PROFILE_TYPES, regType));
        root.addView(typeSpinner);
        root.addView(txt("Tipo di profilo", 13, MUTED));
        LinearLayout dynamic = v(); root.addView(dynamic);
        // Single-element holders let the render lambda swap in fresh inputs that the Continue
        // handler can still reach. Each render replaces the holder content with the views just
        // built.
        final EditText[] femaleAge = new EditText[1];
        final Spinner[] femaleOrientation = new Spinner[1];
        final EditText[] maleAge = new EditText[1];
        final Spinner[] maleOrientation = new Spinner[1];
        final EditText[] singleAge = new EditText[1];
        final Spinner[] singleOrientation = new Spinner[1];
        // Rebuilds the dynamic block for the selected type: nothing for "Locale / Club", two age
        // and orientation pairs for "Coppia", and one pair otherwise. The single pair uses
        // orientationOptionsForType for its choices.
        Runnable render = () -> {
            dynamic.removeAllViews();
            String type = REG_PROFILE_TYPES[typeSpinner.getSelectedItemPosition()];
            if ("Locale / Club".equals(type)) {
                dynamic.addView(txt("I locali non devono inserire dati personali di età o orientamento.", 13, MUTED));
                return;
            }
            if ("Coppia".equals(type)) {
                dynamic.addView(section("Lei"));
                // Age fields accept only digits through the numeric input type; the value is
                // parsed later by ageValue.
                femaleAge[0] = input("Età lei", regAgeFemale == null ? "" : String.valueOf(regAgeFemale)); femaleAge[0].setInputType(InputType.TYPE_CLASS_NUMBER); dynamic.addView(femaleAge[0]);
                dynamic.addView(txt("Orientamento lei", 13, MUTED));
                femaleOrientation[0] = orientationSpinner(ORIENTATION_FEMALE, regOrientationFemale); dynamic.addView(femaleOrientation[0]);
                dynamic.addView(section("Lui"));
                maleAge[0] = input("Età lui", regAgeMale == null ? "" : String.valueOf(regAgeMale)); maleAge[0].setInputType(InputType.TYPE_CLASS_NUMBER); dynamic.addView(maleAge[0]);
                dynamic.addView(txt("Orientamento lui", 13, MUTED));
                maleOrientation[0] = orientationSpinner(ORIENTATION_MALE, regOrientationMale); dynamic.addView(maleOrientation[0]);
            } else {
                singleAge[0] = input("Età", regAge == null ? "" : String.valueOf(regAge)); singleAge[0].setInputType(InputType.TYPE_CLASS_NUMBER); dynamic.addView(singleAge[0]);
                dynamic.addView(txt("Orientamento", 13, MUTED));
                singleOrientation[0] = orientationSpinner(orientationOptionsForType(type), regOrientationSingle); dynamic.addView(singleOrientation[0]);
            }
        };
        // Each selection change re-renders, so values typed under a different type are discarded
        // unless they were already saved to the reg* fields.
        typeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) { render.run(); }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) { }
        });
        // Renders once right away so the inputs exist before the spinner reports its first
        // selection.
        render.run();
        root.addView(btn("Continua", true, v -> {
            // regType is saved before validation, so a failed check still keeps the chosen type
            // when the user comes back.
            regType = REG_PROFILE_TYPES[typeSpinner.getSelectedItemPosition()];
            String error = "";
            if (!"Locale / Club".equals(regType)) {
                if ("Coppia".equals(regType)) {
                    // Both couple ages are parsed and saved even when validation fails.
                    // Orientations are saved only once both ages pass adultAge.
                    regAgeFemale = ageValue(femaleAge[0]); regAgeMale = ageValue(maleAge[0]);
                    if (!adultAge(regAgeFemale) || !adultAge(regAgeMale)) error = "Inserisci entrambe le età, minimo 18 anni";
                    else { regOrientationFemale = String.valueOf(femaleOrientation[0].getSelectedItem()); regOrientationMale = String.valueOf(maleOrientation[0].getSelectedItem()); }
                } else {
                    regAge = ageValue(singleAge[0]);
                    if (!adultAge(regAge)) error = "Inserisci un'età valida, minimo 18 anni";
                    else regOrientationSingle = String.valueOf(singleOrientation[0].getSelectedItem());
                }
            }
            // Step 2 errors are shown as untranslated text, unlike step 1, which passes its
            // messages through tr.
            if (!error.isEmpty()) Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            else registrationStep3();
        }));
    }

    void registrationStep3() {
        // Collects location and seek types. Country and city are required, province is optional,
        // and the seek list is required for every type except "Locale / Club".
        registrationHeader(3, "Dove sei e cosa cerchi", "Scrivi almeno due lettere: Paese, provincia e città mostrano suggerimenti mentre digiti.");
        AutoCompleteTextView country = locationInputSuggest("Paese", regCountry, 0);
        root.addView(country);
        AutoCompleteTextView province = locationInputSuggest("Provincia / regione", regProvince, 1);
        root.addView(province);
        AutoCompleteTextView city = locationInputSuggest("Città", regCity, 2);
        root.addView(city);
        root.addView(section("Cosa cerchi"));
        root.addView(txt("Puoi selezionare più tipi di profilo. Questa scelta non cambia il tuo orientamento.", 13, MUTED));
        // LinkedHashMap keeps checkbox order equal to REG_SEEK_TYPES, so regSeeks and the joined
        // text follow that order whatever order the boxes were ticked in.
        LinkedHashMap<String, CheckBox> checks = new LinkedHashMap<>();
        for (String option : REG_SEEK_TYPES) {
            CheckBox box = new CheckBox(this); box.setText(option); box.setTextColor(CREAM);
            // Boxes are pre-ticked from regSeeks, so earlier choices survive going back from step
            // 4.
            box.setChecked(regSeeks.contains(option)); checks.put(option, box); root.addView(box);
        }
        root.addView(btn("Continua", true, v -> {
            regCountry = country.getText().toString().trim();
            regProvince = province.getText().toString().trim();
            regCity = city.getText().toString().trim();
            String error = "";
            // Location is checked first; regSeeks is only rebuilt when country and city are
            // present, so a location error leaves the previous list as it was.
            if (regCountry.isEmpty() || regCity.isEmpty()) error = "Inserisci almeno Paese e città";
            else {
                regSeeks.clear();
                for (Map.Entry<String, CheckBox> entry : checks.entrySet()) if (entry.getValue().isChecked()) regSeeks.add(entry.getKey());
                if (!"Locale / Club".equals(regType) && regSeeks.isEmpty()) error = "Seleziona almeno cosa cerchi";
            }
            if (!error.isEmpty()) Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            else registrationStep4();
        }));
    }

    void registrationStep4() {
        registrationHeader(4, "Descrizione", "Qui racconti chi sei o chi siete. Eventuali ruoli o dinamiche personali si scrivono liberamente qui, senza etichette obbligatorie.");
        EditText bio = input("Descrizione del profilo", regBio);
        bio.setSingleLine(false); bio.setMinLines(5); root.addView(bio);
        // Builds the summary. With no seek types, as a "Locale / Club" may have, it reads "Non
        // applicabile", and the orientation segment is left out when its text is empty.
        String seekText = regSeeks.isEmpty() ? "Non applicabile" : String.join(", ", regSeeks);
        String orient = "Coppia".equals(regType)
                ? "Lei: " + regOrientationFemale + " · Lui: " + regOrientationMale
                : regOrientationSingle;
        root.addView(info("Riepilogo", regName + " · " + regType +
                (orient.isEmpty() ? "" : " · " + orient) + "\n" + regCity + " · " + regProvince + " · " + regCountry + "\nCerchi: " + seekText));
        TextView status = txt("", 13, MUTED); root.addView(status);
        // Nothing is sent before this button; the bio is read only here, then the request chain
        // starts.
        root.addView(btn("Crea account", true, v -> {
            regBio = bio.getText().toString().trim();
            status.setText("Creazione account reale…");
            finishRegistration(status);
        }));
    }

    /**
     * Builds the minimal register body. Age and terms are sent as attested because step 1 could
     * not be passed without both boxes checked.
     */
    void finishRegistration(TextView status) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", regEmail);
            body.put("password", regPassword);
            body.put("displayName", regName);
            body.put("profileType", regType);
            body.put("ageAttested", true);
            body.put("termsAccepted", true);
        } catch (Exception ignored) {}
        request("POST", "/auth/register", body, false, (code, text) -> {
            // Maps server error codes to messages. "email_exists", or "register_failed" with a
            // body containing 23505, becomes the duplicate-email text; "too_many_attempts" gets
            // its own message; anything else, including an unparseable body, keeps the generic
            // text.
            if (code < 200 || code >= 300) {
                runOnUiThread(() -> {
                    status.setText(tr(""));
                    String msg = "Registrazione non riuscita";
                    try {
                        String err = new JSONObject(text).optString("error", "");
                        if ("email_exists".equals(err) || ("register_failed".equals(err) && text.contains("23505")))
                            msg = "Questa email è già registrata";
                        else if ("too_many_attempts".equals(err)) msg = "Troppi tentativi. Riprova più tardi";
                    } catch (Exception ignored) {}
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                });
                return;
            }
            try {
                JSONObject result = new JSONObject(text);
                // getString throws when the token is missing. That jumps to the catch below, which
                // reports a partial account and opens me().
                token = result.getString("token");
                JSONObject user = result.optJSONObject("user");
                // Server values win where present; otherwise the locally entered email, name and
                // type are used.
                currentUserId = user == null ? "" : user.optString("id", "");
                currentEmail = user == null ? regEmail : user.optString("email", regEmail);
                JSONObject profile = result.optJSONObject("profile");
                displayName = profile == null ? regName : profile.optString("display_name", regName);
                type = profile == null ? regType : profile.optString("profile_type", regType);
                if (prefs == null) prefs = getSharedPreferences("obvozo_online", MODE_PRIVATE);
                // The token is persisted before the follow-up PATCH calls, so those authenticated
                // requests and a later welcome() can use it.
                prefs.edit().putString("token", token).putString("user_id", currentUserId).putString("email", currentEmail).apply();
                saveState();
                JSONObject profileBody = new JSONObject();
                profileBody.put("displayName", regName);
                profileBody.put("profileType", regType);
                profileBody.put("country", regCountry);
                profileBody.put("city", regCity);
                // Seek types go both as an array and as comma-joined text; roles are always sent
                // empty, matching step 2's choice not to ask for roles.
                profileBody.put("seeks", new JSONArray(regSeeks));
                profileBody.put("roles", new JSONArray());
                profileBody.put("bio", regBio);
                profileBody.put("lookingForText", String.join(", ", regSeeks));
                // The province PATCH starts inside the profile callback and details are saved
                // inside the province callback. The result codes of both are not checked, so the
                // chain always reaches saveRegistrationDetails.
                request("PATCH", "/me/profile", profileBody, true, (profileCode, profileText) -> {
                    JSONObject areaBody = new JSONObject();
                    try { areaBody.put("province", regProvince); } catch (Exception ignored) {}
                    request("PATCH", "/me/province", areaBody, true, (areaCode, areaText) ->
                            saveRegistrationDetails(status));
                });
            } catch (Exception e) {
                runOnUiThread(() -> { status.setText(tr("")); Toast.makeText(this, tr("Account creato, ma il profilo va completato"), Toast.LENGTH_LONG).show(); me(); });
            }
        });
    }

    void saveRegistrationDetails(TextView status) {
        // Types accepted by isBusinessType skip the age and orientation request and finish at
        // once.
        if (isBusinessType(regType)) { registrationComplete(status); return; }
        JSONObject details = new JSONObject();
        try {
            if ("Coppia".equals(regType)) {
                // A couple sends per-partner ages and orientations; any other type sends the
                // single pair. A null age is put into the JSON as given.
                details.put("ageFemale", regAgeFemale); details.put("ageMale", regAgeMale);
                details.put("orientationFemale", regOrientationFemale); details.put("orientationMale", regOrientationMale);
            } else {
                details.put("age", regAge); details.put("orientation", regOrientationSingle);
            }
        } catch (Exception ignored) {}
        // The details response is not inspected; completion follows whatever the status.
        request("PUT", "/me/profile-details", details, true, (code, text) -> registrationComplete(status));
    }

    /**
     * Final step of the chain. It clears the kept password from memory and opens home on the UI
     * thread, since it is reached from request callbacks.
     */
    void registrationComplete(TextView status) {
        runOnUiThread(() -> {
            status.setText(tr(""));
            Toast.makeText(this, tr("Account creato e profilo salvato"), Toast.LENGTH_LONG).show();
            regPassword = ""; home();
        });
    }

    /**
     * Bottom bar with five equal-width items: zero width with weight 1 splits the row evenly. The
     * index maps to home, browse, tonightSetup, travelHub, and me for the last.
     */
    @Override LinearLayout nav() {
        LinearLayout n = h();
        n.setBackgroundColor(Color.rgb(14, 12, 12));
        n.setGravity(Gravity.CENTER);
        String[] labels = {"Home", "Scopri", "Stasera", "Mappa", "Profilo"};
        String[] icons = {"⌂", "⌕", "🔥", "◎", "♙"};
        for (int i = 0; i < labels.length; i++) {
            int index = i;
            LinearLayout item = v();
            item.setGravity(Gravity.CENTER);
            TextView icon = txt(icons[i], 21, GOLD); icon.setGravity(Gravity.CENTER);
            TextView label = txt(labels[i], 11, CREAM); label.setGravity(Gravity.CENTER);
            item.addView(icon); item.addView(label);
            item.setOnClickListener(v -> { if (index == 0) home(); else if (index == 1) browse(); else if (index == 2) tonightSetup(); else if (index == 3) travelHub(); else me(); });
            n.addView(item, new LinearLayout.LayoutParams(0, dp(62), 1));
        }
        return n;
    }

    /**
     * Appends the nearby section and the two chat shortcuts below whatever the inherited home
     * renders.
     */
    @Override void renderHome() {
        super.renderHome();
        root.addView(section("🗺 Vicino a te"));
        root.addView(txt("Profili vicini con distanza approssimativa. Nessuna posizione GPS precisa viene mostrata.", 13, MUTED));
        root.addView(btn("Apri Viaggi e profili vicini", true, v -> travelHub()));
        root.addView(btn("Apri SB Chat", false, v -> openSBChat("", "")));
        root.addView(btn("🧪 Chat locale test · Plan B", false, v -> venueQaTest()));
    }

    /**
     * Both chat and match lists open the in-app chat screen with no target.
     */
    @Override void chats() { internalChats(); }
    @Override void matches() { internalChats(); }
    @Override void startDirect(String userId, String name) { internalDirect(userId, name); }

    /**
     * Hands the session to the external chat package only if it is installed and signed with the
     * same certificate as this app. Otherwise it shows an explanation screen whose button opens
     * the in-app chat.
     */
    void openSBChat(String userId, String name) {
        PackageManager packageManager = getPackageManager();
        Intent launch = packageManager.getLaunchIntentForPackage(SB_CHAT_PACKAGE);
        if (launch != null && packageManager.checkSignatures(getPackageName(), SB_CHAT_PACKAGE) != PackageManager.SIGNATURE_MATCH) {
            launch = null;
        }
        if (launch != null) {
            // Null extras are replaced by empty strings, so the receiving app always gets present
            // string values.
            launch.putExtra("target_user_id", userId == null ? "" : userId);
            launch.putExtra("target_name", name == null ? "" : name);
            launch.putExtra("auth_token", token == null ? "" : token);
            launch.putExtra("current_user_id", currentUserId == null ? "" : currentUserId);
            launch.putExtra("current_email", currentEmail == null ? "" : currentEmail);
            startActivity(launch);
        } else {
            screen(false);
            TextView back = txt("‹ Home", 16, GOLD);
            back.setOnClickListener(v -> home());
            root.addView(back);
            root.addView(heading("SB Chat"));
            root.addView(info("Chat separata", "I messaggi di Obvozo saranno gestiti nell'app SB Chat con lo stesso account."));
            if (name != null && !name.isEmpty()) root.addView(info("Conversazione", name));
            root.addView(btn("Apri chat interna", true, v -> {
                // With a target user it opens that conversation directly; without one it opens the
                // chat list.
                if (userId != null && !userId.isEmpty()) internalDirect(userId, name); else internalChats();
            }));
            root.addView(txt("La chat interna permette di leggere e inviare messaggi con lo stesso account.", 13, MUTED));
        }
    }

    /**
     * An empty target id and name ask LocalChatActivity for its list view instead of a single
     * conversation.
     */
    void internalChats() { internalDirect("", ""); }

    /**
     * Passes the session token and ids as extras each time, so LocalChatActivity gets the current
     * login from this activity.
     */
    void internalDirect(String userId, String name) {
        Intent i = new Intent(this, LocalChatActivity.class);
        i.putExtra("auth_token", token);
        i.putExtra("current_user_id", currentUserId);
        i.putExtra("current_email", currentEmail);
        i.putExtra("target_user_id", userId);
        i.putExtra("target_name", name);
        startActivity(i);
    }

    /**
     * Test entry point. The user picks a reading language, the app checks in to the fixed QA
     * venue, and only a 2xx answer opens the room.
     */
    void venueQaTest() {
        screen(false);
        TextView back = txt("‹ Home", 16, GOLD);
        back.setOnClickListener(v -> home());
        root.addView(back);
        root.addView(heading("Chat locale · test privato"));
        root.addView(info("Plan B · Centro Commerciale Cita · Maspalomas",
                "Ambiente QA nascosto e non ufficiale. Serve solo per la prova Obvozo e non rappresenta un'affiliazione con il locale."));
        root.addView(txt("Scegli la lingua in cui vuoi leggere la chat. I messaggi vengono tradotti quando il servizio di traduzione è disponibile.", 14, MUTED));

        Spinner language = new Spinner(this);
        String[] labels = new String[]{"Italiano", "Español", "English", "Deutsch", "Français", "Nederlands"};
        // Kept parallel to labels; the spinner position picks the matching code, e.g. position 2
        // "English" gives "en".
        String[] codes = new String[]{"it", "es", "en", "de", "fr", "nl"};
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        language.setAdapter(languageAdapter);
        root.addView(language);

        TextView status = txt("", 13, MUTED); root.addView(status);
        root.addView(btn("Entra nel locale test", true, v -> {
            String selected = codes[language.getSelectedItemPosition()];
            JSONObject body = new JSONObject();
            // The check-in sends the fixed QR value, the chosen language and a 12-hour stay.
            try { body.put("qrCode", QA_VENUE_QR); body.put("language", selected); body.put("hours", 12); } catch (Exception ignored) {}
            status.setText(tr("Check-in…"));
            request("POST", "/venues/" + QA_VENUE_ID + "/check-in", body, true, (code, text) -> runOnUiThread(() -> {
                if (code >= 200 && code < 300) venueQaRoom(selected);
                else { status.setText(tr("")); Toast.makeText(this, tr("Locale test non ancora disponibile"), Toast.LENGTH_LONG).show(); }
            }));
        }));
    }

    /**
     * Room screen. Presence and messages share the two containers that loadVenueQa fills; sending
     * and the refresh button both reload them.
     */
    void venueQaRoom(String language) {
        screen(false);
        TextView back = txt("‹ Esci dal locale", 16, GOLD);
        back.setOnClickListener(v -> {
            // The check-out DELETE is sent and its result ignored; home() runs at once without
            // waiting for the reply.
            request("DELETE", "/venues/" + QA_VENUE_ID + "/check-in", null, true, (c, t) -> {});
            home();
        });
        root.addView(back);
        root.addView(heading("Plan B · chat test"));
        root.addView(txt("Chat del luogo · lingua lettura: " + language.toUpperCase(), 13, GOLD));
        LinearLayout presence = v(); root.addView(presence);
        LinearLayout messages = v(); root.addView(messages);

        LinearLayout compose = h();
        EditText draft = input("Scrivi nella chat del locale", "");
        compose.addView(draft, new LinearLayout.LayoutParams(0, dp(56), 1));
        Button send = new Button(this); send.setText("➤"); send.setTextSize(20); send.setTextColor(Color.BLACK); send.setBackground(shape(GOLD, GOLD, 28));
        compose.addView(send, new LinearLayout.LayoutParams(dp(60), dp(56)));
        root.addView(compose);

        send.setOnClickListener(v -> {
            String message = draft.getText().toString().trim();
            // Blank or whitespace-only drafts are not sent.
            if (message.isEmpty()) return;
            JSONObject payload = new JSONObject();
            try { payload.put("body", message); payload.put("sourceLanguage", language); } catch (Exception ignored) {}
            request("POST", "/venues/" + QA_VENUE_ID + "/chat/messages", payload, true, (code, text) -> runOnUiThread(() -> {
                // The draft is cleared only after the server accepts the message, so a failed send
                // keeps the text for retrying.
                if (code >= 200 && code < 300) { draft.setText(""); loadVenueQa(language, presence, messages); }
                else Toast.makeText(this, tr("Messaggio non inviato"), Toast.LENGTH_SHORT).show();
            }));
        });
        root.addView(btn("Aggiorna chat", false, v -> loadVenueQa(language, presence, messages)));
        loadVenueQa(language, presence, messages);
    }

    /**
     * Starts two independent GET requests that may finish in either order. Each shows a
     * placeholder first, which is replaced only on a 200 answer whose body parses as a JSON array;
     * otherwise the placeholder stays.
     */
    void loadVenueQa(String language, LinearLayout presence, LinearLayout messages) {
        presence.removeAllViews();
        presence.addView(txt("Controllo presenti…", 13, MUTED));
        request("GET", "/venues/" + QA_VENUE_ID + "/chat/presence", null, true, (code, text) -> {
            if (code == 200) {
                try {
                    // The array is parsed on the callback side; only the view changes are posted
                    // to the UI thread.
                    JSONArray rows = new JSONArray(text);
                    runOnUiThread(() -> {
                        presence.removeAllViews(); presence.addView(section("Presenti · " + rows.length()));
                        // The header count uses rows.length(), so non-object entries that are
                        // skipped still count as present.
                        for (int i = 0; i < rows.length(); i++) { JSONObject p = rows.optJSONObject(i); if (p != null) presence.addView(txt("● " + p.optString("display_name", "Profilo") + " · " + p.optString("profile_type", ""), 14, CREAM)); }
                    });
                } catch (Exception ignored) {}
            }
        });
        messages.removeAllViews(); messages.addView(txt("Caricamento messaggi…", 13, MUTED));
        // The reading language goes in the query through enc, and each returned message carries a
        // translated flag.
        request("GET", "/venues/" + QA_VENUE_ID + "/chat/messages?lang=" + enc(language), null, true, (code, text) -> {
            if (code == 200) {
                try {
                    JSONArray rows = new JSONArray(text);
                    runOnUiThread(() -> {
                        messages.removeAllViews(); messages.addView(section("Chat"));
                        if (rows.length() == 0) messages.addView(txt("Nessun messaggio. Scrivi il primo.", 13, MUTED));
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject m = rows.optJSONObject(i); if (m == null) continue;
                            // Translated messages get a " · tradotto" suffix on the sender name;
                            // missing names fall back to "Profilo".
                            String title = m.optString("display_name", "Profilo") + (m.optBoolean("translated", false) ? " · tradotto" : "");
                            messages.addView(info(title, m.optString("body", "")));
                        }
                    });
                } catch (Exception ignored) {}
            }
        });
    }
}
