/*
 * Adds password recovery to the login screen, background incoming-call checks with push
 * registration, and Premium membership and purchase screens on top of the side-menu activity. Both
 * renderHome and onResume call startServices, which starts push and schedules a five-second poll
 * on the main looper; onPause removes the poll and nulls its field, and that also stops
 * rescheduling and makes late responses get dropped. Each screen rebuilds root through
 * screen(false), and async callbacks compare root with a captured reference so replies for a
 * screen no longer shown are ignored.
 */
package com.obvozo.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class V28CompleteServicesActivity extends V27SideMenuActivity {
    /**
     * Bound to the main looper, so every poll tick and the fields it reads run on the UI thread.
     */
    final Handler callsHandler = new Handler(Looper.getMainLooper());
    Runnable incomingPoll;
    /**
     * Id of the last call shown in a dialog, so each five-second poll that returns the same
     * pending call does not stack another dialog.
     */
    String shownCall = "";
    /**
     * Set while a poll request is in flight; a tick that comes before the reply skips instead of
     * sending a second request.
     */
    boolean incomingLoading;

    @Override void authScreen(boolean registration) {
        super.authScreen(registration);
        // Added only to the login variant, not to registration.
        if (!registration) root.addView(btn("Password dimenticata?", false, v -> passwordRecovery()));
    }

    void passwordRecovery() {
        screen(false);
        root.addView(heading("Recupera password"));
        EditText email = input("Email", "");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        root.addView(email);
        root.addView(txt("Riceverai un codice valido per 15 minuti, se l’email corrisponde a un account.", 14, MUTED));
        root.addView(btn("Invia codice", true, v -> {
            String address = email.getText().toString().trim();
            JSONObject body = new JSONObject();
            try { body.put("email", address); } catch (Exception ignored) {}
            // Any status other than 200 shows the toast and stays here; on 200 the typed address
            // is carried into the code step.
            request("POST", "/auth/forgot-password", body, false, (code, response) -> runOnUiThread(() -> {
                if (code == 200) passwordRecoveryCode(address);
                else Toast.makeText(this, "Invio non riuscito. Controlla l’email e riprova.", Toast.LENGTH_LONG).show();
            }));
        }));
        root.addView(btn("Torna ad Accedi", false, v -> authScreen(false)));
    }

    void passwordRecoveryCode(String address) {
        screen(false);
        root.addView(heading("Nuova password"));
        root.addView(txt("Controlla la posta di " + address + ". Se non arriva, controlla anche lo spam.", 14, MUTED));
        EditText code = input("Codice di 6 cifre", "");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        root.addView(code);
        EditText newPassword = input("Nuova password", "");
        newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(newPassword);
        EditText repeat = input("Ripeti password", "");
        repeat.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(repeat);
        root.addView(btn("Salva password", true, v -> {
            JSONObject body = new JSONObject();
            try {
                // The email is reused from the first step rather than asked again.
                body.put("email", address); body.put("code", code.getText().toString().trim());
                body.put("password", newPassword.getText().toString());
                body.put("passwordConfirmation", repeat.getText().toString());
            } catch (Exception ignored) {}
            request("POST", "/auth/reset-password", body, false, (status, response) -> runOnUiThread(() -> {
                // The client checks neither length nor matching of the two fields; any non-200
                // reply shows the same hint.
                if (status == 200) {
                    // The old session is no longer valid after a password reset
                    forgetBiometric(); token = ""; prefs.edit().remove("token").remove("user_id").apply();
                    Toast.makeText(this, "Password aggiornata. Accedi di nuovo.", Toast.LENGTH_LONG).show();
                    authScreen(false);
                } else Toast.makeText(this, "Controlla codice e password: almeno 8 caratteri, uguale nei due campi.", Toast.LENGTH_LONG).show();
            }));
        }));
        root.addView(btn("Richiedi un altro codice", false, v -> passwordRecovery()));
        root.addView(btn("Torna ad Accedi", false, v -> authScreen(false)));
    }

    @Override void renderHome() { super.renderHome(); startServices(); }

    void startServices() {
        // Because && binds tighter than ||, this returns when there is no token, or when
        // biometrics are enabled and not yet unlocked; renderHome after unlocking then starts the
        // services.
        if (token == null || token.isEmpty() || prefs != null && prefs.getBoolean("bio_enabled", false) && !bioUnlocked) return;
        PushClient.start(this, token, "obvozo");
        // The null check stops a second poll loop when renderHome and onResume both call this.
        if (incomingPoll == null) {
            // Polls for incoming calls every 5 seconds until the poll is replaced or cleared
            incomingPoll = new Runnable() { @Override public void run() { checkIncoming(); if (incomingPoll == this) callsHandler.postDelayed(this, 5000); } };
            callsHandler.post(incomingPoll);
        }
    }

    void checkIncoming() {
        // The token is captured so a reply that arrives after logout or a change of account is
        // discarded.
        if (incomingLoading || token == null || token.isEmpty()) return; incomingLoading = true; String forToken = token;
        request("GET", "/calls/incoming", null, true, (code, text) -> runOnUiThread(() -> {
            // The busy flag is cleared before the early returns, so an ignored or failed reply
            // does not block later polls.
            incomingLoading = false; if (isFinishing() || incomingPoll == null || !forToken.equals(token) || code != 200) return;
            // A missing "call" object shows nothing; parse errors are swallowed and the next tick
            // retries.
            try { JSONObject call = new JSONObject(text).optJSONObject("call");
                if (call != null) {
                    String id = call.optString("id");
                    // If two polls both return id "a", the dialog appears once; a new id replaces
                    // shownCall and shows again.
                    if (!id.equals(shownCall)) {
                        // Rejecting and dismissing both post to the call's end route and ignore
                        // the reply.
                        shownCall = id; new AlertDialog.Builder(this).setTitle("Chiamata in arrivo")
                            .setMessage(call.optString("caller_name", "Profilo") + ("video".equals(call.optString("kind")) ? " · Videochiamata" : " · Chiamata audio"))
                            .setPositiveButton("Rispondi", (d, w) -> openCall(call, true))
                            .setNegativeButton("Rifiuta", (d, w) -> request("POST", "/calls/" + id + "/end", new JSONObject(), true, (c, r) -> {}))
                            .setOnCancelListener(d -> request("POST", "/calls/" + id + "/end", new JSONObject(), true, (c, r) -> {})).show();
                    }
                } } catch (Exception ignored) {}
        }));
    }

    void openCall(JSONObject call, boolean incoming) {
        // The incoming flag is copied into auto_accept as well; kind defaults to "video" and the
        // peer comes from caller_id.
        Intent intent = new Intent(this, VideoCallActivity.class); intent.putExtra("auth_token", token);
        intent.putExtra("call_id", call.optString("id")); intent.putExtra("peer_id", call.optString("caller_id")); intent.putExtra("kind", call.optString("kind", "video"));
        intent.putExtra("peer_name", call.optString("caller_name", "Profilo")); intent.putExtra("incoming", incoming); intent.putExtra("auto_accept", incoming);
        startActivity(intent);
    }

    @Override protected void onResume() { super.onResume(); startServices(); }
    /**
     * Nulling the field also makes any reply still in flight return early in checkIncoming.
     */
    @Override protected void onPause() { if (incomingPoll != null) callsHandler.removeCallbacks(incomingPoll); incomingPoll = null; super.onPause(); }
    /**
     * Clearing shownCall lets the same call id be shown again after a later login.
     */
    @Override void logoutOnline() { PushClient.stop(this); shownCall = ""; super.logoutOnline(); }

    @Override void premiumScreen() {
        screen(false); root.addView(heading("Obvozo Premium"));
        TextView status = txt("Controllo accesso e pagamenti…", 14, MUTED); root.addView(status);
        LinearLayout current = root;
        request("GET", "/me/membership", null, true, (code, text) -> runOnUiThread(() -> {
            // Leaving the screen or a non-200 reply leaves the checking text in place.
            if (root != current || code != 200) return;
            // For example status "trial" with days_remaining 3 shows "Premium gratuito · 3 giorni
            // rimasti"; any status other than trial or paid reads as ended.
            try { JSONObject m = new JSONObject(text); status.setText("trial".equals(m.optString("status")) ? "Premium gratuito · " + m.optInt("days_remaining") + " giorni rimasti" : "paid".equals(m.optString("status")) ? "Premium attivo" : "Accesso gratuito terminato"); } catch (Exception ignored) {}
        }));
        // Business profiles return before any plans; the membership request already sent still
        // updates the status line.
        if (isBusinessType(type)) { root.addView(info("Locale / Hotel", "Accesso sempre gratuito")); return; }
        root.addView(txt("Acquisto per il periodo indicato. Nessun rinnovo automatico. I dati della carta vengono inseriti sul sito del gestore.", 13, MUTED));
        LinearLayout plans = v(); root.addView(plans);
        request("GET", "/billing/config", null, true, (code, text) -> runOnUiThread(() -> {
            if (root != current) return;
            // Plans are still listed when billing is not configured or the reply is not 200, but
            // with disabled buttons.
            try { boolean enabled = code == 200 && new JSONObject(text).optBoolean("configured");
                if (!enabled) current.addView(info("Pagamenti non ancora attivi", "Il gestore degli incassi deve essere configurato. Il periodo gratuito resta disponibile."));
                // Professionista profiles get the pro plan and two add-ons; every other type gets
                // the three time-based plans.
                if ("Professionista".equals(type)) {
                    purchase(plans, "pro", "30 giorni · €14,99", enabled); purchase(plans, "pro_photo_pack", "Foto 4 e 5 · 30 giorni · €2,99", enabled);
                    purchase(plans, "pro_video_gallery", "Video gallery · 30 giorni · €7,99", enabled);
                } else {
                    purchase(plans, "m1", "30 giorni · €9,99", enabled); purchase(plans, "m6", "180 giorni · €49,99", enabled);
                    purchase(plans, "y1", "365 giorni · €79,99", enabled);
                }
            } catch (Exception e) { status.setText("Impossibile verificare i pagamenti. Riprova."); }
        }));
        root.addView(btn("Controlla acquisti", false, v -> purchaseHistory()));
    }
    void purchase(LinearLayout parent, String plan, String label, boolean enabled) {
        // The button is disabled when billing is not configured, so no checkout request can be
        // sent from it.
        Button b = btn(label, true, v -> { JSONObject body = new JSONObject(); try { body.put("plan", plan); } catch (Exception ignored) {}
            // An empty url parses with no scheme and falls to the toast; a body that is not JSON
            // throws and is swallowed without any message.
            request("POST", "/billing/checkout", body, true, (code, text) -> runOnUiThread(() -> { try { Uri uri = Uri.parse(new JSONObject(text).optString("url"));
                // Only open checkout pages served over https by the payment provider
                if (code == 201 && "https".equals(uri.getScheme()) && "api.ccbill.com".equals(uri.getHost())) startActivity(new Intent(Intent.ACTION_VIEW, uri));
                else Toast.makeText(this, "Pagamento non disponibile", Toast.LENGTH_LONG).show(); } catch (Exception ignored) {} }));
        }); b.setEnabled(enabled); parent.addView(b);
    }
    void purchaseHistory() {
        screen(false); root.addView(heading("Acquisti")); LinearLayout current = root;
        // The reply must be a JSON array; anything else, including an error object, shows the
        // failure line.
        request("GET", "/billing/orders", null, true, (code, text) -> runOnUiThread(() -> { if (root != current) return; try { JSONArray orders = new JSONArray(text);
            if (orders.length() == 0) current.addView(txt("Nessun acquisto", 14, MUTED));
            for (int i = 0; i < orders.length(); i++) { JSONObject o = orders.getJSONObject(i); String state = o.optString("state");
                // Cents are divided by 100 and formatted with the Italian locale, so 1499 becomes
                // "€14,99" and a missing amount "€0,00"; any state other than paid or refunded
                // reads as pending.
                current.addView(info(o.optString("plan"), String.format(Locale.ITALY, "€%.2f", o.optInt("amount_cents") / 100.0) + " · " + ("paid".equals(state) ? "Confermato" : "refunded".equals(state) ? "Rimborsato" : "In attesa della conferma del gestore"))); }
        } catch (Exception e) { current.addView(txt("Impossibile caricare gli acquisti", 14, MUTED)); } }));
        // Refreshing rebuilds the whole screen, and the older request's reply is then dropped by
        // the root check.
        root.addView(btn("Aggiorna", false, v -> purchaseHistory()));
    }
}
