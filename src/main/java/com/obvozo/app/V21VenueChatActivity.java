/*
 * Runs a temporary per-venue chat: an entry screen takes the venue code and checks in, then a room
 * screen shows presence and messages and sends new ones. Both screens carry a translate toggle and
 * target-language spinner whose choice is kept in the "sb_venue_translation" preferences and sent
 * with each message fetch. While a room is open, one Runnable on the main-thread handler polls
 * presence and messages every 4 seconds. Every screen change through screen() stops that poll and
 * clears the cached message text and box, and the lifecycle overrides pause, resume or end the
 * same Runnable.
 */
package com.obvozo.app;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Chat temporanea nei locali con traduzione server-side opzionale. */
public class V21VenueChatActivity extends V20ObvozoActivity {
    static final String QA_VENUE_ID = "33333333-3333-4333-8333-333333333333";
    static final String QA_VENUE_QR = "SB-QA-PLANB-CITA-2026";

    /**
     * Starts as the device language; addVenueTranslationControls replaces it with a listed code,
     * falling back to Italian when the stored or device code is not in the list.
     */
    String venueLanguage = Locale.getDefault().getLanguage();
    boolean venueTranslate = false;
    final Handler venueHandler = new Handler(Looper.getMainLooper());
    Runnable venuePoller;
    String chatVenueId = QA_VENUE_ID;
    String chatVenueName = "Plan B · test";
    String chatVenueCode = QA_VENUE_QR;
    boolean venueLoading = false;
    /**
     * Raw JSON of the last rendered message list, so a poll returning identical text rebuilds
     * nothing; an empty string forces the next load to redraw.
     */
    String renderedVenueMessages = "";
    /**
     * Message container of the open room, or null when no room is shown, which makes
     * refreshVenueMessages a no-op.
     */
    LinearLayout venueMessageBox;

    /**
     * Parallel to VENUE_LANGUAGE_NAMES: the spinner position p shows name p and selects code p, so
     * both arrays must keep the same order and length of 30.
     */
    static final String[] VENUE_LANGUAGE_CODES = {
            "bg", "cs", "da", "de", "el", "en", "es", "et", "fi", "fr", "ga", "hr", "hu", "it",
            "lt", "lv", "mt", "nl", "pl", "pt", "ro", "sk", "sl", "sv", "no", "is", "uk", "sq", "sr", "tr"
    };
    static final String[] VENUE_LANGUAGE_NAMES = {
            "Bulgaro", "Ceco", "Danese", "Tedesco", "Greco", "Inglese", "Spagnolo", "Estone", "Finlandese",
            "Francese", "Irlandese", "Croato", "Ungherese", "Italiano", "Lituano", "Lettone", "Maltese",
            "Olandese", "Polacco", "Portoghese", "Rumeno", "Slovacco", "Sloveno", "Svedese", "Norvegese",
            "Islandese", "Ucraino", "Albanese", "Serbo", "Turco"
    };

