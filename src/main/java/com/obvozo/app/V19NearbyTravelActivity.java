/*
 * Adds registration and login, search filters, the profile header, a settings drawer, a profile
 * settings form, a "nearby" distance feature and travel plans on top of the parent activity's
 * screens. Each screen is rebuilt from scratch on root, reads shared fields such as type,
 * displayName, country, city and seeks, checks input locally and sends JSON through request().
 * Response handlers move back to the UI thread with runOnUiThread before touching views, and
 * several saves chain one request inside the previous one's callback. The nearby flow runs
 * permission check, provider choice, rounding and POST. The nearbyReturnToProfile field then picks
 * whether it ends on me() or travelHub().
 */
package com.obvozo.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replaces several screen hooks of V181NavigationFixActivity and adds the nearby and travel
 * screens. Because each override calls screen(false) or builds on root, it fully owns the layout
 * it draws.
 */
public class V19NearbyTravelActivity extends V181NavigationFixActivity {
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult. Any other request
     * code is left to the superclass.
     */
    static final int REQ_NEARBY_LOCATION = 1901;

    /**
     * Used as the registration chips and, after a leading "Tutti i generi" entry, as the search
     * filter choices. Entries such as "Coppia" and "Professionista" are also compared literally
     * elsewhere in this class, so renaming one changes behaviour, not just the label.
     */
    static final String[] PROFILE_TYPES = {
            "Coppia", "Singola", "Singolo", "Gay", "Lesbica", "Trans",
            "Trav / Crossdresser", "Professionista", "Locale / Club", "Hotel / Resort"
    };

    /**
     * Used for the male partner of a couple and for the types that orientationOptionsForType maps
     * to male.
     */
    static final String[] ORIENTATION_MALE = {
            "Etero", "Gay", "Lesbica", "Bisex", "Bisex attivo", "Bisex passivo",
            "Bicurioso/a", "Pansessuale", "Asessuale", "Demisessuale",
            "In esplorazione", "Altro", "Soft"
    };

    /**
     * Used for the female partner of a couple and for the types mapped to female.
     */
    static final String[] ORIENTATION_FEMALE = {
            "Etero", "Gay", "Lesbica", "Bisex", "Bisex attivo", "Bisex passivo",
            "Bicurioso/a", "Pansessuale", "Asessuale", "Demisessuale",
            "In esplorazione", "Altro", "Soft"
    };

    /**
     * Fallback list for every profile type not matched by orientationOptionsForType.
     */
    static final String[] ORIENTATION_NEUTRAL = {
            "Etero", "Gay", "Lesbica", "Bisex", "Bisex attivo", "Bisex passivo",
            "Bicurioso/a", "Pansessuale", "Asessuale", "Demisessuale",
            "In esplorazione", "Altro", "Soft"
    };

    /**
     * Chooses the orientation list from the profile type. "Singola" and "Lesbica" give the female
     * list, and "Singolo", "Gay" and "Trav / Crossdresser" give the male one. Anything else,
     * including "Coppia", "Trans", a business type or null, gives the neutral list. The
     * constant-first equals calls make a null type safe.
     */
    String[] orientationOptionsForType(String type) {
        if ("Singola".equals(type) || "Lesbica".equals(type)) return ORIENTATION_FEMALE;
        if ("Singolo".equals(type) || "Gay".equals(type) || "Trav / Crossdresser".equals(type)) return ORIENTATION_MALE;
        return ORIENTATION_NEUTRAL;
    }

    /**
     * Builds a spinner and preselects the option that matches the stored value, ignoring case. A
     * null, empty or unknown value leaves position 0. For example, a stored "bisex" selects index
     * 3 ("Bisex"), while a value not in the list falls back to "Etero".
     */
    Spinner orientationSpinner(String[] options, String selected) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = canonicalAdapter(options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int pos = 0;
        for (int i = 0; i < options.length; i++) {
            // The null guard turns a missing selection into "", which never matches, so the
            // spinner stays on index 0.
            if (options[i].equalsIgnoreCase(selected == null ? "" : selected)) { pos = i; break; }
        }
        spinner.setSelection(pos);
        return spinner;
    }

    /**
     * Decides where the asynchronous nearby flow ends. The From-profile entry points set it to
     * true and the hub ones set it to false before starting. finishNearbyAction reads it and
     * resets it, then opens me() or travelHub().
     */
    boolean nearbyReturnToProfile = false;

