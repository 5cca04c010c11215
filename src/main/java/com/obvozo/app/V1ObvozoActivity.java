/*
 * Signs the user up or in against a remote server, then drives the online screens: nearby and
 * browse lists, profiles, likes and chats, private galleries, venues and events, membership,
 * couple linking, notifications and blocks. Each screen clears and refills root, then issues one
 * or more request(method, path, body, auth, callback) calls; callbacks receive an HTTP status and
 * a response string and switch to the UI thread with runOnUiThread before touching views. The
 * session is shared across all methods through token, currentUserId and currentEmail, which
 * authScreen and loadRemoteMe write and logoutOnline clears. Navigation is plain method calls:
 * welcome leads to authScreen or home, and a 401 from /me sends the user back through logoutOnline
 * to welcome.
 */
package com.obvozo.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Online version of the app's screens: each override talks to the server through request() and
 * rebuilds root. The session (token, user id, email) is kept in the "obvozo_online"
 * preferences.
 */
public class V1ObvozoActivity extends PromoObvozoActivity {

    /**
     * Server id of the signed-in user, persisted under "user_id"; lists compare against it to hide
     * the user's own profile, and chat compares it to sender_id to tell own messages apart. Empty
     * while signed out.
     */
    String currentUserId = "";
    /**
     * Email of the signed-in user, persisted under "email"; it prefills the email field of the
     * auth form and shows on the profile screen.
     */
    String currentEmail = "";
    /** The own bio as last read from GET /me or saved, which the edit form starts from. */
    String bioText = "";

    /**
     * Entry screen and session restore. The preferences are opened lazily, and the stored token
     * decides the path: a non-empty token goes straight to home() without drawing anything here,
     * while an empty one shows the marketing text with buttons that open authScreen in create or
     * sign-in mode.
     */
    @Override
    void welcome() {
        if (prefs == null) prefs = getSharedPreferences("obvozo_online", MODE_PRIVATE);
        token = prefs.getString("token", "");
        currentUserId = prefs.getString("user_id", "");
        currentEmail = prefs.getString("email", "");
        if (token != null && !token.isEmpty()) { home(); return; }
        screen(false);
        root.addView(space(18)); brand();
        TextView h = heading("Obvozo"); h.setGravity(Gravity.CENTER); root.addView(h);
        TextView m = txt("Persone, coppie, locali ed eventi. In tempo reale, con privacy e controllo.", 16, MUTED);
        m.setGravity(Gravity.CENTER); root.addView(m);
        root.addView(info("🎁 Lancio: 3 mesi Premium gratis", "€0 per i primi 90 giorni per ogni nuovo account. I locali restano gratuiti."));
        root.addView(btn("Crea account", true, v -> authScreen(true)));
        root.addView(btn("Accedi", false, v -> authScreen(false)));
        root.addView(info("18+ e privacy", "Posizione approssimativa, gallery privata autorizzabile, blocchi e segnalazioni."));
    }