    /**
     * Reads the saved language and flag, maps the language to a spinner index, and wires both
     * controls to update the fields, persist and refresh. For example a stored "fr" gives idx 9,
     * while an unknown "ja" keeps idx 13 and becomes "it".
     */
    void addVenueTranslationControls() {
        SharedPreferences sp = getSharedPreferences("sb_venue_translation", MODE_PRIVATE);
        venueLanguage = sp.getString("language", venueLanguage);
        venueTranslate = sp.getBoolean("enabled", false);
        int idx = 13; // it
        for (int i = 0; i < VENUE_LANGUAGE_CODES.length; i++) if (VENUE_LANGUAGE_CODES[i].equals(venueLanguage)) { idx = i; break; }
        venueLanguage = VENUE_LANGUAGE_CODES[idx];

        LinearLayout row = h();
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        CheckBox enable = new CheckBox(this);
        enable.setText("🌐 Traduci");
        enable.setTextColor(CREAM);
        enable.setChecked(venueTranslate);
        row.addView(enable, new LinearLayout.LayoutParams(0, dp(52), 1));
        Spinner language = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, VENUE_LANGUAGE_NAMES);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        language.setAdapter(adapter);
        // Setting the selection here can make the spinner report it to the listener; because
        // venueLanguage already equals that code, the check in the listener skips a redundant save
        // and reload.
        language.setSelection(idx);
        row.addView(language, new LinearLayout.LayoutParams(0, dp(52), 1));
        root.addView(row);
        // Turning translation on warns that text leaves the device and asks the server whether a
        // translator exists; any toggle then reloads messages with the new flag.
        enable.setOnCheckedChangeListener((b, checked) -> { venueTranslate = checked; sp.edit().putBoolean("enabled", checked).apply(); if (checked) { Toast.makeText(this, "I messaggi saranno inviati al traduttore esterno, se configurato", Toast.LENGTH_LONG).show(); verifyVenueTranslator(); } refreshVenueMessages(); });
        language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View view, int p, long id) { String c = VENUE_LANGUAGE_CODES[p]; if (!c.equals(venueLanguage)) { venueLanguage = c; sp.edit().putString("language", c).apply(); refreshVenueMessages(); } } public void onNothingSelected(AdapterView<?> parent) {} });
    }

    /**
     * Clears the cache first, otherwise the reload would see unchanged text for the same response
     * and keep the old rendering.
     */
    void refreshVenueMessages() { renderedVenueMessages = ""; if (venueMessageBox != null) loadVenueMessages(venueMessageBox); }

    /**
     * Only a 200 response whose JSON has "configured" true stays silent; any other status or a
     * false flag shows the fallback notice, and unparsable text shows the verification error.
     */
    void verifyVenueTranslator() { request("GET", "/chat/translation-status", null, true, (status, text) -> runOnUiThread(() -> { try { if (status != 200 || !new JSONObject(text).optBoolean("configured", false)) Toast.makeText(this, "Traduzione non attiva sul server: verranno mostrati i messaggi originali", Toast.LENGTH_LONG).show(); } catch (Exception ignored) { Toast.makeText(this, "Impossibile verificare il traduttore", Toast.LENGTH_LONG).show(); } })); }

    @Override void renderHome() { super.renderHome(); }
    void stopVenuePoll() { if (venuePoller != null) venueHandler.removeCallbacks(venuePoller); venuePoller = null; }
    /**
     * Stops polling and forgets the room box before the base screen switch, so no pending callback
     * redraws or reloads into a view that is no longer shown.
     */
    @Override void screen(boolean nav) { stopVenuePoll(); renderedVenueMessages = ""; venueMessageBox = null; super.screen(nav); }
    void venueQaEntry() { venueChatEntry(QA_VENUE_ID, "Plan B · test"); }

    /**
     * Clears the stored code so a new code must be typed for this venue. The share-code request at
     * the end adds its line only if root is still the same container when the reply arrives.
     */
    void venueChatEntry(String venueId, String venueName) {
        chatVenueId = venueId; chatVenueName = venueName; chatVenueCode = "";
        screen(false); root.addView(heading(venueName));
        addVenueTranslationControls();
        root.addView(txt("Per entrare nella chat, inserisci il codice fornito dal locale. Il check-in dura al massimo 12 ore.", 13, MUTED));
        EditText codeInput = input("Codice del locale", "");
        root.addView(codeInput);
        // An empty or blank code sends nothing.
        root.addView(btn("Entra nella chat", true, v -> { chatVenueCode = codeInput.getText().toString().trim(); if (!chatVenueCode.isEmpty()) venueCheckIn(); }));
        root.addView(btn("Apri chat del check-in attivo", false, v -> venueRoom()));
        root.addView(btn("Esci dal check-in", false, v -> venueCheckOut()));
        // Mostra il codice da condividere se il server lo restituisce e la schermata non è cambiata.
        LinearLayout owner = root; request("GET", "/venues/" + venueId + "/chat-qr", null, true, (s,t)->{ if(s==200) try{ String q=new JSONObject(t).optString("qr_code"); runOnUiThread(()->{ if(root==owner){TextView code=txt("Codice da condividere con i presenti: "+q, 14, GOLD); code.setTextIsSelectable(true); owner.addView(code);}}); }catch(Exception ignored){} });
    }

    void venueCheckIn() {
        JSONObject body = new JSONObject();
        // The 12 hours matches the limit stated on the entry screen.
        try { body.put("qrCode", chatVenueCode); body.put("language", venueLanguage); body.put("hours", 12); } catch (Exception ignored) {}
        request("POST", "/venues/" + chatVenueId + "/check-in", body, true, (status, text) -> runOnUiThread(() -> {
            if (status >= 200 && status < 300) { Toast.makeText(this, "Check-in effettuato", Toast.LENGTH_SHORT).show(); venueRoom(); }
            else Toast.makeText(this, "Check-in non riuscito · " + status, Toast.LENGTH_LONG).show();
        }));
    }

    void venueCheckOut() {
        request("DELETE", "/venues/" + chatVenueId + "/check-in", null, true, (status, text) -> runOnUiThread(() -> {
            Toast.makeText(this, status >= 200 && status < 300 ? "Check-in chiuso" : "Operazione non riuscita", Toast.LENGTH_SHORT).show();
            // Redraws the entry screen whatever the result, so the user is back on the code form
            // after either outcome.
            venueChatEntry(chatVenueId, chatVenueName);
        }));
    }

    void venueRoom() {
        // Stopping first keeps a single polling chain when the room is reopened from itself or
        // from a check-in.
        stopVenuePoll(); screen(false);
        TextView back = txt("‹ Chat locali", 16, GOLD); back.setOnClickListener(v -> venueChatEntry(chatVenueId, chatVenueName)); root.addView(back);
        root.addView(heading(chatVenueName));
        addVenueTranslationControls();
        TextView presence = txt("Presenti: controllo…", 13, GOLD); root.addView(presence);
        LinearLayout messages = v(); root.addView(messages); venueMessageBox = messages;

        LinearLayout composer = h();
        EditText draft = input("Scrivi nella chat del locale", "");
        draft.setSingleLine(false); draft.setMaxLines(4);
        composer.addView(draft, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Created with an empty handler because the real one needs draft, which is wired below
        // after the composer is added.
        Button send = btn("Invia", true, v -> {}); composer.addView(send, new LinearLayout.LayoutParams(dp(94), dp(52)));
        root.addView(composer); send.setOnClickListener(v -> {
            String text = draft.getText().toString().trim(); if (text.isEmpty()) return;
            JSONObject body = new JSONObject(); try { body.put("body", text); body.put("sourceLanguage", "auto"); } catch (Exception ignored) {}
            request("POST", "/venues/" + chatVenueId + "/chat/messages", body, true, (status, response) -> runOnUiThread(() -> {
                // Reloads at once instead of waiting up to 4 seconds for the next poll.
                if (status >= 200 && status < 300) { draft.setText(""); loadVenueMessages(messages); }
                else Toast.makeText(this, "Messaggio non inviato · " + status, Toast.LENGTH_LONG).show();
            }));
        });

        loadVenuePresence(presence); loadVenueMessages(messages);
        // Each run reschedules itself, so removing the callbacks from the handler is the only way
        // to end the chain.
        venuePoller = new Runnable() { @Override public void run() { loadVenuePresence(presence); loadVenueMessages(messages); venueHandler.postDelayed(this, 4000); } };
        venueHandler.postDelayed(venuePoller, 4000);
    }

    void loadVenuePresence(TextView target) {
        // Shows the length of the returned JSON array; non-200 replies and bad JSON leave the
        // previous text unchanged.
        request("GET", "/venues/" + chatVenueId + "/chat/presence", null, true, (status, text) -> { if (status == 200) try { JSONArray people = new JSONArray(text); runOnUiThread(() -> target.setText("Presenti: " + people.length())); } catch (Exception ignored) {} });
    }

    void loadVenueMessages(LinearLayout target) {
        request("GET", "/venues/" + chatVenueId + "/chat/messages?lang=" + enc(venueLanguage) + "&translate=" + (venueTranslate ? "1" : "0"), null, true, (status, text) -> {
            // A failed fetch ends polling and warns only while this room's box is still attached,
            // so a reply arriving after leaving the room does nothing.
            if (status != 200) { runOnUiThread(() -> { if (target.isAttachedToWindow()) { stopVenuePoll(); Toast.makeText(this, "Chat non disponibile: controlla il check-in del locale", Toast.LENGTH_LONG).show(); } }); return; }
            try {
                JSONArray items = new JSONArray(text);
                runOnUiThread(() -> {
                    // Skips detached boxes and responses identical to the last rendered one,
                    // avoiding flicker on every 4-second poll.
                    if (!target.isAttachedToWindow() || text.equals(renderedVenueMessages)) return;
                    renderedVenueMessages = text;
                    target.removeAllViews();
                    if (items.length() == 0) { target.addView(txt("Nessun messaggio. Scrivi il primo.", 13, MUTED)); return; }
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject m = items.optJSONObject(i); if (m == null) continue;
                        // The card always shows the original text, and a missing body_original
                        // falls back to body, so untranslated messages show once.
                        String author = m.optString("display_name", "Profilo"); String display = m.optString("body", ""); String original = m.optString("body_original", display); boolean translated = m.optBoolean("translated", false);
                        LinearLayout card = info(author, original);
                        // The translation line appears only when the server marks the message
                        // translated and its text differs from the original.
                        if (translated && !display.equals(original)) card.addView(txt("🌐 " + display, 12, GOLD));
                        target.addView(card);
                    }
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Removing before posting prevents two chains after a resume; post runs the poll immediately
     * rather than after 4 seconds.
     */
    @Override protected void onResume() { super.onResume(); if (venuePoller != null) { venueHandler.removeCallbacks(venuePoller); venueHandler.post(venuePoller); } }
    /**
     * Keeps venuePoller set while paused so onResume can restart the same poll.
     */
    @Override protected void onPause() { if (venuePoller != null) venueHandler.removeCallbacks(venuePoller); super.onPause(); }
    @Override protected void onDestroy() { stopVenuePoll(); super.onDestroy(); }
}