    /**
     * Builds a styled single-line field whose dropdown suggests place names from the platform
     * Geocoder. part selects what locationPart extracts: 0 for country, 1 for region or province,
     * anything else for city. The starting value is set before the watcher is attached, so a
     * prefilled field does not start a lookup.
     */
    AutoCompleteTextView locationInputSuggest(String hint, String value, int part) {
        AutoCompleteTextView edit = new AutoCompleteTextView(this);
        edit.setHint(tr(hint));
        edit.setText(value == null ? "" : value);
        edit.setTextColor(CREAM);
        edit.setHintTextColor(MUTED);
        edit.setTextSize(16);
        edit.setSingleLine(true);
        edit.setPadding(dp(15), dp(10), dp(15), dp(10));
        edit.setBackground(shape(PANEL, Color.rgb(76,61,49), 14));
        // -1 is MATCH_PARENT width; the height is fixed at 56dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(56));
        lp.setMargins(0, dp(4), 0, dp(4));
        edit.setLayoutParams(lp);

        // Starts from an empty mutable ArrayList so that later clear() and addAll() calls on the
        // adapter can resize its contents.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<>());
        edit.setAdapter(adapter);
        // A threshold of 2 matches the two-character minimum checked in afterTextChanged, so the
        // dropdown and the lookup start on the same input length.
        edit.setThreshold(2);

        // Counter used to discard geocoder results of outdated queries
        final int[] requestSeq = {0};
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                String query = s.toString().trim();
                // The sequence is bumped before the length check, so shortening the text to one
                // character still cancels a lookup already in flight. For example, typing "Ro"
                // starts seq 1 and "Rom" starts seq 2. When seq 1's results come back, 1 != 2 and
                // they are dropped.
                int seq = ++requestSeq[0];
                if (query.length() < 2) return;
                // getFromLocationName blocks on a network lookup, so it runs on the net executor
                // and never on the UI thread. At most 8 addresses are asked for.
                net.execute(() -> {
                    try {
                        Geocoder geocoder = new Geocoder(V19NearbyTravelActivity.this, Locale.getDefault());
                        List<Address> results = geocoder.getFromLocationName(query, 8);
                        // A LinkedHashSet keeps the geocoder's order while merging repeats. With
                        // part 0, several addresses in the same country give one country entry.
                        // Blank parts are skipped, and values are stored trimmed.
                        LinkedHashSet<String> unique = new LinkedHashSet<>();
                        if (results != null) {
                            for (Address item : results) {
                                String partValue = locationPart(item, part);
                                if (partValue != null && !partValue.trim().isEmpty()) unique.add(partValue.trim());
                            }
                        }
                        ArrayList<String> list = new ArrayList<>(unique);
                        runOnUiThread(() -> {
                            // Results are applied only if this is still the newest request and the
                            // field text still equals the query that produced them. Otherwise a
                            // slow reply for an older query could overwrite newer suggestions.
                            if (seq != requestSeq[0] || !edit.getText().toString().trim().equals(query)) return;
                            adapter.clear();
                            adapter.addAll(list);
                            adapter.notifyDataSetChanged();
                            // The dropdown opens only when there is something to show and the
                            // field has focus, so another field's late results do not pop up over
                            // the one being edited.
                            if (!list.isEmpty() && edit.hasFocus()) edit.showDropDown();
                        });
                    } catch (Exception silent) {}
                });
            }
        });
        return edit;
    }

    /**
     * Extracts one location part from an Address and never returns null; a null item gives "". For
     * part 1, the admin area is used and the sub-admin area replaces it only when the admin area
     * is null. For any other part, the chain is locality, then sub-admin area, then feature name,
     * and a null or empty value moves to the next step.
     */
    String locationPart(Address item, int part) {
        if (item == null) return "";
        if (part == 0) return item.getCountryName() == null ? "" : item.getCountryName();
        if (part == 1) return item.getAdminArea() == null ? (item.getSubAdminArea() == null ? "" : item.getSubAdminArea()) : item.getAdminArea();
        String value = item.getLocality();
        if (value == null || value.isEmpty()) value = item.getSubAdminArea();
        if (value == null || value.isEmpty()) value = item.getFeatureName();
        return value == null ? "" : value;
    }

    /**
     * Reads a whole number from a field. It returns null for a null field, blank text or anything
     * Integer.valueOf rejects. For example, " 25 " gives 25, while "25a" or a value beyond int
     * range gives null.
     */
    Integer ageValue(EditText input) {
        if (input == null) return null;
        String raw = input.getText().toString().trim();
        if (raw.isEmpty()) return null;
        try { return Integer.valueOf(raw); } catch (Exception e) { return null; }
    }

    /**
     * The accepted range is 18 to 99 inclusive, and null counts as invalid. For example, 17 gives
     * false, 18 gives true and 100 gives false.
     */
    boolean adultAge(Integer age) {
        return age != null && age.intValue() >= 18 && age.intValue() <= 99;
    }

    @Override
    void authScreen(boolean regNow) {
        // Builds either the login form or, with regNow, the registration form. Tapping a type chip
        // stores type and calls authScreen(true) again, so the age and orientation block is
        // rebuilt to match the new type.
        screen(false);
        TextView back = txt("‹ Indietro", 16, GOLD);
        back.setOnClickListener(v -> welcome());
        root.addView(back);
        root.addView(heading(regNow ? "Crea account" : "Accedi"));

        if (regNow) {
            root.addView(txt("Scegli il tipo di profilo", 14, MUTED));
            LinearLayout chips = h();
            for (String item : PROFILE_TYPES) {
                chips.addView(chip(item, type.equals(item), v -> { type = item; authScreen(true); }));
            }
            HorizontalScrollView chipScroll = new HorizontalScrollView(this);
            chipScroll.setHorizontalScrollBarEnabled(false);
            chipScroll.addView(chips);
            root.addView(chipScroll);
            // A couple registers a single shared account, so the form below asks for two ages and
            // two orientations.
            if ("Coppia".equals(type)) root.addView(txt("La coppia usa un solo profilo condiviso.", 13, GOLD));
        }

        EditText name = null;
        // One-element holders stay null when a block is not built, for example on login or for
        // business types. They are copied into finals at the end for the click lambda, and the
        // code reading those finals checks the type before using them.
        EditText[] ageLei = {null};
        EditText[] ageLui = {null};
        EditText[] ageSingle = {null};
        Spinner[] orientLei = {null};
        Spinner[] orientLui = {null};
        Spinner[] orientSingle = {null};
        if (regNow) {
            name = input("Nome visualizzato", displayName);
            root.addView(name);
        }

        // Business profile types, as judged by isBusinessType, get no age or orientation fields,
        // and the age checks and the profile-details call later are skipped for them.
        if (regNow && !isBusinessType(type)) {
            if ("Coppia".equals(type)) {
                ageLei[0] = input("Età lei", "");
                ageLei[0].setInputType(InputType.TYPE_CLASS_NUMBER);
                root.addView(ageLei[0]);
                ageLui[0] = input("Età lui", "");
                ageLui[0].setInputType(InputType.TYPE_CLASS_NUMBER);
                root.addView(ageLui[0]);
                root.addView(txt("Orientamento lei", 13, MUTED));
                // A couple's female partner always gets the female list and the male partner the
                // male list, whatever orientationOptionsForType would return for "Coppia".
                orientLei[0] = orientationSpinner(ORIENTATION_FEMALE, "");
                root.addView(orientLei[0]);
                root.addView(txt("Orientamento lui", 13, MUTED));
                orientLui[0] = orientationSpinner(ORIENTATION_MALE, "");
                root.addView(orientLui[0]);
            } else {
                ageSingle[0] = input("Età", "");
                ageSingle[0].setInputType(InputType.TYPE_CLASS_NUMBER);
                root.addView(ageSingle[0]);
                root.addView(txt("Orientamento", 13, MUTED));
                orientSingle[0] = orientationSpinner(orientationOptionsForType(type), "");
                root.addView(orientSingle[0]);
            }
        }

        EditText emailOrPhone = input("Email o telefono", currentEmail);
        root.addView(emailOrPhone);
        EditText password = input("Password (minimo 6 caratteri)", "");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(password);

        // Both checkboxes are created even on login so the click handler can reference them. They
        // are added to the screen and checked only when regNow is true.
        CheckBox age = new CheckBox(this);
        age.setText("Confermo di avere almeno 18 anni");
        age.setTextColor(CREAM);
        if (regNow) root.addView(age);

        CheckBox terms = new CheckBox(this);
        terms.setText("Accetto Regolamento e Privacy");
        terms.setTextColor(CREAM);
        if (regNow) root.addView(terms);

        if (regNow) root.addView(btn("Leggi Regolamento e Privacy", false, v -> showRulesDialog()));

        TextView status = txt("", 13, MUTED);
        root.addView(status);

        final EditText finalName = name;
        final EditText finalAge = ageSingle[0];
        final EditText finalAgeLei = ageLei[0];
        final EditText finalAgeLui = ageLui[0];
        final Spinner finalOrientSingle = orientSingle[0];
        final Spinner finalOrientLei = orientLei[0];
        final Spinner finalOrientLui = orientLui[0];

        // The checks run in a fixed order: credentials, then the 18+ box, then terms, then ages.
        // The first failure clears the status text and shows its toast. For example, a couple with
        // ages 25 and 17 passes the checkboxes and is stopped at the age check with the "entrambe
        // le età" toast.
        root.addView(btn(regNow ? "Registrati" : "Accedi", true, v -> {
            status.setText(regNow ? "Creazione account…" : "Connessione in corso…");
            String loginValue = emailOrPhone.getText().toString().trim();
            String passValue = password.getText().toString();
            String nameValue = finalName == null ? "" : finalName.getText().toString().trim();

            if (loginValue.isEmpty() || passValue.length() < 6) {
                status.setText("");
                Toast.makeText(this, "Inserisci email e password valida", Toast.LENGTH_SHORT).show();
                return;
            }
            if (regNow && !age.isChecked()) {
                status.setText("");
                Toast.makeText(this, "Serve la conferma 18+", Toast.LENGTH_SHORT).show();
                return;
            }
            if (regNow && !terms.isChecked()) {
                status.setText("");
                Toast.makeText(this, "Devi accettare Regolamento e Privacy", Toast.LENGTH_SHORT).show();
                return;
            }
            if (regNow && !isBusinessType(type)) {
                if ("Coppia".equals(type)) {
                    if (!adultAge(ageValue(finalAgeLei)) || !adultAge(ageValue(finalAgeLui))) {
                        status.setText("");
                        Toast.makeText(this, "Inserisci entrambe le età, minimo 18 anni", Toast.LENGTH_LONG).show();
                        return;
                    }
                } else if (!adultAge(ageValue(finalAge))) {
                    status.setText("");
                    Toast.makeText(this, "Inserisci un'età valida, minimo 18 anni", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // The login field goes under "email" whether the user typed an email or a phone
            // number. On registration, ageAttested and termsAccepted are sent as true, which the
            // checks above have already confirmed, and an empty name becomes "Nuovo profilo". Ages
            // and orientations are not in this body and are sent later.
            JSONObject body = new JSONObject();
            try {
                body.put("email", loginValue);
                body.put("password", passValue);
                if (regNow) {
                    body.put("displayName", nameValue.isEmpty() ? "Nuovo profilo" : nameValue);
                    body.put("profileType", type);
                    body.put("ageAttested", true);
                    body.put("termsAccepted", true);
                }
            } catch (Exception ignored) {}

            // The fourth argument is false here and true for the calls made after sign-in.
            request("POST", regNow ? "/auth/register" : "/auth/login", body, false, (code, res) -> {
                try {
                    // The body is parsed before the status code is checked. A reply that is not
                    // JSON therefore lands in the catch and shows "Errore di connessione" even
                    // when the server answered with an error code.
                    JSONObject obj = new JSONObject(res);
                    if (code >= 200 && code < 300) {
                        // getString throws if the success reply has no token, which also ends in
                        // the connection-error toast without saving anything.
                        token = obj.getString("token");
                        JSONObject u = obj.optJSONObject("user");
                        currentUserId = u == null ? "" : u.optString("id", "");
                        currentEmail = u == null ? loginValue : u.optString("email", loginValue);
                        JSONObject p = obj.optJSONObject("profile");
                        if (p != null) {
                            displayName = p.optString("display_name", displayName);
                            city = p.optString("city", city);
                            // The server's profile values overwrite the local ones. type can
                            // change here, and the branch at the next step uses the updated value.
                            type = p.optString("profile_type", type);
                        }
                        // The token, user id and email are persisted to prefs before saveState(),
                        // so they are stored before the follow-up requests and navigation.
                        prefs.edit()
                                .putString("token", token)
                                .putString("user_id", currentUserId)
                                .putString("email", currentEmail)
                                .apply();
                        saveState();
                        // After a successful registration of a non-business type, the ages and
                        // orientations are sent with a second, token-bearing request. Whatever
                        // detailsCode comes back, the user sees "Account creato" and goes to me().
                        if (regNow && !isBusinessType(type)) {
                            JSONObject details = new JSONObject();
                            try {
                                if ("Coppia".equals(type)) {
                                    details.put("ageFemale", ageValue(finalAgeLei));
                                    details.put("ageMale", ageValue(finalAgeLui));
                                    // The couple spinners are never null on this path, because
                                    // they are built whenever type was "Coppia" during
                                    // registration.
                                    details.put("orientationFemale", String.valueOf(finalOrientLei.getSelectedItem()));
                                    details.put("orientationMale", String.valueOf(finalOrientLui.getSelectedItem()));
                                } else {
                                    details.put("age", ageValue(finalAge));
                                    details.put("orientation", finalOrientSingle == null ? "" : String.valueOf(finalOrientSingle.getSelectedItem()));
                                }
                            } catch (Exception ignored) {}
                            request("PUT", "/me/profile-details", details, true, (detailsCode, detailsRes) -> runOnUiThread(() -> {
                                Toast.makeText(this, "Account creato", Toast.LENGTH_SHORT).show();
                                me();
                            }));
                        } else {
                            runOnUiThread(() -> {
                                Toast.makeText(this, regNow ? "Account creato" : "Accesso effettuato", Toast.LENGTH_SHORT).show();
                                me();
                            });
                        }
                    } else {
                        runOnUiThread(() -> { status.setText(""); Toast.makeText(this, "Accesso non riuscito", Toast.LENGTH_SHORT).show(); });
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> { status.setText(""); Toast.makeText(this, "Errore di connessione", Toast.LENGTH_SHORT).show(); });
                }
            });
        }));
    }

    /**
     * Shows a static rules summary with a single dismiss button, and nothing runs when it closes.
     */
    void showRulesDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Regolamento e Privacy · anteprima")
                .setMessage("Obvozo è riservato ai maggiorenni. Sono richiesti rispetto, consenso e veridicità del profilo. Sono vietati minori, molestie, contenuti illegali, vendita di prestazioni sessuali e condivisione non autorizzata di materiale altrui. Puoi bloccare e segnalare altri profili. La posizione precisa non viene mostrata agli altri utenti. Il testo legale definitivo sarà pubblicato prima del lancio pubblico.")
                .setPositiveButton("Ho letto", null)
                .show();
    }

    @Override
    void searchFilters() {
        // Builds the search filter screen. The type spinner's index 0 means no type filter, which
        // is stored as an empty filterType. Country and city fields reuse the geocoder suggestions
        // with parts 0 and 2.
        screen(false);
        TextView back = txt("‹ Scopri", 16, GOLD);
        back.setOnClickListener(v -> browse());
        root.addView(back);
        root.addView(heading("Filtri ricerca"));
        root.addView(txt("Puoi cercare in qualsiasi Paese e città senza cambiare la residenza nel profilo.", 14, MUTED));

        ArrayList<String> types = new ArrayList<>();
        types.add("Tutti i generi");
        types.addAll(Arrays.asList(PROFILE_TYPES));
        Spinner typeSpinner = new Spinner(this);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        int selected = 0;
        // The search starts at index 1, so an empty or unknown filterType leaves the spinner on
        // "Tutti i generi".
        for (int i = 1; i < types.size(); i++) if (types.get(i).equals(filterType)) { selected = i; break; }
        typeSpinner.setSelection(selected);
        root.addView(typeSpinner);

        AutoCompleteTextView fCountry = locationInputSuggest("Paese (es. Germania)", filterCountry, 0);
        AutoCompleteTextView fCity = locationInputSuggest("Città (es. Berlino)", filterCity, 2);
        root.addView(fCountry);
        root.addView(fCity);
        // The three filter fields are overwritten only when Apply is pressed, and browse() then
        // rebuilds the list. Pressing back discards the edits.
        root.addView(btn("Applica filtri", true, v -> {
            filterType = typeSpinner.getSelectedItemPosition() == 0 ? "" : String.valueOf(typeSpinner.getSelectedItem());
            filterCountry = fCountry.getText().toString().trim();
            filterCity = fCity.getText().toString().trim();
            browse();
        }));
        // Resetting clears all three filters to empty strings and returns to browse.
        root.addView(btn("Azzera filtri", false, v -> {
            filterType = ""; filterCountry = ""; filterCity = "";
            browse();
        }));
    }

    @Override
    void addCleanHeader(String id, String title, String sub, String location, boolean own) {
        // The header is a 285dp FrameLayout. The cover fills the top 215dp. The 108dp avatar
        // starts 160dp down, so it overlaps the bottom 55dp of the cover. The chat button sits
        // from 198dp to 250dp at the right edge.
        FrameLayout header = new FrameLayout(this);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(-1, dp(285));
        headerLp.setMargins(0, 0, 0, dp(4));
        header.setLayoutParams(headerLp);

        ImageView cover = new ImageView(this);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(shape(BURG, GOLD, 18));
        FrameLayout.LayoutParams coverLp = new FrameLayout.LayoutParams(-1, dp(215));
        cover.setLayoutParams(coverLp);
        // The request codes REQ_AVATAR and REQ_COVER tell the picker result
        // apart.
        if (own) cover.setOnClickListener(v -> pickProfileMedia("cover", REQ_COVER));
        header.addView(cover);

        // The caption and the initial are added after the cover and the avatar with the same
        // layout params, so each sits on top of its image. loadHeaderMedia receives both pairs of
        // views.
        TextView coverCaption = txt(own ? "Tocca qui per la copertina" : "", 14, CREAM);
        coverCaption.setGravity(Gravity.CENTER);
        coverCaption.setBackground(shape(BURG, GOLD, 18));
        coverCaption.setLayoutParams(coverLp);
        if (own) coverCaption.setOnClickListener(v -> pickProfileMedia("cover", REQ_COVER));
        header.addView(coverCaption);

        ImageView avatar = new ImageView(this);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setBackground(shape(BURG, GOLD, 60));
        FrameLayout.LayoutParams avatarLp = new FrameLayout.LayoutParams(dp(108), dp(108));
        avatarLp.leftMargin = dp(8);
        avatarLp.topMargin = dp(160);
        avatar.setLayoutParams(avatarLp);
        if (own) avatar.setOnClickListener(v -> pickProfileMedia("avatar", REQ_AVATAR));
        header.addView(avatar);

        // Shows the upper-cased first character of the title, or "?" when the title is null or
        // empty.
        TextView initial = txt(title == null || title.isEmpty() ? "?" : title.substring(0,1).toUpperCase(), 34, CREAM);
        initial.setGravity(Gravity.CENTER);
        initial.setBackground(shape(BURG, GOLD, 60));
        initial.setLayoutParams(avatarLp);
        if (own) initial.setOnClickListener(v -> pickProfileMedia("avatar", REQ_AVATAR));
        header.addView(initial);

        Button chat = btn("💬 Chat", true, v -> {
            // On the user's own profile, the chat button opens the chat list. On another profile,
            // it starts a direct chat with that id and title.
            if (own) chats();
            else startDirect(id, title);
        });
        FrameLayout.LayoutParams chatLp = new FrameLayout.LayoutParams(dp(132), dp(52));
        chatLp.gravity = Gravity.TOP | Gravity.END;
        chatLp.topMargin = dp(198);
        chatLp.rightMargin = dp(18);
        chat.setLayoutParams(chatLp);
        header.addView(chat);
        root.addView(header);

        TextView name = heading(title == null || title.isEmpty() ? "Nuovo profilo" : title);
        name.setGravity(Gravity.CENTER);
        root.addView(name);

        // The user's own profile is shown as online straight away in green. For others, a
        // placeholder is shown until loadPresence runs, and only for them.
        TextView presence = txt(own ? "● Online" : "● controllo stato…", 14, own ? Color.parseColor("#45C46A") : MUTED);
        presence.setGravity(Gravity.CENTER);
        root.addView(presence);

        TextView stars = txt("☆☆☆☆☆  Nessuna valutazione", 15, GOLD);
        stars.setGravity(Gravity.CENTER);
        root.addView(stars);

        TextView line = txt(sub, 13, GOLD);
        line.setGravity(Gravity.CENTER);
        root.addView(line);

        TextView meta = txt(location, 12, MUTED);
        meta.setGravity(Gravity.CENTER);
        root.addView(meta);

        // The loaders run after every target view has been created and attached, so their results
        // have somewhere to go.
        loadHeaderMedia(id, cover, coverCaption, avatar, initial);
        loadAnonymousStars(id, stars);
        if (!own) loadPresence(id, presence);

        // sub is passed as the base line. Couple formatting in loadProfileDetailsLine triggers
        // only when it is exactly "Coppia".
        loadProfileDetailsLine(id, sub, own, line);
    }

    /**
     * Appends age and orientation to a profile's subtitle. It uses /me/profile-details for the
     * user's own profile and the per-user path for others. A non-200 reply, a missing
     * profile_details object or a parse error leaves the line as it was. For example, base
     * "Singola" with age 30 and "Bisex" gives "Singola · 30 anni · Bisex". A couple with ages 28
     * and 0 gives only "Coppia · Lei 28", plus the orientation in brackets.
     */
    void loadProfileDetailsLine(String userId, String baseLine, boolean own, TextView target) {
        String path = own ? "/me/profile-details" : "/profiles/" + userId + "/profile-details";
        request("GET", path, null, true, (code, body) -> {
            if (code != 200) return;
            try {
                JSONObject response = new JSONObject(body);
                JSONObject d = response.optJSONObject("profile_details");
                if (d == null) return;
                String line = baseLine;
                if ("Coppia".equals(baseLine)) {
                    int ageLei = d.optInt("age_female", 0);
                    int ageLui = d.optInt("age_male", 0);
                    String oLei = d.optString("orientation_female", "");
                    String oLui = d.optString("orientation_male", "");
                    // Ages below 18, including the 0 default for a missing key, are left out of
                    // the line.
                    if (ageLei >= 18) line += " · Lei " + ageLei + (oLei.isEmpty() ? "" : " (" + oLei + ")");
                    if (ageLui >= 18) line += " · Lui " + ageLui + (oLui.isEmpty() ? "" : " (" + oLui + ")");
                } else {
                    int age = d.optInt("age", 0);
                    String orientation = d.optString("orientation", "");
                    if (age >= 18) line += " · " + age + " anni";
                    if (!orientation.isEmpty()) line += " · " + orientation;
                }
                String finalLine = line;
                runOnUiThread(() -> target.setText(finalLine));
            } catch (Exception ignored) {}
        });
    }

    @Override
    void addSettingsDrawer() {
        // Builds a collapsible settings panel under a handle. It starts closed and opens or closes
        // on a tap or a vertical swipe. The buttons shown depend on type.
        root.addView(section("Impostazioni profilo"));
        TextView handle = txt("⌃  Scorri verso l'alto o tocca per aprire", 15, GOLD);
        handle.setGravity(Gravity.CENTER);
        root.addView(handle);

        LinearLayout panel = v();
        panel.setVisibility(View.GONE);
        root.addView(panel);

        panel.addView(btn("✎ Preferenze, età e località", false, v -> profileSettingsScreen()));
        panel.addView(btn("🗺 Vicino a me", false, v -> travelHub()));
        panel.addView(btn("🔥 Preferenze per stasera", false, v -> tonightSetup()));
        if ("Coppia".equals(type)) panel.addView(info("Profilo di coppia", "Un solo profilo condiviso per entrambi."));
        panel.addView(btn("🔔 " + tr("Notifiche"), false, v -> notificationsScreen()));
        panel.addView(btn("★ " + tr("Premium"), false, v -> premiumScreen()));
        panel.addView(btn("🌐 " + tr("Lingua"), false, v -> languageScreen()));
        panel.addView(btn("🛡 " + tr("Blocchi"), false, v -> blocksScreen()));
        if ("Professionista".equals(type)) panel.addView(btn("💼 " + translateKey("pro_tools"), false, v -> professionalTools()));
        // Exactly one of the partner and referral buttons is shown: partner for business types,
        // referral for everyone else.
        if (isBusinessType(type))
            panel.addView(btn("🤝 " + translateKey("partner"), false, v -> partnerScreen()));
        else
            panel.addView(btn("🎟 " + translateKey("referral"), false, v -> referralScreen()));
        panel.addView(btn(tr("Esci"), false, v -> logoutOnline()));

        // One-element arrays let the Runnable and the touch listener share and change the open
        // state and the touch start.
        final boolean[] expanded = {false};
        final float[] touchStart = {0f};
        Runnable switchPanel = () -> {
            expanded[0] = !expanded[0];
            panel.setVisibility(expanded[0] ? View.VISIBLE : View.GONE);
            handle.setText(expanded[0]
                    ? "⌄  Scorri verso il basso o tocca per chiudere"
                    : "⌃  Scorri verso l'alto o tocca per aprire");
        };
        handle.setOnClickListener(v -> switchPanel.run());
        handle.setOnTouchListener((v, e) -> {
            // Consuming ACTION_DOWN is what lets this listener receive the matching ACTION_UP. The
            // 35 threshold is in raw pixels, not dp. A smaller move is a tap; a swipe the wrong way
            // does nothing.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                touchStart[0] = e.getY();
                return true;
            }
            if (e.getAction() == MotionEvent.ACTION_UP) {
                // dy is the vertical travel from press to release. For example, a press at y=400
                // released at y=350 gives dy=-50, which opens a closed panel. The same swipe on an
                // open panel changes nothing, while a 20px move toggles either way as a tap.
                float dy = e.getY() - touchStart[0];
                if (dy < -35 && !expanded[0]) switchPanel.run();
                else if (dy > 35 && expanded[0]) switchPanel.run();
                else if (Math.abs(dy) <= 35) switchPanel.run();
            }
            return true;
        });
    }

    @Override
    void profileSettingsScreen() {
        // Shows a loading text, then fetches the profile details. A failed request or a bad body
        // still renders the form with an empty details object, so the age fields start blank
        // rather than the screen staying on loading.
        screen(false);
        TextView loading = txt("Caricamento impostazioni…", 14, MUTED);
        root.addView(loading);
        request("GET", "/me/profile-details", null, true, (code, body) -> {
            JSONObject details = null;
            if (code == 200) {
                try { details = new JSONObject(body).optJSONObject("profile_details"); } catch (Exception ignored) {}
            }
            JSONObject finalDetails = details == null ? new JSONObject() : details;
            runOnUiThread(() -> renderProfileSettings(finalDetails));
        });
    }

    /**
     * Builds the settings form prefilled from the shared fields and from details. Saving validates
     * the ages, then chains three requests: PATCH /me/profile, then PATCH /me/province, then PUT
     * /me/profile-details. Only the first request's failure stops the chain. The later two
     * requests run and the final step runs whatever codes they return.
     */
    void renderProfileSettings(JSONObject details) {
        screen(false);
        TextView back = txt("‹ Profilo", 16, GOLD);
        back.setOnClickListener(v -> me());
        root.addView(back);
        root.addView(heading("Impostazioni profilo"));
        root.addView(txt("Tipo profilo: " + type + ("Coppia".equals(type) ? " · profilo unico condiviso" : ""), 13, GOLD));

        EditText name = input("Nickname", displayName);
        AutoCompleteTextView countryField = locationInputSuggest("Paese", country, 0);
        AutoCompleteTextView provinceField = locationInputSuggest("Provincia / regione", province, 1);
        AutoCompleteTextView cityField = locationInputSuggest("Città", city, 2);
        root.addView(name); root.addView(countryField); root.addView(provinceField); root.addView(cityField);

        EditText[] ageLei = {null};
        EditText[] ageLui = {null};
        Spinner[] orientLei = {null};
        Spinner[] orientLui = {null};
        EditText[] ageSingle = {null};
        Spinner[] orientSingle = {null};
        if (!isBusinessType(type)) {
            root.addView(section("Età"));
            if ("Coppia".equals(type)) {
                // An age of 0 or a missing age shows an empty field rather than "0".
                ageLei[0] = input("Età lei", details.optInt("age_female", 0) > 0 ? String.valueOf(details.optInt("age_female")) : "");
                ageLei[0].setInputType(InputType.TYPE_CLASS_NUMBER);
                root.addView(ageLei[0]);
                ageLui[0] = input("Età lui", details.optInt("age_male", 0) > 0 ? String.valueOf(details.optInt("age_male")) : "");
                ageLui[0].setInputType(InputType.TYPE_CLASS_NUMBER);
                root.addView(ageLui[0]);
                root.addView(txt("Orientamento lei", 13, MUTED));
                orientLei[0] = orientationSpinner(ORIENTATION_FEMALE, details.optString("orientation_female", ""));
                root.addView(orientLei[0]);
                root.addView(txt("Orientamento lui", 13, MUTED));
                orientLui[0] = orientationSpinner(ORIENTATION_MALE, details.optString("orientation_male", ""));
                root.addView(orientLui[0]);
            } else {
                ageSingle[0] = input("Età", details.optInt("age", 0) > 0 ? String.valueOf(details.optInt("age")) : "");
                ageSingle[0].setInputType(InputType.TYPE_CLASS_NUMBER);
                root.addView(ageSingle[0]);
                root.addView(txt("Orientamento", 13, MUTED));
                orientSingle[0] = orientationSpinner(orientationOptionsForType(type), details.optString("orientation", ""));
                root.addView(orientSingle[0]);
            }
        }

        root.addView(section("Chi volete incontrare"));
        // The checkboxes edit a copy of seeks, so the shared list changes only after the save
        // chain completes. Leaving the screen discards the toggles.
        LinkedHashSet<String> selected = new LinkedHashSet<>(seeks);
        LinearLayout checks = v();
        for (String item : SEEK_TYPES) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(item);
            checkBox.setTextColor(CREAM);
            checkBox.setChecked(selected.contains(item));
            checkBox.setOnCheckedChangeListener((button, isChecked) -> {
                if (isChecked) selected.add(item); else selected.remove(item);
            });
            checks.addView(checkBox);
        }
        root.addView(checks);

        final EditText finalAgeLei = ageLei[0];
        final EditText finalAgeLui = ageLui[0];
        final Spinner finalOrientLei = orientLei[0];
        final Spinner finalOrientLui = orientLui[0];
        final EditText finalAgeSingle = ageSingle[0];
        final Spinner finalOrientSingle = orientSingle[0];

        root.addView(btn("Salva impostazioni", true, v -> {
            if (!isBusinessType(type)) {
                if ("Coppia".equals(type)) {
                    // The same 18–99 rule as registration applies, so an existing profile cannot
                    // be saved with a missing or out-of-range age.
                    if (!adultAge(ageValue(finalAgeLei)) || !adultAge(ageValue(finalAgeLui))) {
                        Toast.makeText(this, "Le due età devono essere almeno 18 anni", Toast.LENGTH_LONG).show();
                        return;
                    }
                } else if (!adultAge(ageValue(finalAgeSingle))) {
                    Toast.makeText(this, "L'età deve essere almeno 18 anni", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            JSONObject body = new JSONObject();
            try {
                body.put("displayName", name.getText().toString().trim());
                body.put("profileType", type);
                body.put("country", countryField.getText().toString().trim());
                body.put("city", cityField.getText().toString().trim());
                body.put("seeks", new JSONArray(selected));
            } catch (Exception ignored) {}
            request("PATCH", "/me/profile", body, true, (code, res) -> {
                if (code < 200 || code >= 300) {
                    runOnUiThread(() -> Toast.makeText(this, "Salvataggio non riuscito", Toast.LENGTH_LONG).show());
                    return;
                }
                // The province goes in its own request after the profile PATCH succeeds, and its
                // result code is not checked.
                JSONObject provinceBody = new JSONObject();
                try { provinceBody.put("province", provinceField.getText().toString().trim()); } catch (Exception ignored) {}
                request("PATCH", "/me/province", provinceBody, true, (c2, r2) -> {
                    JSONObject detailsBody = new JSONObject();
                    try {
                        // Business types send an empty details object, because neither branch adds
                        // anything for them.
                        if ("Coppia".equals(type)) {
                            detailsBody.put("ageFemale", ageValue(finalAgeLei));
                            detailsBody.put("ageMale", ageValue(finalAgeLui));
                            detailsBody.put("orientationFemale", String.valueOf(finalOrientLei.getSelectedItem()));
                            detailsBody.put("orientationMale", String.valueOf(finalOrientLui.getSelectedItem()));
                        } else if (!isBusinessType(type)) {
                            detailsBody.put("age", ageValue(finalAgeSingle));
                            detailsBody.put("orientation", finalOrientSingle == null ? "" : String.valueOf(finalOrientSingle.getSelectedItem()));
                        }
                    } catch (Exception ignored) {}
                    request("PUT", "/me/profile-details", detailsBody, true, (c3, r3) -> runOnUiThread(() -> {
                        // Local state is copied from the fields only inside the last callback, so
                        // a failed profile PATCH leaves displayName, location and seeks unchanged.
                        displayName = name.getText().toString().trim();
                        country = countryField.getText().toString().trim();
                        province = provinceField.getText().toString().trim();
                        city = cityField.getText().toString().trim();
                        seeks.clear();
                        seeks.addAll(selected);
                        Toast.makeText(this, "Impostazioni salvate", Toast.LENGTH_SHORT).show();
                        me();
                    }));
                });
            });
        }));
    }

    @Override
    void renderHome() {
        // Keeps the parent's home content and appends a nearby section with an asynchronously
        // filled summary and a link to the hub.
        super.renderHome();
        root.addView(section("🗺 Vicino a te"));
        LinearLayout nearbyCard = v();
        root.addView(nearbyCard);
        loadNearbyHomeSummary(nearbyCard);
        root.addView(btn("Apri mappa / vicini", false, v -> travelHub()));
    }

    /**
     * Shows how many profiles the 50 km nearby query returns. A non-200 reply or a parse error
     * counts as 0 and shows the "nessun profilo" message. For example, an array of 3 shows "3
     * profili compatibili entro circa 50 km".
     */
    void loadNearbyHomeSummary(LinearLayout container) {
        TextView status = txt("Controllo profili vicini e viaggi…", 13, MUTED);
        container.addView(status);
        request("GET", "/nearby?radius=50", null, true, (code, body) -> {
            int count = 0;
            if (code == 200) {
                try { count = new JSONArray(body).length(); } catch (Exception ignored) {}
            }
            final int finalCount = count;
            runOnUiThread(() -> status.setText(finalCount == 0
                    ? "Nessun profilo vicino condiviso al momento"
                    : finalCount + " profili compatibili entro circa 50 km"));
        });
    }

    @Override
    void addProfileNearbyControl() {
        // Business types get no map presence control.
        if (isBusinessType(type)) return;
        root.addView(section("📍 Presenza sulla mappa"));
        root.addView(txt("Condividi solo la distanza approssimata per 12 ore.", 12, MUTED));
        LinearLayout actions = h();
        actions.setGravity(Gravity.CENTER);
        root.addView(actions);
        // The state starts false until /nearby/me answers, so a tap before then always takes the
        // enable path.
        final boolean[] nearbyActive = {false};
        String actionLabel = "Coppia".equals(type) ? "Siamo qui" : "Sono qui";
        // Couples see "Siamo qui" and others "Sono qui". Both actions use the From-profile
        // variants, so the flow returns to me().
        TextView positionButton = btn(actionLabel, false, v -> {
            if (nearbyActive[0]) disableNearbyFromProfile();
            else enableNearbyLocationFromProfile();
        });
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2);
        blp.gravity = Gravity.CENTER;
        positionButton.setLayoutParams(blp);
        actions.addView(positionButton);
        TextView status = txt("Controllo…", 12, MUTED);
        status.setGravity(Gravity.CENTER);
        root.addView(status);

        request("GET", "/nearby/me", null, true, (code, body) -> {
            boolean active = false;
            if (code == 200) {
                try { active = new JSONObject(body).optBoolean("active", false); } catch (Exception ignored) {}
            }
            final boolean finalActive = active;
            runOnUiThread(() -> {
                nearbyActive[0] = finalActive;
                positionButton.setText(finalActive ? "✓ " + actionLabel : actionLabel);
                status.setText(finalActive
                        ? "Attivo · distanza approssimata · max 12 ore"
                        : "Spento · posizione precisa non visibile");
            });
        });
    }

    /**
     * Starts the nearby flow from the hub, so finishNearbyAction returns to travelHub().
     */
    void enableNearbyLocation() {
        nearbyReturnToProfile = false;
        requestNearbyLocation();
    }

    /**
     * Starts the same flow from the profile, so it ends on me().
     */
    void enableNearbyLocationFromProfile() {
        nearbyReturnToProfile = true;
        requestNearbyLocation();
    }

    /**
     * Coarse location is enough, because the coordinates are rounded before sending. Without that
     * permission, the system prompt is shown and the flow continues in onRequestPermissionsResult
     * instead of here.
     */
    void requestNearbyLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_NEARBY_LOCATION);
            return;
        }
        obtainAndPublishLocation();
    }

    /**
     * The flag is read and cleared first, so a later action started from the hub does not inherit
     * a stale return to the profile.
     */
    void finishNearbyAction() {
        boolean returnToProfile = nearbyReturnToProfile;
        nearbyReturnToProfile = false;
        if (returnToProfile) me();
        else travelHub();
    }

    void travelHub() {
        // Builds the nearby hub with enable and disable buttons and a list of nearby profiles.
        // Both buttons use the hub variants, so after they finish the hub is rebuilt and the list
        // reloads.
        screen(false);
        TextView back = txt("‹ Home", 16, GOLD);
        back.setOnClickListener(x -> home());
        root.addView(back);
        root.addView(heading("🗺 Vicino a te"));
        root.addView(txt("La posizione è facoltativa. Il telefono la arrotonda prima di inviarla e agli altri mostriamo solo una distanza approssimata, mai il punto preciso.", 13, MUTED));

        root.addView(btn("📡 Attiva / aggiorna la mia distanza", true, x -> enableNearbyLocation()));
        root.addView(btn("Nascondimi dai profili vicini", false, x -> disableNearby()));

        root.addView(section("Profili vicini"));
        LinearLayout nearpane = v();
        root.addView(nearpane);
        loadNearby(nearpane);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // The superclass handles its own request codes first. An empty results array, as when the
        // prompt is dismissed, counts as a denial and ends the flow.
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != REQ_NEARBY_LOCATION) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) obtainAndPublishLocation();
        else {
            Toast.makeText(this, "Posizione non attivata", Toast.LENGTH_SHORT).show();
            finishNearbyAction();
        }
    }

    /**
     * Picks the best enabled provider for coarse accuracy. If there is none, the flow ends with a
     * prompt to turn location on. A last known fix is published at once. Otherwise one update is
     * requested on the main looper, and publishNearby runs from its callback. Until that fix
     * arrives, the screen stays as it is.
     */
    void obtainAndPublishLocation() {
        try {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            String provider = manager.getBestProvider(criteria, true);
            if (provider == null) {
                Toast.makeText(this, "Attiva la posizione del telefono", Toast.LENGTH_LONG).show();
                finishNearbyAction();
                return;
            }
            Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                publishNearby(last);
                return;
            }
            Toast.makeText(this, "Cerco la posizione approssimata…", Toast.LENGTH_SHORT).show();
            LocationListener listener = new LocationListener() {
                @Override public void onLocationChanged(Location location) { publishNearby(location); }
            };
            manager.requestSingleUpdate(provider, listener, getMainLooper());
        } catch (SecurityException e) {
            Toast.makeText(this, "Permesso posizione necessario", Toast.LENGTH_LONG).show();
            finishNearbyAction();
        }
    }

    void publishNearby(Location location) {
        // Coordinates are rounded to two decimals before being sent
        double latitude = Math.round(location.getLatitude() * 100.0) / 100.0;
        double longitude = Math.round(location.getLongitude() * 100.0) / 100.0;
        JSONObject body = new JSONObject();
        try {
            body.put("lat", latitude);
            body.put("lon", longitude);
        } catch (Exception ignored) {}
        // Success or failure only changes the toast. finishNearbyAction runs in both cases, so the
        // user always leaves the waiting state once a reply arrives.
        request("POST", "/nearby", body, true, (code, res) -> runOnUiThread(() -> {
            Toast.makeText(this, code >= 200 && code < 300 ? "Distanza aggiornata · posizione precisa nascosta" : "Non riesco ad aggiornare la distanza", Toast.LENGTH_LONG).show();
            finishNearbyAction();
        }));
    }

    /**
     * Hides the user from nearby results and returns to the hub. The reply code is not inspected,
     * so the same confirmation shows in every case.
     */
    void disableNearby() {
        nearbyReturnToProfile = false;
        request("DELETE", "/nearby", null, true, (code, res) -> runOnUiThread(() -> {
            Toast.makeText(this, "Non compari più tra i profili vicini", Toast.LENGTH_SHORT).show();
            finishNearbyAction();
        }));
    }

    /**
     * Same request as disableNearby, but it returns to the profile screen.
     */
    void disableNearbyFromProfile() {
        nearbyReturnToProfile = true;
        request("DELETE", "/nearby", null, true, (code, res) -> runOnUiThread(() -> {
            Toast.makeText(this, "Non compari più tra i profili vicini", Toast.LENGTH_SHORT).show();
            finishNearbyAction();
        }));
    }

    /**
     * Fills the pane with up to 15 nearby profiles, each opening the remote profile on tap. For
     * example, 40 results show 15 rows. A non-200 reply shows "Vicini non disponibili". A body
     * that is not a JSON array throws before the UI update, leaving the searching placeholder in
     * place.
     */
    void loadNearby(LinearLayout pane) {
        pane.removeAllViews();
        pane.addView(txt("Cerco profili compatibili…", 13, MUTED));
        request("GET", "/nearby?radius=50", null, true, (code, body) -> {
            if (code != 200) {
                runOnUiThread(() -> { pane.removeAllViews(); pane.addView(txt("Vicini non disponibili", 13, MUTED)); });
                return;
            }
            try {
                JSONArray array = new JSONArray(body);
                runOnUiThread(() -> {
                    pane.removeAllViews();
                    if (array.length() == 0) {
                        pane.addView(txt("Nessun profilo compatibile ha condiviso la distanza nelle ultime ore.", 13, MUTED));
                        return;
                    }
                    for (int i = 0; i < Math.min(15, array.length()); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item == null) continue;
                        String id = item.optString("user_id");
                        String label = item.optString("display_name", "Profilo");
                        // A missing distance shows as "circa 0 km".
                        int km = item.optInt("distance_km", 0);
                        pane.addView(row("📍", label, item.optString("profile_type", "") + " · circa " + km + " km", v -> openRemoteProfile(id)));
                    }
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Shows the user's active travel plan with edit and deactivate buttons, or only a create
     * button. A non-200 reply, a parse error or a missing travel_plan key all count as having no
     * plan.
     */
    void loadMyTravel(LinearLayout pane) {
        pane.removeAllViews();
        pane.addView(txt("Controllo…", 13, MUTED));
        request("GET", "/travel-plan/me", null, true, (code, body) -> {
            JSONObject plan = null;
            if (code == 200) {
                try { plan = new JSONObject(body).optJSONObject("travel_plan"); } catch (Exception ignored) {}
            }
            JSONObject finalPlan = plan;
            runOnUiThread(() -> {
                pane.removeAllViews();
                if (finalPlan == null) {
                    pane.addView(btn("✈️ Segnala un viaggio", true, v -> travelEditor(null)));
                } else {
                    pane.addView(info("Viaggio attivo", travelSummary(finalPlan)));
                    pane.addView(btn("Modifica viaggio", false, v -> travelEditor(finalPlan)));
                    pane.addView(btn("Disattiva viaggio", false, v -> deleteTravel()));
                }
            });
        });
    }

    /**
     * Joins the location built by fullLocation with the arrival and departure strings as "place ·
     * arrival → departure". Missing keys become empty strings.
     */
    String travelSummary(JSONObject plan) {
        return fullLocation(plan.optString("country", ""), plan.optString("province", ""), plan.optString("city", "")) +
                " · " + plan.optString("arrival_date", "") + " → " + plan.optString("departure_date", "");
    }

    /**
     * Edits or creates a travel plan. A new plan is prefilled from the home location, and an empty
     * homeCountry falls back to country. Dates default to tomorrow and seven days out as ISO text.
     * Both create and update use the same POST /travel-plan.
     */
    void travelEditor(JSONObject plan) {
        screen(false);
        TextView back = txt("‹ Vicino a te & Viaggi", 16, GOLD);
        back.setOnClickListener(x -> travelHub());
        root.addView(back);
        root.addView(heading("✈️ Viaggio / In arrivo"));
        root.addView(txt("Indica dove sarai e in quali date. Non viene mostrato alcun GPS del viaggio.", 13, MUTED));

        // LocalDate.now() uses the device's default time zone, so "tomorrow" follows the phone's
        // local date.
        String tomorrow = LocalDate.now().plusDays(1).toString();
        String week = LocalDate.now().plusDays(7).toString();
        AutoCompleteTextView countryInput = locationInputSuggest("Paese", plan == null ? (homeCountry.isEmpty() ? country : homeCountry) : plan.optString("country", ""), 0);
        AutoCompleteTextView provinceInput = locationInputSuggest("Provincia / regione", plan == null ? homeProvince : plan.optString("province", ""), 1);
        AutoCompleteTextView cityInput = locationInputSuggest("Città / zona", plan == null ? homeCity : plan.optString("city", ""), 2);
        EditText arrivalInput = input("Arrivo YYYY-MM-DD", plan == null ? tomorrow : plan.optString("arrival_date", tomorrow));
        EditText departureInput = input("Partenza YYYY-MM-DD", plan == null ? week : plan.optString("departure_date", week));
        root.addView(countryInput); root.addView(provinceInput); root.addView(cityInput); root.addView(arrivalInput); root.addView(departureInput);

        root.addView(btn(plan == null ? "Pubblica viaggio" : "Aggiorna viaggio", true, v -> {
            try {
                // Both dates must parse as ISO-8601 (yyyy-MM-dd), otherwise the format toast is
                // shown. A departure on the arrival day passes, and only an earlier departure is
                // rejected.
                LocalDate arrival = LocalDate.parse(arrivalInput.getText().toString().trim());
                LocalDate departure = LocalDate.parse(departureInput.getText().toString().trim());
                if (departure.isBefore(arrival)) {
                    Toast.makeText(this, "La partenza non può precedere l'arrivo", Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(this, "Usa le date nel formato YYYY-MM-DD", Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("country", countryInput.getText().toString().trim());
                body.put("province", provinceInput.getText().toString().trim());
                body.put("city", cityInput.getText().toString().trim());
                body.put("arrivalDate", arrivalInput.getText().toString().trim());
                body.put("departureDate", departureInput.getText().toString().trim());
            } catch (Exception ignored) {}
            // Only a 2xx reply returns to the hub. On failure the editor stays open with the typed
            // values.
            request("POST", "/travel-plan", body, true, (code, res) -> runOnUiThread(() -> {
                Toast.makeText(this, code >= 200 && code < 300 ? "Viaggio pubblicato" : "Viaggio non pubblicato", Toast.LENGTH_LONG).show();
                if (code >= 200 && code < 300) travelHub();
            }));
        }));
    }

    /**
     * Removes the plan and returns to the hub. The reply code is not checked, so the toast always
     * reports it as deactivated.
     */
    void deleteTravel() {
        request("DELETE", "/travel-plan", null, true, (code, res) -> runOnUiThread(() -> {
            Toast.makeText(this, "Viaggio disattivato", Toast.LENGTH_SHORT).show();
            travelHub();
        }));
    }

    /**
     * Lists up to 20 travel plans for the user's home country, province and city, each passed
     * through enc before being placed in the query string. Error and empty cases mirror
     * loadNearby: a non-200 reply shows a message, and an unparseable body leaves the placeholder.
     */
    void loadTravelArrivals(LinearLayout pane) {
        pane.removeAllViews();
        pane.addView(txt("Cerco chi arriverà…", 13, MUTED));
        request("GET", "/travel-plans?country=" + enc(homeCountry) + "&province=" + enc(homeProvince) + "&city=" + enc(homeCity), null, true, (code, body) -> {
            if (code != 200) {
                runOnUiThread(() -> { pane.removeAllViews(); pane.addView(txt("Arrivi non disponibili", 13, MUTED)); });
                return;
            }
            try {
                JSONArray array = new JSONArray(body);
                runOnUiThread(() -> {
                    pane.removeAllViews();
                    if (array.length() == 0) {
                        pane.addView(txt("Nessun profilo compatibile ha segnalato un viaggio in questa zona.", 13, MUTED));
                        return;
                    }
                    // For example, 35 plans show 20 rows. Each row's subtitle is the type followed
                    // by the arrival and departure text.
                    for (int i = 0; i < Math.min(20, array.length()); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item == null) continue;
                        String id = item.optString("user_id");
                        pane.addView(row("✈️", item.optString("display_name", "Profilo"), item.optString("profile_type", "") + " · " + item.optString("arrival_date", "") + " → " + item.optString("departure_date", ""), v -> openRemoteProfile(id)));
                    }
                });
            } catch (Exception ignored) {}
        });
    }

}
