/*
 * Extends the venue-chat activity with a five-tab bottom bar, extra Home sections (nearby
 * compatible profiles, local venues and events, a help shortcut), a travel hub, a location-sharing
 * toggle on the own profile, an approximate-location map on remote profiles, and a support form.
 * Each screen calls screen(false) and then appends views to root, so code that adds views after a
 * screen is built, like the chat button in venueDetails, lands on that screen. Each loader shows a
 * placeholder, sends one request, then on the UI thread swaps in rows, an empty-state line or an
 * error line. The homeCity, homeProvince and homeCountry fields feed both the profile query and
 * the client-side area filter.
 */
package com.obvozo.app;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class V22HomeHelpActivity extends V21VenueChatActivity {

    @Override
    LinearLayout nav() {
        // Builds five equal tabs; each gets width 0 and weight 1, so they split the bar's width
        // evenly.
        LinearLayout n = h();
        n.setBackgroundColor(Color.rgb(14, 12, 12));
        n.setGravity(Gravity.CENTER);
        String[] labels = {"Home", "Scopri", "Stasera", "Viaggi", "Profilo"};
        String[] icons = {"⌂", "⌕", "🔥", "✈", "♙"};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout item = v();
            item.setGravity(Gravity.CENTER);
            TextView ico = txt(icons[i], 21, GOLD);
            ico.setGravity(Gravity.CENTER);
            TextView lab = txt(labels[i], 11, CREAM);
            lab.setGravity(Gravity.CENTER);
            item.addView(ico);
            item.addView(lab);
            // The loop variable changes, so the lambda needs this effectively final copy; indexes
            // 0 to 3 map to fixed screens and anything else falls through to me().
            int idx = i;
            item.setOnClickListener(v -> {
                if (idx == 0) home();
                else if (idx == 1) browse();
                else if (idx == 2) tonightSetup();
                else if (idx == 3) travelHub();
                else me();
            });
            n.addView(item, new LinearLayout.LayoutParams(0, dp(62), 1));
        }
        return n;
    }

    @Override
    void renderHome() {
        super.renderHome();
        // Inserisce nuove aree: nuovi profili compatibili nella posizione Home e shortcut Help.
        int anchor = Math.min(3, root.getChildCount());
        root.addView(section("Nuove coppie nella zona"), anchor);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = h();
        hs.addView(strip);
        // This index is always valid, because the section just added makes the child count at
        // least anchor + 1.
        root.addView(hs, anchor + 1);
        loadHomeProfiles(strip);
        root.addView(btn("Help e assistenza", false, v -> supportScreen()), Math.min(anchor + 2, root.getChildCount()));
        // These sections carry no index, so they are appended after everything the base Home and
        // the inserts above placed.
        root.addView(section("📍 Locali nella zona Home"));
        LinearLayout venues = v();
        root.addView(venues);
        loadHomeVenues(venues);
        root.addView(section("🎟 Eventi nella zona Home"));
        LinearLayout events = v();
        root.addView(events);
        loadHomeEvents(events);
    }

    @Override
    void travelHub() {
        screen(false);
        TextView back = txt("‹ Home", 16, GOLD);
        back.setOnClickListener(v -> home());
        root.addView(back);
        root.addView(heading("\u2708\ufe0f Viaggi e profili vicini"));
        root.addView(txt("La condivisione è facoltativa: la posizione viene arrotondata e agli altri appare solo una distanza approssimata.",
                13, MUTED));
        root.addView(btn("Attiva / aggiorna la mia distanza approssimata", true, v -> enableNearbyLocation()));
        root.addView(btn("Nascondimi dai profili vicini", false, v -> disableNearby()));
        root.addView(section("Profili compatibili vicini"));
        LinearLayout nearby = v();
        root.addView(nearby);
        loadNearby(nearby);
        root.addView(section("Il mio viaggio"));
        LinearLayout myTravel = v();
        root.addView(myTravel);
        loadMyTravel(myTravel);
        root.addView(section("In arrivo nella zona Home"));
        LinearLayout arrivals = v();
        root.addView(arrivals);
        loadTravelArrivals(arrivals);
    }

    @Override
    void addProfileNearbyControl() {
        LinearLayout line = v();
        root.addView(line);
        line.addView(txt("Condivisione della posizione approssimata", 14, MUTED));
        // The listener is replaced below, so this empty lambda only satisfies btn() until the real
        // handler is set.
        Button toggle = btn("Controllo condivisione…", false, v -> {});
        line.addView(toggle);
        // A one-element array lets the response callback and the click listener share a flag that
        // the lambdas can change; until the answer arrives it stays false, so an early tap turns
        // sharing on.
        final boolean[] active = {false};
        toggle.setOnClickListener(v -> {
            if (active[0]) disableNearbyFromProfile();
            else enableNearbyLocationFromProfile();
        });
        request("GET", "/nearby/me", null, true, (s, b) -> {
            boolean visible = false;
            try {
                // Only a 200 whose JSON has active true counts as visible; any other status leaves
                // the toggle offering to turn sharing on.
                if (s == 200 && new JSONObject(b).optBoolean("active", false)) visible = true;
                boolean finalVisible = visible;
                runOnUiThread(() -> {
                    active[0] = finalVisible;
                    toggle.setText(finalVisible ? "Disattiva Maps sul profilo" : "Attiva Maps sul profilo");
                });
            } catch (Exception ignored) {
                // A body that is not JSON lands here, and active[0] stays false.
                runOnUiThread(() -> toggle.setText("Impostazioni Maps non disponibili"));
            }
        });
    }

    void loadHomeProfiles(LinearLayout strip) {
        strip.removeAllViews();
        strip.addView(txt("Carico i nuovi profili…", 13, MUTED));
        // Asks for at most 20 profiles, filtered on the server by the same home country, province
        // and city used by isInHomeArea.
        request("GET", "/discover/compatible?country=" + enc(homeCountry) + "&province=" + enc(homeProvince)
                + "&city=" + enc(homeCity) + "&limit=20", null, true, (s, b) -> {
            if (s != 200) {
                runOnUiThread(() -> {
                    strip.removeAllViews();
                    strip.addView(txt("Profili non disponibili al momento.", 13, MUTED));
                });
                return;
            }
            try {
                JSONArray rows = new JSONArray(b);
                runOnUiThread(() -> {
                    strip.removeAllViews();
                    // This return leaves only the UI runnable, after the empty-state line has
                    // replaced the placeholder.
                    if (rows.length() == 0) {
                        strip.addView(txt("Non ci sono ancora nuovi profili compatibili in questa zona.", 13, MUTED));
                        return;
                    }
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject item = rows.optJSONObject(i);
                        // Entries that are not objects are skipped instead of failing the whole
                        // strip.
                        if (item == null) continue;
                        // optString gives an empty string when user_id is missing, so such a card
                        // still opens openRemoteProfile with "".
                        String remoteId = item.optString("user_id");
                        TextView card = txt(item.optString("display_name", "Profilo")
                                + "\n" + item.optString("profile_type", ""), 15, CREAM);
                        card.setGravity(Gravity.CENTER);
                        card.setPadding(dp(14), dp(14), dp(14), dp(14));
                        card.setBackground(shape(PANEL, GOLD, 18));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(168), dp(82));
                        lp.setMargins(dp(4), dp(4), dp(8), dp(4));
                        card.setLayoutParams(lp);
                        card.setOnClickListener(v -> openRemoteProfile(remoteId));
                        strip.addView(card);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    strip.removeAllViews();
                    strip.addView(txt("Errore nel caricamento dei profili.", 13, MUTED));
                });
            }
        });
    }

    /**
     * Matches a free-text area against the home location, ignoring case and outer spaces. With
     * city "Milano" and province "MI", "Navigli, Milano" matches on the city. A blank area matches
     * only when no city and no province are set. With no city or province, it falls back to the
     * country, and matches anything when that is empty too.
     */
    boolean isInHomeArea(String areaValue) {
        String candidate = (areaValue == null ? "" : areaValue).trim().toLowerCase();
        if (candidate.isEmpty()) return homeCity.isEmpty() && homeProvince.isEmpty();
        String city = homeCity.trim().toLowerCase();
        String province = homeProvince.trim().toLowerCase();
        String country = homeCountry.trim().toLowerCase();
        // When a city is set, a province hit is also accepted, so an area naming only the province
        // still passes.
        if (!city.isEmpty()) return candidate.contains(city) || (!province.isEmpty() && candidate.contains(province));
        if (!province.isEmpty()) return candidate.contains(province);
        return country.isEmpty() || candidate.contains(country);
    }

    void loadHomeVenues(LinearLayout list) {
        list.removeAllViews();
        list.addView(txt("Carico i locali…", 13, MUTED));
        // The whole venue list is fetched and filtered here, not on the server.
        request("GET", "/venues", null, true, (s, b) -> {
            if (s != 200) {
                runOnUiThread(() -> {
                    list.removeAllViews();
                    list.addView(txt("Locali non disponibili.", 13, MUTED));
                });
                return;
            }
            try {
                JSONArray rows = new JSONArray(b);
                runOnUiThread(() -> {
                    list.removeAllViews();
                    // Counts only venues that pass the area filter, so the empty-state line
                    // appears even when the server returned rows outside the home area.
                    int count = 0;
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject item = rows.optJSONObject(i);
                        if (item == null) continue;
                        String name = item.optString("name", "Locale");
                        String area = item.optString("area", "");
                        if (!isInHomeArea(area)) continue;
                        count++;
                        String description = item.optString("description", "");
                        LinearLayout row = info(name, area + (description.isEmpty() ? "" : " · " + description));
                        // Uses the four-argument overload so a venue with an id also gets its chat
                        // button; a missing id gives "" and no button.
                        row.setOnClickListener(v -> venueDetails(item.optString("id"), name, area, description));
                        list.addView(row);
                    }
                    if (count == 0) list.addView(txt("Nessun locale registrato in questa zona.", 13, MUTED));
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    list.removeAllViews();
                    list.addView(txt("Errore nel caricamento dei locali.", 13, MUTED));
                });
            }
        });
    }

    void loadHomeEvents(LinearLayout list) {
        list.removeAllViews();
        list.addView(txt("Carico gli eventi…", 13, MUTED));
        request("GET", "/events", null, true, (s, b) -> {
            if (s != 200) {
                runOnUiThread(() -> {
                    list.removeAllViews();
                    list.addView(txt("Eventi non disponibili.", 13, MUTED));
                });
                return;
            }
            try {
                JSONArray rows = new JSONArray(b);
                runOnUiThread(() -> {
                    list.removeAllViews();
                    int count = 0;
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject item = rows.optJSONObject(i);
                        if (item == null) continue;
                        String area = item.optString("area", "");
                        // Events without an area fall back to the venue name for both filtering
                        // and display.
                        if (area.isEmpty()) area = item.optString("venue_name", "");
                        if (!isInHomeArea(area)) continue;
                        count++;
                        String title = item.optString("title", "Evento");
                        String description = item.optString("description", "");
                        String when = item.optString("starts_at", "");
                        // The line becomes "starts_at · area" with the description on a new line;
                        // parts that are empty are left out.
                        LinearLayout row = info(title, (when.isEmpty() ? "" : when + " · ") + area
                                + (description.isEmpty() ? "" : "\n" + description));
                        // area was reassigned above, so it is not effectively final; the listener
                        // captures this copy.
                        String eventArea = area;
                        // Events go through the three-argument overload, so their detail screen
                        // has no chat button.
                        row.setOnClickListener(v -> venueDetails(title, eventArea, description));
                        list.addView(row);
                    }
                    if (count == 0) list.addView(txt("Nessun evento pubblicato in questa zona.", 13, MUTED));
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    list.removeAllViews();
                    list.addView(txt("Errore nel caricamento degli eventi.", 13, MUTED));
                });
            }
        });
    }

    /**
     * Builds the shared detail screen first, so the chat button is appended to that new screen
     * after the map button.
     */
    void venueDetails(String venueId, String name, String area, String description) {
        venueDetails(name, area, description);
        if (!venueId.isEmpty()) {
            root.addView(btn("Chat del locale", false, v -> venueChatEntry(venueId, name)));
        }
    }

    /**
     * Zona and Dettagli rows are shown only when their text is non-empty.
     */
    void venueDetails(String name, String area, String description) {
        screen(false);
        TextView back = txt("‹ Home", 16, GOLD);
        back.setOnClickListener(v -> home());
        root.addView(back);
        root.addView(heading(name));
        if (!area.isEmpty()) root.addView(info("Zona", area));
        if (!description.isEmpty()) root.addView(info("Dettagli", description));
        root.addView(txt("La mappa si apre solo quando premi il pulsante.", 13, MUTED));
        // The map opens only on tap, searching for the name plus the area when one is known.
        root.addView(btn("Maps · mostra dove si trova", true,
                v -> openMapQuery(name + (area.isEmpty() ? "" : " " + area))));
    }

    @Override
    void renderRemoteClean(String profileId, JSONObject profile, JSONObject tonight, JSONObject lm) {
        super.renderRemoteClean(profileId, profile, tonight, lm);
        // Kept so the late callback can tell whether root still holds this profile screen.
        LinearLayout screenRoot = root;
        // Starts disabled with an empty listener; both are set only after the server confirms that
        // sharing is active.
        Button map = btn("Maps", false, v -> {});
        map.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(42)));
        map.setEnabled(false);
        screenRoot.addView(map);
        TextView status = txt("Controllo posizione condivisa…", 12, MUTED);
        screenRoot.addView(status);
        // The status check runs after the body is parsed, so a non-JSON error body goes to the
        // catch and shows the unavailable message, not the not-sharing one.
        request("GET", "/profiles/" + profileId + "/nearby-status", null, true, (s, b) -> runOnUiThread(() -> {
            // The user may have left this screen before the answer arrived.
            if (root != screenRoot) return;
            try {
                JSONObject data = new JSONObject(b);
                if (s == 200 && data.optBoolean("active", false)) {
                    // getDouble throws when a coordinate is missing, which also ends in the
                    // unavailable message and leaves the button disabled.
                    double lat = data.getDouble("approximate_lat");
                    double lon = data.getDouble("approximate_lon");
                    map.setEnabled(true);
                    status.setText(tr("Zona approssimata · condivisa dal profilo"));
                    map.setOnClickListener(v -> profileMap(profileId, profile.optString("display_name", "Profilo"), lat, lon));
                } else status.setText(tr("Questo profilo non condivide la posizione"));
            } catch (Exception ignored) {
                status.setText(tr("Mappa momentaneamente non disponibile."));
            }
        }));
    }

    void profileMap(String profileId, String name, double lat, double lon) {
        // Non-finite coordinates return before screen(false), so the current screen stays as it
        // was.
        if (!Double.isFinite(lat) || !Double.isFinite(lon)) return;
        screen(false);
        root.addView(btn("‹ " + tr("Profilo"), false, v -> openRemoteProfile(profileId)));
        root.addView(heading(name));
        root.addView(txt("Zona approssimata · il punto non indica la posizione GPS precisa", 14, MUTED));
        WebView map = new WebView(this);
        // JavaScript and DOM storage are enabled because the embedded OpenStreetMap page is
        // interactive.
        map.getSettings().setJavaScriptEnabled(true);
        map.getSettings().setDomStorageEnabled(true);
        map.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(380)));
        root.addView(map);
        TextView status = txt("Caricamento…", 12, MUTED);
        root.addView(status);
        map.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) { status.setText(""); }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-page failure is reported; a failed tile or script under it leaves
                // the status as it was.
                if (request.isForMainFrame()) status.setText(tr("Mappa momentaneamente non disponibile."));
            }
        });
        // The bounding box is min lon, min lat, max lon, max lat, 0.035 degrees either side of the
        // point: for lat 45.46 and lon 9.19 it runs from about 9.155,45.425 to 9.225,45.495. %2C
        // is an encoded comma.
        map.loadUrl("https://www.openstreetmap.org/export/embed.html?bbox="
                + (lon - .035) + "%2C" + (lat - .035) + "%2C" + (lon + .035) + "%2C" + (lat + .035)
                + "&layer=mapnik&marker=" + lat + "%2C" + lon);
        // Hands the point to any app that can view the link, at zoom 14; if none can, the
        // exception shows the unavailable message.
        root.addView(btn("Apri Maps", false, v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://www.openstreetmap.org/?mlat=" + lat + "&mlon=" + lon
                        + "#map=14/" + lat + "/" + lon)));
            } catch (Exception e) { status.setText(tr("Mappa momentaneamente non disponibile.")); }
        }));
    }

    void supportScreen() {
        screen(false);
        TextView back = txt("‹ Home", 16, GOLD);
        back.setOnClickListener(v -> home());
        root.addView(back);
        root.addView(heading("Help e assistenza"));
        root.addView(txt("Descrivi il problema: la segnalazione verrà registrata e ordinata con priorità per gli account Premium.", 14, MUTED));
        // Prefilled with currentEmail but editable, so the request carries whatever the field
        // holds when sent.
        EditText emailInput = input("La tua email di contatto", currentEmail);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText subjectInput = input("Oggetto", "");
        Spinner categorySpinner = new Spinner(this);
        String[] categories = {"accesso", "connessione", "profilo", "mappa", "pagamenti", "altro"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categories);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);
        categorySpinner.setBackground(shape(PANEL, GOLD, 14));
        root.addView(emailInput);
        root.addView(subjectInput);
        root.addView(categorySpinner);
        EditText messageInput = input("Descrivi cosa succede e quando accade", "");
        messageInput.setSingleLine(false);
        messageInput.setMinLines(5);
        messageInput.setGravity(Gravity.TOP | Gravity.START);
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Relies on input() having given the field layout params; otherwise getLayoutParams()
        // returns null and this line throws.
        messageInput.getLayoutParams().height = dp(150);
        root.addView(messageInput);
        TextView status = txt("", 13, MUTED);
        root.addView(status);
        root.addView(btn("Invia segnalazione", true, v -> {
            String text = messageInput.getText().toString().trim();
            // Counted after trimming, so "ciao" (4 characters) or ten spaces are rejected before
            // any request is sent.
            if (text.length() < 10) {
                status.setText("Aggiungi qualche dettaglio in più per aiutarci a capire.");
                return;
            }
            JSONObject data = new JSONObject();
            try {
                data.put("contactEmail", emailInput.getText().toString().trim());
                data.put("subject", subjectInput.getText().toString().trim());
                // getSelectedItem returns one of the fixed category strings, with the first one
                // selected by default.
                data.put("category", String.valueOf(categorySpinner.getSelectedItem()));
                data.put("message", text);
            } catch (Exception ignored) {}
            status.setText("Invio in corso…");
            request("POST", "/support/requests", data, true, (s, b) -> runOnUiThread(() -> {
                // Only 201 counts as success; other codes show a message, for example "Invio non
                // riuscito (500)".
                if (s == 201) {
                    try {
                        JSONObject created = new JSONObject(b);
                        String id = created.optString("id");
                        boolean sent = created.optBoolean("email_sent", false);
                        // email_sent false still means the report was stored, so both outcomes
                        // show the returned code.
                        status.setText(sent ? "Segnalazione inviata · codice " + id
                                : "Segnalazione registrata · codice " + id + " · invio email non configurato");
                        // Only the message is cleared; email, subject and category stay for a
                        // follow-up report.
                        messageInput.setText("");
                    } catch (Exception e) { status.setText("Segnalazione registrata."); }
                } else status.setText(s == 401 ? "La sessione è scaduta: accedi di nuovo."
                        : "Invio non riuscito (" + s + "). Riprova tra poco.");
            }));
        }));
    }
}