    /**
     * Builds the register or login form depending on creating. Picking a type chip stores it in
     * type and redraws the whole form in create mode, so the chip highlight follows
     * type.equals(item). The submit button checks input locally, posts to /auth/register or
     * /auth/login, and on success stores the session and opens home().
     */
    @Override
    void authScreen(boolean creating) {
        screen(false);
        TextView back = txt("‹ Indietro", 16, GOLD); back.setOnClickListener(v -> welcome()); root.addView(back);
        root.addView(heading(creating ? "Crea account" : "Accedi"));
        EditText nameInput = null;
        if (creating) {
            root.addView(txt("Scegli il tipo di profilo", 14, MUTED));
            LinearLayout chips = h();
            String[] types = {"Coppia", "Singola", "Singolo", "Gay", "Lesbica", "Trans", "Trav / Crossdresser", "Professionista", "Locale / Club", "Hotel / Resort"};
            for (String item : types) chips.addView(chip(item, type.equals(item), v -> { type = item; authScreen(true); }));
            HorizontalScrollView scroll = new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false); scroll.addView(chips); root.addView(scroll);
            nameInput = input("Nome visualizzato", displayName); root.addView(nameInput);
        }
        // nameInput is reassigned inside the if, so it is not effectively final and cannot be
        // captured by the click lambda; this final copy can, and stays null in login mode.
        final EditText name = nameInput;
        EditText emailInput = input("Email", currentEmail); root.addView(emailInput);
        EditText passwordInput = input("Password (minimo 6 caratteri)", ""); passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); root.addView(passwordInput);
        // The checkbox is created in both modes but only added in create mode, and it is only read
        // when creating is true.
        CheckBox ageCheck = new CheckBox(this); ageCheck.setText("Confermo di avere almeno 18 anni"); ageCheck.setTextColor(CREAM); if (creating) root.addView(ageCheck);
        root.addView(btn(creating ? "Registrati" : "Accedi", true, v -> {
            String email = emailInput.getText().toString().trim(); String password = passwordInput.getText().toString();
            String nameValue = name == null ? "" : name.getText().toString().trim();
            // Minimum password length is 6 characters, matching the hint; an email of only spaces
            // counts as empty because it was trimmed.
            if (email.isEmpty() || password.length() < 6) { Toast.makeText(this, "Inserisci email e password valida", Toast.LENGTH_SHORT).show(); return; }
            if (creating && !ageCheck.isChecked()) { Toast.makeText(this, "Serve la conferma 18+", Toast.LENGTH_SHORT).show(); return; }
            JSONObject body = new JSONObject();
            // A blank display name is sent as "Nuovo profilo"; ageAttested is only sent when
            // creating, and by then the checkbox has been confirmed ticked. Exceptions from put
            // are ignored.
            try { body.put("email", email); body.put("password", password); if (creating) { body.put("displayName", nameValue.isEmpty() ? "Nuovo profilo" : nameValue); body.put("profileType", type); body.put("ageAttested", true); } } catch (Exception ignored) {}
            request("POST", creating ? "/auth/register" : "/auth/login", body, false, (code, response) -> {
                try {
                    // The body is parsed before the status is checked, so a failing response whose
                    // body is not JSON lands in the catch and shows the connection error rather
                    // than "Accesso non riuscito". A 2xx body without "token" also throws from
                    // getString and ends the same way.
                    JSONObject json = new JSONObject(response);
                    if (code < 200 || code >= 300) { runOnUiThread(() -> Toast.makeText(this, "Accesso non riuscito", Toast.LENGTH_SHORT).show()); return; }
                    token = json.getString("token");
                    JSONObject user = json.optJSONObject("user"); currentUserId = user != null ? user.optString("id", "") : "";
                    currentEmail = user != null ? user.optString("email", email) : email;
                    JSONObject profile = json.optJSONObject("profile");
                    // Profile values fall back to the current local ones for each missing key.
                    if (profile != null) { displayName = profile.optString("display_name", displayName); city = profile.optString("city", city); type = profile.optString("profile_type", type); }
                    // The session is written before home() so that a later welcome() finds the
                    // token in preferences and skips the auth screens.
                    prefs.edit().putString("token", token).putString("user_id", currentUserId).putString("email", currentEmail).apply();
                    saveState();
                    runOnUiThread(() -> { Toast.makeText(this, creating ? "Account creato · Premium gratis 90 giorni" : "Accesso effettuato", Toast.LENGTH_LONG).show(); home(); });
                } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Errore di connessione", Toast.LENGTH_SHORT).show()); }
            });
        }));
    }

    /**
     * Discover has no screen of its own online; it reuses home().
     */
    @Override void discover() { home(); }

    /**
     * Main screen. It starts three independent requests, for server health, the own profile (only
     * when signed in) and the tonight list, and adds the buttons right away; results fill in views
     * as they arrive, in no fixed order.
     */
    @Override
    void home() {
        screen(true);
        root.addView(heading("Obvozo Tonight 🔥"));
        root.addView(txt("Chi c'è, dove si trova e cosa cerca. La posizione resta approssimativa.", 14, MUTED));
        TextView health = txt("Controllo server…", 14, MUTED); root.addView(health);
        request("GET", "/health", null, false, (code, response) -> runOnUiThread(() -> {
            // On 200 the line reads like "● Online · memory · v" plus the version, with "memory"
            // shown when the response has no database key. Any other status, or an unparsable
            // body, shows the unreachable text.
            try { JSONObject h = new JSONObject(response); health.setText(code == 200 ? "● Online · " + h.optString("database", "memory") + " · v" + h.optString("version", "") : "Server non raggiungibile"); health.setTextColor(code == 200 ? GOLD : MUTED); } catch (Exception ignored) { health.setText("Server non raggiungibile"); }
        }));
        // Refreshes the cached profile fields from the server in the background; the values
        // already drawn on this screen are not redrawn.
        if (!token.isEmpty()) loadRemoteMe();
        // Shows the active tonight card when tonightActive is set, otherwise a button that opens
        // tonightSetup().
        root.addView(tonightActive ? info("🔥 Sei visibile stasera", tonightPlace + " · cerchi " + tonightLookingFor) : btn("🔥 Dì dove sei stasera", true, v -> tonightSetup()));
        root.addView(section("Qui stasera")); TextView count = txt("Caricamento…", 14, MUTED); root.addView(count);
        request("GET", "/discover/tonight", null, false, (code, response) -> {
            if (code != 200) return;
            // The count includes every profile, but at most 12 rows are added and the user's own
            // profile is skipped, so fewer rows than the count can appear. Rows are appended to
            // root when the response arrives, after whatever was added by then, unless another
            // screen has replaced this one.
            try { JSONArray arr = new JSONArray(response); runOnUiThread(() -> { if (!count.isAttachedToWindow()) return; count.setText(arr.length() == 0 ? "Nessun profilo online: puoi essere il primo" : "Profili attivi: " + arr.length()); for (int i = 0; i < Math.min(12, arr.length()); i++) { JSONObject p = arr.optJSONObject(i); if (p == null) continue; String id = p.optString("user_id"); String name = p.optString("display_name", "Profilo"); if (!id.equals(currentUserId)) root.addView(row("🔥", name, p.optString("place", "Zona") + " · cerca " + p.optString("looking_for", "Coppie"), v -> openRemoteProfile(id))); } }); } catch (Exception ignored) {}
        });
        // These buttons are added immediately, so tonight rows that arrive later end up below
        // them.
        root.addView(btn("Scopri tutti i profili", false, v -> browse()));
        root.addView(btn("Eventi & Locali", false, v -> events()));
    }

    /**
     * Syncs the local profile and account fields with GET /me. A 401 means the stored token is no
     * longer accepted and logs out on the UI thread; other non-200 statuses are ignored. Profile
     * values keep the local value for any missing key and are saved with saveState(); user id and
     * email are written back to preferences.
     */
    void loadRemoteMe() {
        request("GET", "/me", null, true, (code, response) -> {
            if (code == 401) { runOnUiThread(this::logoutOnline); return; }
            if (code != 200) return;
            try { JSONObject json = new JSONObject(response); JSONObject p = json.optJSONObject("profile"); if (p != null) { displayName = p.optString("display_name", displayName); type = p.optString("profile_type", type); city = p.optString("city", city); bioText = p.optString("bio", bioText); saveState(); } JSONObject u = json.optJSONObject("user"); if (u != null) { currentUserId = u.optString("id", currentUserId); currentEmail = u.optString("email", currentEmail); prefs.edit().putString("user_id", currentUserId).putString("email", currentEmail).apply(); } } catch (Exception ignored) {}
        });
    }

    /**
     * Lists every profile from /discover/profiles except the user's own. The count text includes
     * the own profile if the server returns it, so it can be one higher than the rows shown.
     */
    @Override
    void browse() {
        screen(true); root.addView(heading("Scopri")); root.addView(txt("Profili online reali del server di test.", 14, MUTED));
        TextView count = txt("Caricamento…", 14, MUTED); root.addView(count);
        request("GET", "/discover/profiles", null, false, (code, response) -> {
            if (code != 200) return;
            // The row badge is the first character of the name in upper case, or "?" for an empty
            // name; for example "marta" gives "M".
            try { JSONArray arr = new JSONArray(response); runOnUiThread(() -> { count.setText(arr.length() + " profili"); for (int i = 0; i < arr.length(); i++) { JSONObject p = arr.optJSONObject(i); if (p == null) continue; String id = p.optString("user_id"); String name = p.optString("display_name", "Profilo"); if (!id.equals(currentUserId)) root.addView(row(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(), name, p.optString("profile_type", "") + " · " + p.optString("city", "zona non indicata"), v -> openRemoteProfile(id))); } }); } catch (Exception ignored) {}
        });
    }

    /**
     * Fetches one profile and then draws it with onlineProfile. A non-200 status shows a toast and
     * stays on the current screen; a 200 body without a "profile" object throws inside the try and
     * does nothing. The "tonight" object is optional and passed on as null when absent.
     */
    void openRemoteProfile(String userId) {
        request("GET", "/profiles/" + userId, null, false, (code, response) -> {
            if (code != 200) { runOnUiThread(() -> Toast.makeText(this, "Profilo non disponibile", Toast.LENGTH_SHORT).show()); return; }
            try { JSONObject json = new JSONObject(response); JSONObject profile = json.getJSONObject("profile"); runOnUiThread(() -> onlineProfile(userId, profile, json.optJSONObject("tonight"))); } catch (Exception ignored) {}
        });
    }

    /**
     * Draws a fetched profile: initial badge, name with a check mark when verified is true, type
     * and city, the tonight card when one was passed, and the bio section only when the bio is
     * non-empty. The action buttons all work on userId.
     */
    void onlineProfile(String userId, JSONObject p, JSONObject tonight) {
        screen(false); TextView back = txt("‹ Scopri", 16, GOLD); back.setOnClickListener(v -> browse()); root.addView(back);
        String name = p.optString("display_name", "Profilo"); TextView badge = txt(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(), 32, CREAM); badge.setGravity(Gravity.CENTER); badge.setBackground(shape(BURG, GOLD, 60)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(110), dp(110)); lp.gravity = Gravity.CENTER_HORIZONTAL; badge.setLayoutParams(lp); root.addView(badge);
        TextView title = heading(name + (p.optBoolean("verified", false) ? "  ✓" : "")); title.setGravity(Gravity.CENTER); root.addView(title);
        TextView meta = txt(p.optString("profile_type", "") + " · " + p.optString("city", "Zona non indicata"), 15, GOLD); meta.setGravity(Gravity.CENTER); root.addView(meta);
        if (tonight != null) root.addView(info("🔥 Qui stasera", tonight.optString("place", "Zona") + " · cerca " + tonight.optString("looking_for", "Coppie")));
        String bio = p.optString("bio", ""); if (!bio.isEmpty()) { root.addView(section("Presentazione")); root.addView(txt(bio, 16, CREAM)); }
        root.addView(btn("♥ Mostra interesse", true, v -> sendLike(userId, name)));
        root.addView(btn("🔒 Richiedi gallery privata", false, v -> requestGallery(userId)));
        root.addView(btn("🔑 Inserisci codice gallery", false, v -> galleryCodeScreen(userId, name)));
        root.addView(btn("Apri gallery autorizzata", false, v -> viewRemoteGallery(userId, name)));
        root.addView(btn("Segnala profilo", false, v -> reportScreen(userId, name)));
        root.addView(btn("Blocca profilo", false, v -> blockUser(userId, name)));
    }

    /**
     * Needs a token locally before calling the server. A 2xx reply with matched true shows the
     * match toast and opens chats(); any other 2xx shows the sent toast; a non-2xx status or a
     * body that is not JSON shows the failure toast.
     */
    void sendLike(String userId, String name) {
        if (token.isEmpty()) { Toast.makeText(this, "Accedi per mostrare interesse", Toast.LENGTH_SHORT).show(); return; }
        request("POST", "/likes/" + userId, new JSONObject(), true, (code, response) -> runOnUiThread(() -> { if (code < 200 || code >= 300) { Toast.makeText(this, "Operazione non riuscita", Toast.LENGTH_SHORT).show(); return; } try { JSONObject j = new JSONObject(response); Toast.makeText(this, j.optBoolean("matched") ? "♥ Match! Ora potete chattare" : "Interesse inviato a " + name, Toast.LENGTH_LONG).show(); if (j.optBoolean("matched")) chats(); } catch (Exception e) { Toast.makeText(this, "Operazione non riuscita", Toast.LENGTH_SHORT).show(); } }));
    }

    /**
     * Lets the viewer type a gallery code from the owner. The trimmed code is posted to
     * /gallery/{userId}/code-access; a 2xx reply opens the gallery right away, any other status
     * shows the invalid-code toast.
     */
    void galleryCodeScreen(String userId, String name) {
        screen(false); TextView back = txt("‹ Profilo", 16, GOLD); back.setOnClickListener(v -> openRemoteProfile(userId)); root.addView(back); root.addView(heading("Codice gallery")); root.addView(txt("Inserisci il codice che " + name + " ti ha comunicato.", 14, MUTED));
        EditText code = input("Codice privato", ""); code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); root.addView(code);
        root.addView(btn("Sblocca gallery", true, v -> { JSONObject body = new JSONObject(); try { body.put("code", code.getText().toString().trim()); } catch (Exception ignored) {} request("POST", "/gallery/" + userId + "/code-access", body, true, (c, r) -> runOnUiThread(() -> { if (c >= 200 && c < 300) viewRemoteGallery(userId, name); else Toast.makeText(this, "Codice non valido", Toast.LENGTH_SHORT).show(); })); }));
    }

    /**
     * Sends an access request for another user's gallery with an empty JSON body; only the status
     * decides which toast appears.
     */
    void requestGallery(String userId) { request("POST", "/gallery/" + userId + "/request", new JSONObject(), true, (code, response) -> runOnUiThread(() -> Toast.makeText(this, code >= 200 && code < 300 ? "Richiesta gallery inviata" : "Richiesta non disponibile", Toast.LENGTH_SHORT).show())); }

    /**
     * Lists matches from /matches. Without a token it stops after the status text and sends no
     * request.
     */
    @Override
    void chats() {
        screen(true); root.addView(heading("Chat & Match")); TextView status = txt("Caricamento…", 14, MUTED); root.addView(status);
        if (token.isEmpty()) { status.setText("Accedi per usare la chat"); return; }
        request("GET", "/matches", null, true, (code, response) -> {
            if (code != 200) return;
            // Each row's subtitle is last_message, or peer_type when the last message is empty or
            // missing; tapping opens onlineChat with the match id, name and peer id.
            try { JSONArray arr = new JSONArray(response); runOnUiThread(() -> { status.setText(arr.length() == 0 ? "Nessun match ancora" : arr.length() + " match"); for (int i = 0; i < arr.length(); i++) { JSONObject m = arr.optJSONObject(i); if (m == null) continue; String matchId = m.optString("id"); String name = m.optString("peer_name", "Profilo"); String peerId = m.optString("peer_id", ""); root.addView(row(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(), name, m.optString("last_message", "") .isEmpty() ? m.optString("peer_type", "") : m.optString("last_message", ""), v -> onlineChat(matchId, name, peerId))); } }); } catch (Exception ignored) {}
        });
    }

    /**
     * Matches and chats share one screen online.
     */
    @Override void matches() { chats(); }

    /**
     * Shows one conversation. Messages load asynchronously and are drawn with bubble(body, mine),
     * where mine is true when sender_id equals currentUserId. The input and buttons are added at
     * once, so with a slow response the bubbles are appended after them.
     */
    void onlineChat(String matchId, String peerName, String peerId) {
        screen(false); TextView back = txt("‹ Chat", 16, GOLD); back.setOnClickListener(v -> chats()); root.addView(back); TextView title = heading(peerName); title.setGravity(Gravity.CENTER); root.addView(title);
        TextView loading = txt("Caricamento messaggi…", 13, MUTED); root.addView(loading);
        request("GET", "/matches/" + matchId + "/messages", null, true, (code, response) -> {
            if (code != 200) return;
            try { JSONArray arr = new JSONArray(response); runOnUiThread(() -> { loading.setText(arr.length() == 0 ? "Inizia la conversazione" : ""); for (int i = 0; i < arr.length(); i++) { JSONObject msg = arr.optJSONObject(i); if (msg != null) bubble(msg.optString("body", ""), currentUserId.equals(msg.optString("sender_id"))); } }); } catch (Exception ignored) {}
        });
        EditText input = input("Scrivi un messaggio...", ""); root.addView(input);
        // Blank input after trimming sends nothing. After a 2xx reply the whole screen is rebuilt,
        // which reloads the message list including the new one; the typed text is cleared by that
        // rebuild.
        root.addView(btn("Invia", true, v -> { String text = input.getText().toString().trim(); if (text.isEmpty()) return; JSONObject body = new JSONObject(); try { body.put("body", text); } catch (Exception ignored) {} request("POST", "/matches/" + matchId + "/messages", body, true, (code, response) -> runOnUiThread(() -> { if (code >= 200 && code < 300) onlineChat(matchId, peerName, peerId); else Toast.makeText(this, "Messaggio non inviato", Toast.LENGTH_SHORT).show(); })); }));
        root.addView(btn("Apri profilo", false, v -> openRemoteProfile(peerId)));
    }

    /**
     * Owner view of the private gallery: photo count from /gallery/me, upload via the picker, the
     * access code and a link to pending requests.
     */
    @Override
    void manageHiddenGallery() {
        screen(false); TextView back = txt("‹ Profilo", 16, GOLD); back.setOnClickListener(v -> me()); root.addView(back); root.addView(heading("Gallery privata online"));
        root.addView(info("Controllo accessi", "Le foto sono visibili solo a te e ai profili che approvi."));
        TextView count = txt("Caricamento…", 14, MUTED); root.addView(count);
        request("GET", "/gallery/me", null, true, (code, response) -> { if (code != 200) return; try { JSONArray arr = new JSONArray(response); runOnUiThread(() -> count.setText(arr.length() + " foto sul server")); } catch (Exception ignored) {} });
        root.addView(btn("Aggiungi foto dal telefono", true, v -> pickPrivatePhotos()));
        EditText code = input("Codice gallery (minimo 4 caratteri)", hiddenGalleryCode); root.addView(code);
        // Codes shorter than 4 characters after trimming are refused locally. hiddenGalleryCode is
        // only changed and saved after the server accepts the code, so a failed save keeps the
        // previous local code.
        root.addView(btn("Salva codice online", false, v -> { String value = code.getText().toString().trim(); if (value.length() < 4) { Toast.makeText(this, "Usa almeno 4 caratteri", Toast.LENGTH_SHORT).show(); return; } JSONObject body = new JSONObject(); try { body.put("code", value); } catch (Exception ignored) {} request("POST", "/gallery/code", body, true, (c, r) -> runOnUiThread(() -> { if (c >= 200 && c < 300) { hiddenGalleryCode = value; saveState(); Toast.makeText(this, "Codice gallery aggiornato", Toast.LENGTH_SHORT).show(); } else Toast.makeText(this, "Codice non salvato", Toast.LENGTH_SHORT).show(); })); }));
        root.addView(btn("Richieste di accesso", false, v -> galleryRequestsScreen()));
        root.addView(txt("Puoi dare il codice solo a chi vuoi oppure approvare le richieste una per una. Cambiando codice blocchi nuovi accessi via codice; gli accessi già approvati restano revocabili.", 12, MUTED));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for REQ_PRIVATE_PHOTOS are handled here; everything else goes to the parent.
        if (requestCode != REQ_PRIVATE_PHOTOS) { super.onActivityResult(requestCode, resultCode, data); return; }
        // A cancelled picker or a result without an intent does nothing.
        if (resultCode != RESULT_OK || data == null) return;
        // Multiple selection arrives in ClipData and takes precedence; a single pick arrives in
        // getData().
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (data.getClipData() != null) {
            // At most 6 of the selected images are taken; the rest are dropped without notice.
            for (int i = 0; i < data.getClipData().getItemCount() && uris.size() < 6; i++) uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) uris.add(data.getData());
        // Each image is uploaded separately, so each one shows its own toast.
        for (Uri uri : uris) uploadPrivateImage(uri);
    }

    /**
     * Compresses the image and posts it as a private gallery item. The decode and compress work is
     * handed to net.execute instead of running inline; the result toast is posted to the UI
     * thread. A null from compressToBase64 is turned into an IOException so it shares the
     * "Immagine non leggibile" path with read errors.
     */
    void uploadPrivateImage(final Uri uri) {
        net.execute(() -> { try {
            String encoded = compressToBase64(uri); if (encoded == null) throw new IOException("image");
            JSONObject body = new JSONObject(); body.put("mime", "image/jpeg"); body.put("data", encoded); body.put("private", true);
            request("POST", "/gallery/items", body, true, (code, response) -> runOnUiThread(() -> Toast.makeText(this, code >= 200 && code < 300 ? "Foto caricata" : "Foto non caricata", Toast.LENGTH_SHORT).show()));
        } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Immagine non leggibile", Toast.LENGTH_SHORT).show()); } });
    }

    /**
     * Returns the image at uri as Base64 JPEG text, or null when the second decode gives no
     * bitmap. The stream is opened twice: first only for the size, then for a subsampled decode,
     * followed by an exact downscale to fit 1280 pixels and JPEG compression.
     */
    String compressToBase64(Uri uri) throws Exception {
        BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inJustDecodeBounds = true;
        try (InputStream s1 = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(s1, null, opts); }
        // Doubles the sample until both sides fit in 1600. For 4000x3000: 4000 > 1600 gives 2,
        // 2000 > 1600 gives 4, and 1000x750 fits, so sample is 4. A zero or negative size leaves
        // it at 1.
        int sample = 1; while (opts.outWidth / sample > 1600 || opts.outHeight / sample > 1600) sample *= 2;
        BitmapFactory.Options opts2 = new BitmapFactory.Options(); opts2.inSampleSize = sample;
        Bitmap bmp; try (InputStream s2 = getContentResolver().openInputStream(uri)) { bmp = BitmapFactory.decodeStream(s2, null, opts2); }
        if (bmp == null) return null;
        // Scale never exceeds 1, so small images are not enlarged. For a 1500x1000 decode, scale
        // is 1280/1500, about 0.853, giving about 1280x853; a 1000x750 decode keeps scale 1 and is
        // not resized.
        int maxSide = 1280; float scale = Math.min(1f, (float) maxSide / Math.max(bmp.getWidth(), bmp.getHeight()));
        // createScaledBitmap may return the same bitmap, so the source is only recycled when a new
        // one was made. Each side is kept at least 1 pixel.
        if (scale < 1f) { Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (bmp.getWidth() * scale)), Math.max(1, (int) (bmp.getHeight() * scale)), true); if (scaled != bmp) bmp.recycle(); bmp = scaled; }
        // Quality 78 JPEG; the bitmap is recycled once its bytes are in out. NO_WRAP keeps the
        // Base64 text on one line for the JSON body.
        ByteArrayOutputStream out = new ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.JPEG, 78, out); bmp.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Lists access requests to the own gallery with their status. A tap on a row whose status is
     * "approved" revokes it; any other status, including pending, approves it.
     */
    void galleryRequestsScreen() {
        screen(false); TextView back = txt("‹ Gallery", 16, GOLD); back.setOnClickListener(v -> manageHiddenGallery()); root.addView(back); root.addView(heading("Richieste gallery")); TextView count = txt("Caricamento…", 14, MUTED); root.addView(count);
        request("GET", "/gallery/requests", null, true, (code, response) -> { if (code != 200) return; try { JSONArray arr = new JSONArray(response); runOnUiThread(() -> { count.setText(arr.length() == 0 ? "Nessuna richiesta" : arr.length() + " richieste"); for (int i = 0; i < arr.length(); i++) { JSONObject r = arr.optJSONObject(i); if (r == null) continue; String id = r.optString("id"); String name = r.optString("viewer_name", "Profilo"); String status = r.optString("status", "pending"); root.addView(row("🔒", name, status, v -> { if ("approved".equals(status)) revokeGallery(id); else approveGallery(id); })); } }); } catch (Exception ignored) {} });
    }

    /**
     * Both actions rebuild the requests screen whatever the status, so the list shows what the
     * server now holds.
     */
    void approveGallery(String id) { request("POST", "/gallery/access/" + id + "/approve", new JSONObject(), true, (code, response) -> runOnUiThread(this::galleryRequestsScreen)); }
    void revokeGallery(String id) { request("POST", "/gallery/access/" + id + "/revoke", new JSONObject(), true, (code, response) -> runOnUiThread(this::galleryRequestsScreen)); }

    /**
     * Shows another user's gallery. A 403 explains that access is missing; other non-200 statuses
     * leave the checking text in place.
     */
    void viewRemoteGallery(String userId, String name) {
        screen(false); TextView back = txt("‹ Profilo", 16, GOLD); back.setOnClickListener(v -> openRemoteProfile(userId)); root.addView(back); root.addView(heading("Gallery di " + name)); TextView status = txt("Verifica autorizzazione…", 14, MUTED); root.addView(status);
        request("GET", "/gallery/" + userId + "/items", null, true, (code, response) -> {
            if (code == 403) { runOnUiThread(() -> status.setText("Gallery bloccata: chiedi l'autorizzazione al proprietario.")); return; }
            if (code != 200) return;
            // The count text covers every item, but at most 8 images are drawn, each full width
            // and 220dp high. An item whose data does not decode into a bitmap is skipped without
            // affecting the others.
            try { JSONArray arr = new JSONArray(response); runOnUiThread(() -> { status.setText(arr.length() + " foto autorizzate"); for (int i = 0; i < Math.min(8, arr.length()); i++) { JSONObject item = arr.optJSONObject(i); if (item == null) continue; try { byte[] raw = Base64.decode(item.optString("data", ""), Base64.DEFAULT); Bitmap bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length); if (bmp != null) { ImageView iv = new ImageView(this); iv.setImageBitmap(bmp); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(220)); lp.setMargins(0, dp(6), 0, dp(6)); iv.setLayoutParams(lp); root.addView(iv); } } catch (Exception ignored) {} } }); } catch (Exception ignored) {}
        });
    }

    /**
     * Loads venues and events in two independent requests; their rows are appended when each reply
     * arrives, so their order on screen depends on timing. Publish buttons appear only when
     * isBusinessType(type) is true for the current profile type.
     */
    @Override
    void events() {
        screen(true); root.addView(heading("Eventi & Locali")); root.addView(txt("I locali hanno una scheda gratuita.", 14, MUTED));
        TextView venues = txt("Caricamento locali…", 14, MUTED); root.addView(venues);
        request("GET", "/venues", null, false, (code, response) -> { if (code == 200) try { JSONArray arr = new JSONArray(response); runOnUiThread(() -> { venues.setText(arr.length() + " locali"); for (int i = 0; i < arr.length(); i++) { JSONObject v = arr.optJSONObject(i); if (v != null) root.addView(venue(v.optString("name", "Locale"), v.optString("area", "") + " · " + v.optString("description", ""))); } }); } catch (Exception ignored) {} });
        root.addView(section("Prossimi eventi")); TextView eventsView = txt("Caricamento…", 14, MUTED); root.addView(eventsView);
        request("GET", "/events", null, false, (code, response) -> { if (code == 200) try { JSONArray arr = new JSONArray(response); runOnUiThread(() -> { eventsView.setText(arr.length() + " eventi"); for (int i = 0; i < arr.length(); i++) { JSONObject e = arr.optJSONObject(i); if (e != null) root.addView(event(e.optString("title", "Evento"), e.optString("area", "") + " · " + e.optString("venue_name", ""), e.optString("starts_at", ""))); } }); } catch (Exception ignored) {} });
        if (isBusinessType(type)) { root.addView(btn("Pubblica il mio locale", true, v -> publishVenueScreen())); root.addView(btn("Crea un evento", false, v -> publishEventScreen())); }
    }

    /**
     * Venue form prefilled with the display name and city. Fields are sent as typed, untrimmed;
     * the result is only reported by toast and the form stays open.
     */
    void publishVenueScreen() {
        screen(false); TextView back = txt("‹ Eventi", 16, GOLD); back.setOnClickListener(v -> events()); root.addView(back); root.addView(heading("Pubblica locale"));
        EditText name = input("Nome locale", displayName), area = input("Zona", city), desc = input("Descrizione", ""); root.addView(name); root.addView(area); root.addView(desc);
        root.addView(btn("Pubblica gratis", true, v -> { JSONObject b = new JSONObject(); try { b.put("name", name.getText().toString()); b.put("area", area.getText().toString()); b.put("description", desc.getText().toString()); } catch (Exception ignored) {} request("POST", "/venues", b, true, (c, r) -> runOnUiThread(() -> Toast.makeText(this, c >= 200 && c < 300 ? "Locale pubblicato" : "Pubblicazione non riuscita", Toast.LENGTH_SHORT).show())); }));
    }

    /**
     * Event form with the same flow as the venue form; no start time is sent from here.
     */
    void publishEventScreen() {
        screen(false); TextView back = txt("‹ Eventi", 16, GOLD); back.setOnClickListener(v -> events()); root.addView(back); root.addView(heading("Crea evento"));
        EditText title = input("Titolo evento", ""), area = input("Zona", city), desc = input("Descrizione", ""); root.addView(title); root.addView(area); root.addView(desc);
        root.addView(btn("Pubblica evento", true, v -> { JSONObject b = new JSONObject(); try { b.put("title", title.getText().toString()); b.put("area", area.getText().toString()); b.put("description", desc.getText().toString()); } catch (Exception ignored) {} request("POST", "/events", b, true, (c, r) -> runOnUiThread(() -> Toast.makeText(this, c >= 200 && c < 300 ? "Evento pubblicato" : "Pubblicazione non riuscita", Toast.LENGTH_SHORT).show())); }));
    }

    /**
     * Lists professional profiles; unlike browse, the badge uses the first character as it is,
     * without upper-casing, and the own profile is not filtered out.
     */
    @Override
    void professionals() {
        screen(true); root.addView(heading("Professionisti")); root.addView(txt("Solo presentazione personale: nessuna tariffa o prenotazione di prestazioni.", 14, MUTED)); TextView count = txt("Caricamento…", 14, MUTED); root.addView(count);
        request("GET", "/professionals", null, false, (code, response) -> { if (code != 200) return; try { JSONArray arr = new JSONArray(response); runOnUiThread(() -> { count.setText(arr.length() == 0 ? "Nessun profilo professionista" : arr.length() + " profili"); for (int i = 0; i < arr.length(); i++) { JSONObject p = arr.optJSONObject(i); if (p == null) continue; String id = p.optString("user_id"), name = p.optString("display_name", "Profilo"); root.addView(row(name.isEmpty() ? "?" : name.substring(0, 1), name, p.optString("city", ""), v -> openRemoteProfile(id))); } }); } catch (Exception ignored) {} });
    }

    /**
     * Profile hub drawn from the cached displayName, type and city, with links to the account
     * screens and logout.
     */
    @Override
    void me() {
        screen(true); root.addView(heading("Il tuo profilo")); root.addView(info(displayName, type + " · " + (city.isEmpty() ? "zona non impostata" : city)));
        root.addView(btn("Modifica e sincronizza profilo", true, v -> editOnlineProfile())); root.addView(btn("🔥 Obvozo Tonight", false, v -> tonightSetup())); root.addView(btn("🔒 Gallery privata", false, v -> manageHiddenGallery())); root.addView(btn("👫 Collega il partner", false, v -> coupleLinkScreen())); root.addView(btn("🔔 Notifiche", false, v -> notificationsScreen())); root.addView(btn("★ Premium", false, v -> premiumScreen())); root.addView(btn("🛡 Blocchi", false, v -> blocksScreen()));
        root.addView(info("Account online", currentEmail.isEmpty() ? "Connesso" : currentEmail)); root.addView(btn("Esci", false, v -> logoutOnline()));
    }

    /**
     * Edits name, city and bio and sends them with the current type, seeks and roles in one PATCH.
     * Local values are only changed after a 2xx reply, then saved and the profile hub redrawn.
     */
    void editOnlineProfile() {
        screen(false); TextView back = txt("‹ Profilo", 16, GOLD); back.setOnClickListener(v -> me()); root.addView(back); root.addView(heading("Modifica profilo"));
        // The bio starts from the current one, and is 4 lines tall.
        EditText name = input("Nome", displayName), area = input("Città / zona", city), bio = input("Bio", bioText); bio.setSingleLine(false); bio.setMinLines(4); bio.getLayoutParams().height = dp(110);
        root.addView(name); root.addView(area); root.addView(bio);
        // The server receives the untrimmed text while the local copies are stored trimmed.
        root.addView(btn("Salva online", true, v -> { JSONObject b = new JSONObject(); try { b.put("displayName", name.getText().toString()); b.put("profileType", type); b.put("city", area.getText().toString()); b.put("bio", bio.getText().toString()); b.put("seeks", new JSONArray(seeks)); b.put("roles", new JSONArray(roles)); } catch (Exception ignored) {} request("PATCH", "/me/profile", b, true, (code, response) -> runOnUiThread(() -> { if (code >= 200 && code < 300) { displayName = name.getText().toString().trim(); city = area.getText().toString().trim(); bioText = bio.getText().toString().trim(); saveState(); Toast.makeText(this, "Profilo aggiornato", Toast.LENGTH_SHORT).show(); me(); } else Toast.makeText(this, "Salvataggio non riuscito", Toast.LENGTH_SHORT).show(); })); }));
    }

    /**
     * Shows the membership status and the fixed plan list. Status "trial" shows the days
     * remaining, "free" shows the free label, and any other value shows the ended text.
     */
    @Override
    void premiumScreen() {
        screen(false); TextView back = txt("‹ Profilo", 16, GOLD); back.setOnClickListener(v -> me()); root.addView(back); root.addView(heading("Obvozo Premium")); TextView status = txt("Controllo abbonamento…", 15, MUTED); root.addView(status);
        request("GET", "/me/membership", null, true, (code, response) -> { if (code != 200) return; try { JSONObject m = new JSONObject(response); runOnUiThread(() -> { String label = "trial".equals(m.optString("status")) ? "🎁 Premium gratuito · " + m.optInt("days_remaining") + " giorni rimasti" : "free".equals(m.optString("status")) ? "Profilo gratuito" : "Periodo gratuito terminato"; status.setText(label); status.setTextColor(GOLD); }); } catch (Exception ignored) {} });
        root.addView(info("Primi 3 mesi", "€0 per tutti i nuovi account. Nessun addebito automatico nella versione di prova.")); root.addView(plan("1 mese", "€6,00", "dopo il periodo gratuito")); root.addView(plan("6 mesi", "€30,00", "€5/mese")); root.addView(plan("12 mesi", "€48,00", "€4/mese")); root.addView(info("Locali & Club", "Sempre gratuiti.")); root.addView(info("Professionisti", "Dopo i 3 mesi: €9,99/mese, solo profilo vetrina."));
    }

    /**
     * Links two accounts as a couple. The status comes from /couples/me; the invite button asks
     * the server for a code to share, and the accept button sends a code received from the
     * partner.
     */
    void coupleLinkScreen() {
        screen(false); TextView back = txt("‹ Profilo", 16, GOLD); back.setOnClickListener(v -> me()); root.addView(back); root.addView(heading("Profilo di coppia condiviso")); TextView status = txt("Controllo collegamento…", 14, MUTED); root.addView(status);
        // A literal JSON null body means no link exists. When linked, the name shown is the other
        // side's: partner_name when the current user is owner_user, otherwise owner_name; an
        // unlinked record shows its invite code.
        request("GET", "/couples/me", null, true, (code, response) -> { if (code != 200) return; try { if ("null".equals(response)) { runOnUiThread(() -> status.setText("Nessun partner collegato")); return; } JSONObject c = new JSONObject(response); runOnUiThread(() -> status.setText("linked".equals(c.optString("status")) ? "✓ Collegato con " + c.optString(currentUserId.equals(c.optString("owner_user")) ? "partner_name" : "owner_name", "partner") : "Invito attivo: " + c.optString("invite_code"))); } catch (Exception ignored) {} });
        root.addView(btn("Genera codice invito", true, v -> request("POST", "/couples/invite", new JSONObject(), true, (code, response) -> runOnUiThread(() -> { try { status.setText("Codice da dare al partner: " + new JSONObject(response).optString("invite_code")); } catch (Exception ignored) {} }))));
        EditText code = input("Codice ricevuto dal partner", ""); root.addView(code);
        root.addView(btn("Collega questo account", false, v -> { JSONObject b = new JSONObject(); try { b.put("code", code.getText().toString().trim()); } catch (Exception ignored) {} request("POST", "/couples/accept", b, true, (c, r) -> runOnUiThread(() -> Toast.makeText(this, c >= 200 && c < 300 ? "Partner collegato" : "Codice non valido", Toast.LENGTH_SHORT).show())); }));
    }

    /**
     * Read-only list of notifications: ● marks unread and ○ read, and rows have a no-op click.
     */
    void notificationsScreen() {
        screen(false); TextView back = txt("‹ Profilo", 16, GOLD); back.setOnClickListener(v -> me()); root.addView(back); root.addView(heading("Notifiche")); TextView count = txt("Caricamento…", 14, MUTED); root.addView(count);
        request("GET", "/notifications", null, true, (code, response) -> { if (code != 200) return; try { JSONArray arr = new JSONArray(response); runOnUiThread(() -> { count.setText(arr.length() == 0 ? "Nessuna notifica" : arr.length() + " notifiche"); for (int i = 0; i < arr.length(); i++) { JSONObject n = arr.optJSONObject(i); if (n != null) root.addView(row(n.optBoolean("read") ? "○" : "●", n.optString("title", "Notifica"), n.optString("body", ""), v -> {})); } }); } catch (Exception ignored) {} });
    }

    /**
     * Lists blocked profiles; a tap sends DELETE /blocks/{id} and then rebuilds this screen
     * whatever the status.
     */
    void blocksScreen() {
        screen(false); TextView back = txt("‹ Profilo", 16, GOLD); back.setOnClickListener(v -> me()); root.addView(back); root.addView(heading("Profili bloccati")); TextView count = txt("Caricamento…", 14, MUTED); root.addView(count);
        request("GET", "/blocks", null, true, (code, response) -> { if (code != 200) return; try { JSONArray arr = new JSONArray(response); runOnUiThread(() -> { count.setText(arr.length() == 0 ? "Nessun profilo bloccato" : arr.length() + " bloccati"); for (int i = 0; i < arr.length(); i++) { JSONObject b = arr.optJSONObject(i); if (b == null) continue; String id = b.optString("blocked_id"); root.addView(row("×", b.optString("display_name", "Profilo"), "Tocca per sbloccare", v -> request("DELETE", "/blocks/" + id, null, true, (c, r) -> runOnUiThread(this::blocksScreen)))); } }); } catch (Exception ignored) {} });
    }

    /**
     * Report form for a profile with a default reason. After the reply, success or not, a toast is
     * shown and the app moves to browse().
     */
    void reportScreen(String userId, String name) {
        screen(false); TextView back = txt("‹ Profilo", 16, GOLD); back.setOnClickListener(v -> openRemoteProfile(userId)); root.addView(back); root.addView(heading("Segnala " + name));
        EditText reason = input("Motivo", "Comportamento inappropriato"), details = input("Dettagli", ""); details.setSingleLine(false); details.setMinLines(4); details.getLayoutParams().height = dp(110); root.addView(reason); root.addView(details);
        root.addView(btn("Invia segnalazione", true, v -> { JSONObject b = new JSONObject(); try { b.put("reason", reason.getText().toString()); b.put("details", details.getText().toString()); } catch (Exception ignored) {} request("POST", "/reports/" + userId, b, true, (c, r) -> runOnUiThread(() -> { Toast.makeText(this, c >= 200 && c < 300 ? "Segnalazione inviata" : "Invio non riuscito", Toast.LENGTH_SHORT).show(); browse(); })); }));
    }

    /**
     * Blocks the user and then returns to browse() in both the success and the failure case.
     */
    void blockUser(String userId, String name) { request("POST", "/blocks/" + userId, new JSONObject(), true, (code, response) -> runOnUiThread(() -> { Toast.makeText(this, code >= 200 && code < 300 ? name + " bloccato" : "Blocco non riuscito", Toast.LENGTH_SHORT).show(); browse(); })); }

    /**
     * Ends the session locally; no server call is made.
     */
    void logoutOnline() {
        // The stored keys must be removed before welcome(), which reloads the token from
        // preferences and would otherwise go straight back to home().
        if (prefs != null) prefs.edit().remove("token").remove("user_id").remove("email").apply();
        token = ""; currentUserId = ""; currentEmail = ""; welcome();
    }
}
