/*
 * Adds a country field and an international search to the profile screens, so the own profile, the
 * edit form, the discover list and other users' pages all show location as country plus city.
 * Profile data comes from GET /me and is copied into shared fields such as displayName, city,
 * country, seeks and the text fields, then rendered inside runOnUiThread. Saving sends a PATCH,
 * and only a 2xx reply copies the form back into those fields. The search filters live in
 * filterType, filterCountry and filterCity: searchFilters sets them and browse reads them to build
 * the query string, so they persist across visits to the discover screen.
 */
package com.obvozo.app;

import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class V17InternationalSearchActivity extends V16FacebookProfileActivity {
  /**
   * Country of the current user as last read from /me or saved from the edit form; empty until one
   * of those happens.
   */
  String country = "";
  /**
   * Search filters kept between screens, where an empty string means no filter; filterType holds a
   * spinner label and is never the 'Tutti i generi' entry.
   */
  String filterType = "";
  String filterCountry = "";
  String filterCity = "";

  /**
   * Joins the trimmed, non-blank values with ' · ' in country-then-city order: (" Italia ",
   * "Roma") gives "Italia · Roma", ("", "Roma") gives "Roma", and two blanks or nulls give the
   * fallback text.
   */
  String locationLabel(String country, String city) {
    java.util.ArrayList<String> parts = new java.util.ArrayList<>();
    if (country != null && !country.trim().isEmpty()) parts.add(country.trim());
    if (city != null && !city.trim().isEmpty()) parts.add(city.trim());
    return parts.isEmpty() ? "zona non impostata" : String.join(" · ", parts);
  }

  /**
   * URL-encodes a query value with UTF-8 form encoding, so "Costa Rica" becomes "Costa+Rica"; null
   * and any encoding failure both give an empty string.
   */
  String enc(String s) {
    try {
      return java.net.URLEncoder.encode(s == null ? "" : s, java.nio.charset.StandardCharsets.UTF_8.toString());
    } catch (Exception e) {
      return "";
    }
  }

  @Override
  void me() {
    screen(true);
    TextView loading = txt("Caricamento profilo…", 14, MUTED);
    root.addView(loading);
    // Fields are copied and the screen is drawn only on a 200 reply that holds a profile object;
    // in any other case, or if the body does not parse, just the loading text remains.
    request("GET", "/me", null, true, (c, b) -> {
      if (c == 200) {
        try {
          JSONObject p = new JSONObject(b).optJSONObject("profile");
          if (p != null) {
            displayName = p.optString("display_name", displayName);
            city = p.optString("city", city);
            country = p.optString("country", country);
            type = p.optString("profile_type", type);
            interestsText = p.optString("interests_text", "");
            lookingForText = p.optString("looking_for_text", "");
            // seeks is cleared before refilling so the list mirrors the server's array instead of
            // growing across reloads.
            seeks.clear();
            org.json.JSONArray a = p.optJSONArray("seeks");
            if (a != null) for (int i = 0; i < a.length(); i++) seeks.add(a.optString(i));
            String bio = p.optString("bio", "");
            // The bio is passed along rather than stored, so this screen leaves bioText untouched;
            // all view work is posted through runOnUiThread.
            runOnUiThread(() -> renderMyProfileWithCountry(loading, bio));
          }
        } catch (Exception ignored) {}
      }
    });
  }

  void renderMyProfileWithCountry(TextView loading, String bio) {
    // The loading label is blanked rather than removed, so it keeps its slot at the top of root.
    loading.setText("");
    addSocialHeader(currentUserId, displayName, type, locationLabel(country, city), true);
    // Cover and avatar pass different codes (REQ_COVER, REQ_AVATAR) to pickProfileMedia.
    root.addView(btn("🖼 Cambia copertina", false, v -> pickProfileMedia("cover", REQ_COVER)));
    root.addView(btn("👤 Cambia foto profilo", false, v -> pickProfileMedia("avatar", REQ_AVATAR)));
    root.addView(btn("📷 Aggiungi foto", true, v -> pickPublicPhotos()));
    root.addView(btn("✎ Modifica informazioni e preferenze", false, v -> editOnlineProfile()));
    // Each text section appears only when non-empty; the placeholder below appears only when all
    // three texts are empty, even if seeks has entries.
    if (!bio.isEmpty()) root.addView(info("Chi siamo", bio));
    if (!interestsText.isEmpty()) root.addView(info("Cosa ci piace", interestsText));
    if (!lookingForText.isEmpty()) root.addView(info("Cosa cerchiamo", lookingForText));
    if (!seeks.isEmpty()) root.addView(info("Profili che cerchiamo", String.join(" · ", seeks)));
    if (bio.isEmpty() && interestsText.isEmpty() && lookingForText.isEmpty()) {
      root.addView(txt("Il profilo è ancora vuoto. Personalizzalo quando vuoi.", 14, MUTED));
    }
    root.addView(section("Esplora"));
    root.addView(btn("🔎 Scopri profili compatibili", true, v -> browse()));
    root.addView(btn("💬 Chat", false, v -> chats()));
    root.addView(btn("🔥 Preferenze per stasera", false, v -> tonightSetup()));
    root.addView(btn("🔒 " + tr("Gallery privata"), false, v -> manageHiddenGallery()));
    // Only the exact type 'Professionista' gets the professional tools; business types get the
    // partner screen and every other type gets the referral screen instead.
    if ("Professionista".equals(type))
      root.addView(btn("💼 " + translateKey("pro_tools"), false, v -> professionalTools()));
    if (isBusinessType(type))
      root.addView(btn("🤝 " + translateKey("partner"), false, v -> partnerScreen()));
    else
      root.addView(btn("🎟 " + translateKey("referral"), false, v -> referralScreen()));
    root.addView(btn("👫 " + tr("Collega il partner"), false, v -> coupleLinkScreen()));
    root.addView(btn("🔔 " + tr("Notifiche"), false, v -> notificationsScreen()));
    root.addView(btn("★ " + tr("Premium"), false, v -> premiumScreen()));
    root.addView(btn("🌐 " + tr("Lingua"), false, v -> languageScreen()));
    root.addView(btn("🛡 " + tr("Blocchi"), false, v -> blocksScreen()));
    root.addView(btn(tr("Esci"), false, v -> logoutOnline()));
  }

  @Override
  void editOnlineProfile() {
    // Reloads /me so the form starts from server values; the status code is not checked, and a
    // body that fails to parse still opens the form with whatever the fields already hold. Unlike
    // me(), this stores the bio in bioText, which profileSetup uses as the bio field's starting
    // text.
    request("GET", "/me", null, true, (c, b) -> {
      try {
        JSONObject p = new JSONObject(b).optJSONObject("profile");
        if (p != null) {
          displayName = p.optString("display_name", displayName);
          city = p.optString("city", city);
          country = p.optString("country", country);
          interestsText = p.optString("interests_text", "");
          lookingForText = p.optString("looking_for_text", "");
          bioText = p.optString("bio", "");
          seeks.clear();
          org.json.JSONArray a = p.optJSONArray("seeks");
          if (a != null) for (int i = 0; i < a.length(); i++) seeks.add(a.optString(i));
        }
        runOnUiThread(() -> profileSetup(false));
      } catch (Exception e) {
        runOnUiThread(() -> profileSetup(false));
      }
    });
  }

  @Override
  void profileSetup(boolean onboarding) {
    // Onboarding is sent straight to the profile view; only the non-onboarding path builds the
    // edit form.
    if (onboarding) {
      me();
      return;
    }
    screen(false);
    TextView back = txt("‹ Profilo", 16, GOLD);
    back.setOnClickListener(v -> me());
    root.addView(back);
    root.addView(heading("Modifica profilo"));
    root.addView(
        txt(
            "Completa solo quello che vuoi. Paese e città servono anche per farti trovare nelle ricerche internazionali.",
            14,
            MUTED));
    EditText name = input("Nome del profilo", displayName);
    EditText countryField = input("Paese (es. Italia, Germania, Spagna)", country);
    EditText cityField = input("Città / zona", city);
    EditText bio = input("Chi siete / chi sei", bioText);
    bio.setSingleLine(false);
    bio.setMinLines(3);
    // The three multi-line fields each get at least three lines and a fixed height of 100 dp.
    bio.getLayoutParams().height = dp(100);
    EditText interests = input("Cosa vi piace / cosa fate", interestsText);
    interests.setSingleLine(false);
    interests.setMinLines(3);
    interests.getLayoutParams().height = dp(100);
    EditText looking = input("Cosa cercate", lookingForText);
    looking.setSingleLine(false);
    looking.setMinLines(3);
    looking.getLayoutParams().height = dp(100);
    root.addView(name);
    root.addView(countryField);
    root.addView(cityField);
    root.addView(bio);
    root.addView(interests);
    root.addView(looking);
    root.addView(section("Chi volete incontrare"));
    root.addView(
        txt(
            "Queste preferenze restano reciproche: vedete solo chi cerca anche il vostro tipo di profilo.",
            13,
            MUTED));
    // Working copy of the selection, so checkbox changes reach seeks only after a successful save.
    // The LinkedHashSet drops duplicates and keeps insertion order, so a box unchecked and checked
    // again moves to the end of the array that is sent.
    java.util.LinkedHashSet<String> selectedSeeks = new java.util.LinkedHashSet<>(seeks);
    LinearLayout seekBox = v();
    // One checkbox per SEEK_TYPES entry; a value in seeks that is not in SEEK_TYPES gets no box
    // but stays in selectedSeeks and is sent on save.
    for (String value : SEEK_TYPES) {
      CheckBox box = new CheckBox(this);
      box.setText(value);
      box.setTextColor(CREAM);
      box.setChecked(selectedSeeks.contains(value));
      box.setOnCheckedChangeListener(
          (buttonView, isChecked) -> {
            if (isChecked) selectedSeeks.add(value);
            else selectedSeeks.remove(value);
          });
      seekBox.addView(box);
    }
    root.addView(seekBox);
    root.addView(btn("📷 Aggiungi foto pubbliche", false, v -> pickPublicPhotos()));
    root.addView(
        btn(
            "Salva modifiche",
            true,
            v -> {
              // Keys here are camelCase while /me returns snake_case. A failing put is ignored, so
              // the request still goes out with the keys added before it.
              JSONObject b = new JSONObject();
              try {
                b.put("displayName", name.getText().toString().trim());
                // The profile type is not editable on this form and is sent back unchanged from
                // type.
                b.put("profileType", type);
                b.put("country", countryField.getText().toString().trim());
                b.put("city", cityField.getText().toString().trim());
                b.put("bio", bio.getText().toString().trim());
                b.put("interestsText", interests.getText().toString().trim());
                b.put("lookingForText", looking.getText().toString().trim());
                b.put("seeks", new org.json.JSONArray(selectedSeeks));
              } catch (Exception ignored) {}
              request(
                  "PATCH",
                  "/me/profile",
                  b,
                  true,
                  (c, body) ->
                      runOnUiThread(
                          () -> {
                            // Only a 2xx reply updates the in-memory profile. The values are read
                            // again from the inputs, persisted with saveState, and then the
                            // profile view is rebuilt by me().
                            if (c >= 200 && c < 300) {
                              displayName = name.getText().toString().trim();
                              country = countryField.getText().toString().trim();
                              city = cityField.getText().toString().trim();
                              bioText = bio.getText().toString().trim();
                              interestsText = interests.getText().toString().trim();
                              lookingForText = looking.getText().toString().trim();
                              seeks.clear();
                              seeks.addAll(selectedSeeks);
                              saveState();
                              Toast.makeText(this, "Profilo salvato", Toast.LENGTH_SHORT).show();
                              me();
                            } else Toast.makeText(this, "Salvataggio non riuscito", Toast.LENGTH_LONG).show();
                          }));
            }));
  }

  @Override
  void browse() {
    screen(true);
    root.addView(heading("Scopri"));
    root.addView(txt("Trova persone compatibili dove vuoi andare, anche in un altro Paese.", 14, MUTED));
    root.addView(btn("🔎 Filtri · Genere · Paese · Città", true, v -> searchFilters()));
    String summary = filterSummary();
    if (!summary.isEmpty()) root.addView(info("Filtri attivi", summary));
    TextView status = txt("Caricamento…", 14, MUTED);
    root.addView(status);
    // The bare endpoint is used when no filter is set; with at least one filter, all three
    // parameters are sent, empty ones as empty strings. For example, "Coppia", "Germania" and ""
    // give /discover/compatible?profileType=Coppia&country=Germania&city=.
    String path = (filterType.isEmpty() && filterCountry.isEmpty() && filterCity.isEmpty())
        ? "/discover/compatible"
        : "/discover/compatible?profileType=" + enc(filterType)
            + "&country=" + enc(filterCountry)
            + "&city=" + enc(filterCity);
    request("GET", path, null, true, (c, b) -> {
      // Any status other than 200 shows the error text; a 200 body that is not a JSON array leaves
      // the status at 'Caricamento…'.
      if (c != 200) {
        runOnUiThread(() -> status.setText("Impossibile caricare i profili compatibili"));
        return;
      }
      try {
        org.json.JSONArray a = new org.json.JSONArray(b);
        runOnUiThread(() -> {
          // The count covers every array slot, including entries skipped below because they are
          // not objects.
          status.setText(a.length() == 0 ? "Nessun profilo trovato con questi filtri" : a.length() + " profili trovati");
          for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.optJSONObject(i);
            if (p == null) continue;
            String id = p.optString("user_id");
            String name = p.optString("display_name", "Profilo");
            // The default 'Profilo' applies only when display_name is missing; a present but empty
            // name gives the initial '?'.
            String initial = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
            String place = locationLabel(p.optString("country", ""), p.optString("city", ""));
            root.addView(row(initial, name, p.optString("profile_type", "") + " · " + place,
                v -> openRemoteProfile(id)));
          }
        });
      } catch (Exception ignored) {}
    });
  }

  /**
   * Uses the same order as the filter fields and returns an empty string when no filter is set,
   * which browse uses to hide the summary.
   */
  String filterSummary() {
    java.util.ArrayList<String> parts = new java.util.ArrayList<>();
    if (!filterType.isEmpty()) parts.add(filterType);
    if (!filterCountry.isEmpty()) parts.add(filterCountry);
    if (!filterCity.isEmpty()) parts.add(filterCity);
    return String.join(" · ", parts);
  }

  void searchFilters() {
    screen(false);
    TextView back = txt("‹ Scopri", 16, GOLD);
    back.setOnClickListener(v -> browse());
    root.addView(back);
    root.addView(heading("Filtri ricerca"));
    root.addView(txt("Puoi cercare in qualsiasi Paese e città senza cambiare la tua residenza nel profilo.", 14, MUTED));
    // Index 0 is the 'all' choice and maps to an empty filterType; every other label is sent to
    // the server verbatim as profileType.
    String[] types = {"Tutti i generi", "Coppia", "Singola", "Singolo", "Gay", "Lesbica", "Trans", "Trav / Crossdresser", "Professionista", "Locale / Club", "Hotel / Resort"};
    Spinner genderSpinner = new Spinner(this);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    genderSpinner.setAdapter(adapter);
    int selected = 0;
    // The search starts at 1 so the 'all' label never matches; an empty or unknown filterType
    // leaves the selection at 0.
    for (int i = 1; i < types.length; i++) if (types[i].equals(filterType)) selected = i;
    genderSpinner.setSelection(selected);
    root.addView(genderSpinner);
    EditText countryField = input("Paese (es. Germania)", filterCountry);
    EditText cityField = input("Città (es. Berlino)", filterCity);
    root.addView(countryField);
    root.addView(cityField);
    root.addView(btn("Applica filtri", true, v -> {
      // Filters change only when a button is pressed, so leaving through the back label keeps the
      // previous filters.
      filterType = genderSpinner.getSelectedItemPosition() == 0 ? "" : String.valueOf(genderSpinner.getSelectedItem());
      filterCountry = countryField.getText().toString().trim();
      filterCity = cityField.getText().toString().trim();
      browse();
    }));
    root.addView(btn("Azzera filtri", false, v -> {
      filterType = "";
      filterCountry = "";
      filterCity = "";
      browse();
    }));
  }

  @Override
  void onlineProfile(String userId, JSONObject p, JSONObject t) {
    screen(false);
    TextView back = txt("‹ " + tr("Scopri"), 16, GOLD);
    back.setOnClickListener(v -> browse());
    root.addView(back);
    // name falls back to 'Profilo' only when the key is missing, and it is reused by every action
    // button's callback.
    String name = p.optString("display_name", "Profilo");
    addSocialHeader(userId, name, p.optString("profile_type", ""), locationLabel(p.optString("country", ""), p.optString("city", "")), false);
    String bio = p.optString("bio", "");
    if (!bio.isEmpty()) root.addView(info("Chi siamo", bio));
    String like = p.optString("interests_text", "");
    if (!like.isEmpty()) root.addView(info("Cosa ci piace", like));
    String looking = p.optString("looking_for_text", "");
    if (!looking.isEmpty()) root.addView(info("Cosa cerchiamo", looking));
    org.json.JSONArray a = p.optJSONArray("seeks");
    // The seeks section shows only for a present, non-empty array.
    if (a != null && a.length() > 0) {
      java.util.ArrayList<String> xs = new java.util.ArrayList<>();
      for (int i = 0; i < a.length(); i++) xs.add(a.optString(i));
      root.addView(info("Profili cercati", String.join(" · ", xs)));
    }
    addPublicPhotos(userId);
    if (t != null) root.addView(info("🔥 " + tr("Qui stasera"), t.optString("place", "Zona")));
    root.addView(btn("💬 " + tr("Messaggio"), true, v -> startDirect(userId, name)));
    root.addView(btn("♥ " + tr("Mostra interesse"), false, v -> sendLike(userId, name)));
    root.addView(btn("🤝 " + tr("Abbiamo fatto un incontro"), false, v -> createEncounter(userId, name)));
    root.addView(btn("🔒 " + tr("Richiedi gallery privata"), false, v -> requestGallery(userId)));
    root.addView(btn("🔑 " + tr("Inserisci codice gallery"), false, v -> galleryCodeScreen(userId, name)));
    root.addView(btn(tr("Apri gallery autorizzata"), false, v -> viewRemoteGallery(userId, name)));
    // The reviews button depends on the server's professional flag, not on profile_type.
    if (p.optBoolean("professional", false))
      root.addView(btn("★ " + tr("Recensioni Professionista"), false, v -> professionalReviews(userId, name)));
    root.addView(btn(tr("Segnala profilo"), false, v -> reportScreen(userId, name)));
    root.addView(btn(tr("Blocca profilo"), false, v -> blockUser(userId, name)));
  }
}
